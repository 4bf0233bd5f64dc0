package cn.garlerix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class CompanionTest {
    private static final String READER = "com.tencent.weread", VIDEO = "com.ss.android.ugc.aweme";
    private final Context app = RuntimeEnvironment.getApplication();

    /** Binds the service with a Chinese voice, the panel expanded over the given window. */
    private Companion panel(String app, String... lines) {
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        Companion companion = Host.bindCompanion();
        shadowOf(companion.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Host.show(companion, Host.window(app, lines));
        Host.button(companion.panel, "小白").performClick();
        return companion;
    }

    private static void tap(Companion companion, String label) { Host.button(companion.panel, label).performClick(); }

    private static String status(Companion companion) { return companion.status.getText().toString(); }

    /** Collapsed 小白; expanded labels follow the app; 收起 collapses. */
    @Test public void panelLabelsFollowTheApp() {
        Companion companion = panel(VIDEO, "一段视频说明");
        assertTrue(Host.button(companion.panel, "上一条") != null && Host.button(companion.panel, "读当前文字") != null);
        tap(companion, "收起");
        assertEquals(1, companion.panel.getChildCount());
        Host.show(companion, Host.window(READER, "正文"));
        tap(companion, "小白");
        assertTrue(Host.button(companion.panel, "下一页") != null && Host.button(companion.panel, "读当前页") != null);
    }

    /** A swipe, then two samples of the next page confirm the turn; refusals say why. */
    @Test public void pageTurnsAreConfirmed() {
        Companion companion = panel(READER, "12/300", "他推开门，外面的雨已经停了。");
        tap(companion, "下一页");
        Host.show(companion, Host.window(READER, "13/300", "她把伞收起来，慢慢往回走。"));
        ShadowAccessibilityService.GestureDispatch swipe = shadowOf(companion).getGesturesDispatched().get(0);
        swipe.callback().onCompleted(swipe.description());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("页码已从 12/300 变为 13/300", status(companion));
        tap(companion, "上一页");
        ShadowAccessibilityService.GestureDispatch back = shadowOf(companion).getGesturesDispatched().get(1);
        back.callback().onCancelled(back.description());
        assertEquals("操作已取消", status(companion));
        shadowOf(companion).setCanDispatchGestures(false);
        tap(companion, "上一页");
        assertEquals("设备未接受滑动", status(companion));
    }

    /** The visible text goes to the status and, up to 3200 characters, to speech. */
    @Test public void readsTheCurrentPage() {
        String long_ = "长".repeat(3300);
        Companion companion = panel(READER, "第一行", long_);
        tap(companion, "读当前页");
        assertEquals("第一行\n" + long_, status(companion));
        assertEquals(("第一行\n" + long_).substring(0, 3200), shadowOf(companion.tts).getLastSpokenText());
        Host.show(companion, Host.window("com.example.other", "别的应用"));
        tap(companion, "读当前页");
        assertEquals("请先打开抖音、番茄小说或微信读书", status(companion));
    }

    /** A typed question about the page goes to the phone page; a page without text is refused. */
    @Test public void typedQuestionsGoToThePhonePage() {
        Companion companion = panel(READER, "他推开门，外面的雨已经停了。");
        tap(companion, "输入问题");
        ((EditText) shadowOf(Host.dialog()).getView()).setText("他去了哪里？");
        Host.press(android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals("已带入手机聊天", status(companion));
        Intent home = shadowOf(companion).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        Host.show(companion, Host.window(READER));
        tap(companion, "问小白");
        assertEquals("页面没有可读文字，可在小白内粘贴摘录", status(companion));
    }

    /** A spoken command runs; leaving the app cancels the voice input. */
    @Test public void voiceCommands() throws Exception {
        Companion companion = panel(READER, "12/300", "他推开门，外面的雨已经停了。");
        Host.say("下一页");
        tap(companion, "说话");
        Host.await(() -> !shadowOf(companion).getGesturesDispatched().isEmpty());
        tap(companion, "停止动作与远程执行");
        Host.say("读当前页");
        tap(companion, "说话");
        Host.show(companion, Host.window("com.example.other", "别的应用"));
        AccessibilityEvent left = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        companion.onAccessibilityEvent(left);
        assertEquals("已离开刚才的应用，这次语音已取消", status(companion));
    }

    /** Stopping ends the action and turns remote execution and the inbox relay off. */
    @Test public void stopTurnsRemoteExecutionOff() {
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putBoolean("deviceEnabled", true).putBoolean("inboxDeviceEnabled", true).apply();
        Companion companion = panel(READER, "12/300");
        tap(companion, "下一页");
        tap(companion, "停止动作与远程执行");
        assertEquals("已停止，可手动操作", status(companion));
        assertFalse(companion.moving);
        assertFalse(app.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("deviceEnabled", true));
        assertFalse(app.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("inboxDeviceEnabled", true));
    }
}
