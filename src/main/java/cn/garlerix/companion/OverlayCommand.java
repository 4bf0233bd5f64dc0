/*
 * Classifies a recognized utterance as a reader command. Whitespace, including full-width spaces,
 * is removed first, and the whole string must match the pattern or it becomes QUESTION; for
 * example, "小白，下一页。" gives NEXT.
 */
package cn.garlerix.companion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Narrow reader-operation commands accepted while the overlay is listening. */
enum OverlayCommand {
  NEXT,
  PREVIOUS,
  READ,
  STOP,
  KEEP,
  QUESTION;

  private static final Pattern UTTERANCE = Pattern.compile(
      "(?:小白[，,：:]?)?"
          + "(?:请|麻烦)?"
          + "(?:帮我)?"
          + "(不要|不用|别)?"
          + "(?:(?:翻到|切到|翻|切)?([上下])[一1](?:页|条)"
          + "|((?:朗读|读)(?:一下)?(?:当前页|这一页|当前文字|当前字幕))"
          + "|(停止|暂停|停一下))"
          + "[。.!！?？]*");

  static OverlayCommand from(String utterance) {
    Matcher matcher = UTTERANCE.matcher(utterance.replaceAll("[\\s　]+", ""));
    if (!matcher.matches()) return QUESTION;
    // A leading 不要, 不用 or 别 makes any matched command KEEP, so "别翻下一页" yields KEEP, not NEXT.
    if (matcher.group(1) != null) return KEEP;
    if (matcher.group(2) != null) return "下".equals(matcher.group(2)) ? NEXT : PREVIOUS;
    if (matcher.group(3) != null) return READ;
    return STOP;
  }
}
