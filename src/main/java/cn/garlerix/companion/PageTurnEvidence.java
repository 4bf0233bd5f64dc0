/*
 * Records text evidence from one screen snapshot to decide whether a page turn happened. add() is
 * fed text, extracts page counters such as "第3页" or "3/120", and hashes long, sentence-like body
 * lines. confirmedChange() compares a before snapshot with this one and an after snapshot. It
 * prefers a counter step of exactly one in the requested direction and otherwise requires body
 * text that differs from before and is identical in this and the after snapshot. The
 * package-visible counters and flags are set by callers and only reported by diagnostics().
 */
package cn.garlerix.companion;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Text evidence used both to choose a direction and to verify that it moved. */
final class PageTurnEvidence {
  /**
   * Whole-line counters: "第 12 页" gives 12, "12／300页" gives 12 of 300, and "12页，共300页" gives 12 of
   * 300.
   */
  private static final Pattern PAGE = Pattern.compile(
      "^(?:第\\s*)?(\\d{1,7})\\s*(?:[/／]\\s*(\\d{1,7})\\s*页?|页(?:\\s*[,，]?\\s*共\\s*(\\d{1,7})\\s*页)?)$");
  /**
   * Status lines such as battery, reading time or like counts, followed only by digits and units,
   * are never treated as body text.
   */
  private static final Pattern COUNTER = Pattern.compile(
      "(?:电量|电池|阅读时长|已读时长|已阅读|阅读进度|剩余时间|播放进度|"
          + "点赞数?|评论数?|分享数?|收藏数?|在线人数|观看人数|播放量|阅读量)"
          + "\\s*[:：]?\\s*[\\d.:%％万亿小时分钟秒个次人 ]*");
  private static final Pattern CHAPTER = Pattern.compile(
      "^第[\\d零〇一二三四五六七八九十百千万两]+[卷回章节部].*");
  private static final Pattern SENTENCE = Pattern.compile("[。！？；，,.!?;]");
  private static final Pattern NON_LETTERS = Pattern.compile("[^\\p{L}]");

  /** Hashes of visible body lines, with non-letters removed. */
  private final Set<Integer> content = new HashSet<>();
  int visited;
  int onScreen;
  int protectedNodes;
  int footerFound;
  int footerVisible;
  boolean changedApp;
  boolean cacheCleared;
  boolean rootRefreshed;
  /**
   * Zero means no valid counter has been seen in this snapshot.
   */
  private int page;
  private int total;
  private boolean ambiguous;

  boolean hasCounter() { return page != 0; }

  String diagnostics(PageTurnEvidence before) {
    // A delta is given only when both snapshots hold unambiguous counters; 12 then 13 gives
    // delta=1.
    String delta = before == null || before.page == 0 || page == 0 || ambiguous || before.ambiguous
        ? "unknown" : Integer.toString(page - before.page);
    return "nodes=" + visited + " visible=" + onScreen + " protected=" + protectedNodes
        + " idMatches=" + footerFound + " idVisible=" + footerVisible
        + " counter=" + hasCounter() + " ambiguous=" + ambiguous + " delta=" + delta
        + " bodies=" + content.size() + " cacheCleared=" + cacheCleared
        + " refreshed=" + rootRefreshed;
  }

  void add(CharSequence value, boolean measureBody, boolean admissibleHeader) {
    if (value == null) return;
    for (String raw : value.toString().split("\n")) {
      String text = raw.trim();
      if (text.isEmpty()) continue;
      // Header text is never parsed for counters, and lines over 32 characters are not tried.
      if (!admissibleHeader && text.length() <= 32) {
        Matcher match = PAGE.matcher(text);
        if (match.matches()) {
          int current = Integer.parseInt(match.group(1));
          String rawTotal = match.group(2) != null ? match.group(2) : match.group(3);
          int count = rawTotal == null ? 0 : Integer.parseInt(rawTotal);
          // A counter with page 0 or beyond its total, such as "5/3", is ignored, but the continue
          // below still keeps it out of the body hashes.
          if (current > 0 && (rawTotal == null || current <= count)) {
            // A second counter with a different page, or a conflicting nonzero total, marks the
            // snapshot ambiguous; the latest page still overwrites, and a missing total keeps the
            // earlier one.
            if (page != 0 && (page != current || total != 0 && count != 0 && total != count)) {
              ambiguous = true;
            }
            page = current;
            if (count != 0) total = count;
          }
          continue;
        }
      }
      if (!measureBody || text.length() < 12 || COUNTER.matcher(text).matches()) continue;
      if (!admissibleHeader && (CHAPTER.matcher(text).matches()
          || !SENTENCE.matcher(text).find())) {
        continue;
      }
      String normalized = NON_LETTERS.matcher(text).replaceAll("");
      if (normalized.length() >= (admissibleHeader ? 12 : 18)) {
        content.add(normalized.hashCode());
      }
    }
  }

  /** Page changes are preferred; different body text is only a conservative fallback. */
  String confirmedChange(PageTurnEvidence before, PageTurnEvidence after, boolean forward,
                         boolean videoText) {
    if (after == null) return null;
    // For example, before 12/300 going forward needs 13/300 in both this snapshot and after.
    if (matchesProgress(before, forward) && after.matchesProgress(before, forward)) {
      return "页码已从 " + before.progressLabel() + " 变为 " + progressLabel();
    }
    // Used only when no snapshot has a counter; each hash set must differ from before in both
    // directions, so a view that only gained or only lost lines does not count.
    if (changedContent(before) && after.changedContent(before)
        && content.equals(after.content)) {
      return videoText ? "滑动后，可见视频说明已变化" : "滑动后，可见正文已变化";
    }
    return null;
  }

  private boolean matchesProgress(PageTurnEvidence before, boolean forward) {
    return !ambiguous && !before.ambiguous && page != 0 && before.page != 0
        && total == before.total && page == before.page + (forward ? 1 : -1);
  }

  private boolean changedContent(PageTurnEvidence before) {
    return !ambiguous && !before.ambiguous && page == 0 && before.page == 0
        && !content.isEmpty() && !before.content.isEmpty()
        && !content.containsAll(before.content) && !before.content.containsAll(content);
  }

  private String progressLabel() {
    return total == 0 ? Integer.toString(page) : page + "/" + total;
  }
}
