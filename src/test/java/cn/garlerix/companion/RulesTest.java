package cn.garlerix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/** The plain-Java rules the jobs rest on: page evidence, voice commands, chat screens, cloud URLs. */
public class RulesTest {
    private static PageTurnEvidence page(String... lines) {
        PageTurnEvidence evidence = new PageTurnEvidence();
        for (String line : lines) evidence.add(line, true, false);
        return evidence;
    }

    @Test public void pageCountersAreReadInTheirFormsOnly() {
        assertTrue(page("12/300").hasCounter());
        assertTrue(page("第12页").hasCounter());
        assertTrue(page("12页，共300页").hasCounter());
        assertFalse(page("0/3").hasCounter());
        assertFalse(page("5/3").hasCounter());
        // A counter seen as a header is not a counter.
        PageTurnEvidence header = new PageTurnEvidence();
        header.add("12/300", false, true);
        assertFalse(header.hasCounter());
    }

    @Test public void aTurnIsConfirmedByTwoSamplesOfTheNextPage() {
        PageTurnEvidence before = page("12/300");
        assertEquals("页码已从 12/300 变为 13/300", page("13/300").confirmedChange(before, page("13/300"), true, false));
        assertNull(page("13/300").confirmedChange(before, null, true, false));
        assertNull(page("13/300").confirmedChange(before, page("13/300"), false, false));
        assertNull(page("13/301").confirmedChange(before, page("13/301"), true, false));
        // Two different counters on one screen confirm nothing.
        assertNull(page("13/300", "14/300").confirmedChange(before, page("13/300", "14/300"), true, false));
    }

    @Test public void withoutCountersSettledNewBodyTextConfirms() {
        PageTurnEvidence before = page("他推开门，外面的雨已经停了，街上一个人也没有了。");
        String next = "她把伞收起来，沿着河边慢慢地往回走，一直走到了天黑。";
        assertEquals("滑动后，可见正文已变化", page(next).confirmedChange(before, page(next), true, false));
        assertEquals("滑动后，可见视频说明已变化", page(next).confirmedChange(before, page(next), true, true));
        assertNull(page(next).confirmedChange(before, page("另外一段还没有稳定下来的正文，不能算作翻页完成。"), true, false));
        // Short lines, chapter headings and counters of likes are not body text.
        assertNull(page("短句。").confirmedChange(before, page("短句。"), true, false));
        assertNull(page("第三章 雨夜里的人和事，一个人走在路上。").confirmedChange(before,
                page("第三章 雨夜里的人和事，一个人走在路上。"), true, false));
    }

    @Test public void voiceCommandsAreNarrow() {
        assertEquals(OverlayCommand.KEEP, OverlayCommand.from("别翻到下一页"));
        assertEquals(OverlayCommand.NEXT, OverlayCommand.from("小白，下 一 页。"));
        assertEquals(OverlayCommand.PREVIOUS, OverlayCommand.from("请切到上一条"));
        assertEquals(OverlayCommand.READ, OverlayCommand.from("读一下当前页"));
        assertEquals(OverlayCommand.STOP, OverlayCommand.from("停一下！"));
        assertEquals(OverlayCommand.QUESTION, OverlayCommand.from("下一页讲了什么"));
    }

    @Test public void chatScreensOfBothPlatforms() {
        ChatPlatform wechat = ChatPlatform.of("wechat"), qq = ChatPlatform.of("qq");
        assertTrue(wechat.isGroupHeader("家人(12)", ""));
        assertFalse(wechat.isGroupHeader("家人(12)x", ""));
        assertFalse(qq.isGroupHeader("家人(12)", ""));
        assertTrue(qq.isGroupHeader("家人", "群成员 12"));
        assertTrue(wechat.isVerifyHeading("微信安全中心") && !qq.isVerifyHeading("微信安全中心"));
        assertTrue(qq.isVerifyAction("实名信息验证") && !wechat.isVerifyAction("实名信息验证"));
        assertTrue(wechat.isResumeBlocked("当前版本过低，请升级") && qq.isResumeBlocked("登录QQ"));
        assertFalse(qq.isResumeBlocked("当前版本过低"));
        assertTrue(wechat.isExcludedRow("文件传输助手") && wechat.isExcludedRow("同学(30)"));
        assertTrue(qq.isExcludedRow("QQ群：读书会") && !qq.isExcludedRow("同学(30)"));
        assertTrue(ChatPlatform.of(null) == qq);
    }

    @Test public void cloudPhoneUrls() {
        String session = "https://console.chinac.com/front/#/CloudMobile/Single?";
        assertTrue(GuiyuanLogin.allows(GuiyuanLogin.CONSOLE));
        assertTrue(GuiyuanLogin.allows(session + "Code=a1%2Bb&Muted=1"));
        assertFalse(GuiyuanLogin.allows(session + "Muted=1"));
        assertFalse(GuiyuanLogin.allows(session + "Code=a&Code=b"));
        assertFalse(GuiyuanLogin.allows(session + "Code=a&"));
        assertFalse(GuiyuanLogin.allows(session + "Code=a&Speed=1"));
        assertFalse(GuiyuanLogin.allows(session + "Code=a&Muted=%"));
        assertFalse(GuiyuanLogin.allows("https://console.chinac.com:444/front/#/CloudMobile/Single?Code=a"));
        assertFalse(GuiyuanLogin.allows("https://console.chinac.com/front/?x=1#/CloudMobile/Single?Code=a"));
        assertTrue(GuiyuanLogin.viewerAuthority("cpgw-bj1-02.chinac.com"));
        assertFalse(GuiyuanLogin.viewerAuthority("CPGW-bj1.chinac.com"));
        assertFalse(GuiyuanLogin.viewerAuthority("cpgw-" + "a".repeat(64) + ".chinac.com"));
        assertFalse(GuiyuanLogin.viewerAuthority(null));
    }

    @Test public void theCloudPhoneSdkMustBeThePinnedRelease() {
        for (byte[] script : new byte[][] {new byte[16 * 1024 + 1], "changed".getBytes()}) {
            try {
                GuiyuanWebSdk.verifiedBytes(new ByteArrayInputStream(script));
                fail();
            } catch (IOException refused) {
                assertEquals(script.length > 16 * 1024 ? "SDK too large" : "SDK release changed", refused.getMessage());
            }
        }
    }
}
