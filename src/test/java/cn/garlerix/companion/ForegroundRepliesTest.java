package cn.garlerix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Pair;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CompanionServer;

@RunWith(RobolectricTestRunner.class)
public class ForegroundRepliesTest {
    private static final String QQ = "com.tencent.mobileqq";
    private final CompanionServer server = new CompanionServer();
    private final Context app = RuntimeEnvironment.getApplication();
    private QqChatReplies replies;
    private Chats chats;
    private AccessibilityNodeInfo input;

    public ForegroundRepliesTest() throws Exception { }

    /** The phone is bound to the stand-in through the page, and the reply service is on. */
    @Before public void bind() throws Exception {
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("base", server.origin()).apply();
        String cookie = Host.login(server.origin(), "owner");
        Home home = Host.launchHome();
        ((Home.Bridge) shadowOf(home.web).getJavascriptInterface("Garlerix"))
                .permitDevice(Host.page(server.origin(), cookie, "/api/token", null).getString("token"));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        replies = connect();
        chats = new Chats("qq", QQ);
    }

    @After public void stop() { server.stop(); }

    private static QqChatReplies connect() {
        QqChatReplies service = Robolectric.buildService(QqChatReplies.class).create().bind().get();
        service.onServiceConnected();
        return service;
    }

    /** The inbox page's frontReplies opens the setup, where the person starts from now. */
    private QqReplySetup startFromNow() {
        chats.openInbox().frontReplies("小白", "温柔");
        Host.idle();
        Intent setup = shadowOf(chats.inboxScreen.get()).getNextStartedActivity();
        QqReplySetup screen = Robolectric.buildActivity(QqReplySetup.class, setup).setup().get();
        Host.button(screen.getWindow().getDecorView(), "开始回复").performClick();
        return screen;
    }

    /** QQ's chat window: a title over the message list, left bubbles incoming, right outgoing. */
    private void chat(QqChatReplies service, String subtitle, String... bubbles) {
        AccessibilityNodeInfo root = node("", 0, 0, 320, 470);
        shadowOf(root).addChild(node("主人", 0, 5, 320, 25));
        if (subtitle != null) shadowOf(root).addChild(node(subtitle, 0, 30, 320, 50));
        AccessibilityNodeInfo list = node("", 0, 60, 320, 400);
        list.setScrollable(true);
        shadowOf(root).addChild(list);
        for (int i = 0; i < bubbles.length; i++) {
            boolean incoming = bubbles[i].startsWith("<");
            AccessibilityNodeInfo row = node("", 0, 60 + 30 * i, 320, 90 + 30 * i);
            shadowOf(row).addChild(node(bubbles[i].substring(1), incoming ? 10 : 170, 60 + 30 * i, incoming ? 150 : 310, 90 + 30 * i));
            shadowOf(list).addChild(row);
        }
        input = node("", 0, 420, 250, 460);
        input.setEditable(true);
        shadowOf(root).addChild(input);
        AccessibilityNodeInfo send = node("发送", 260, 420, 320, 460);
        send.setClickable(true);
        shadowOf(root).addChild(send);
        Host.show(service == null ? replies : service, root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName(QQ);
        (service == null ? replies : service).onAccessibilityEvent(event);
    }

    private static AccessibilityNodeInfo node(String text, int left, int top, int right, int bottom) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(QQ);
        if (!text.isEmpty()) node.setText(text);
        node.setVisibleToUser(true);
        node.setBoundsInScreen(new Rect(left, top, right, bottom));
        return node;
    }

    private String typed() {
        List<Pair<Integer, Bundle>> actions = shadowOf(input).getPerformedActionsWithArgs();
        return actions.isEmpty() ? null : actions.get(0).second
                .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString();
    }

    /** A new incoming message is answered in the chat, and the echo lets the next one through. */
    @Test public void answersTheOpenChat() throws Exception {
        startFromNow();
        assertTrue(replies.active());
        chat(null, null, "<在吗", ">在的");
        chat(null, null, "<在吗", ">在的", "<晚上一起吃饭吗");
        Host.await(() -> typed() != null);
        assertEquals("小白（温柔）回复「晚上一起吃饭吗」", typed());
        assertFalse(ChannelNotifications.setAutomatic(app, "qq", true));
        chat(null, null, "<在吗", ">在的", "<晚上一起吃饭吗", ">小白（温柔）回复「晚上一起吃饭吗」", "<好呀");
        Host.await(() -> typed() != null);
        assertEquals("小白（温柔）回复「好呀」", typed());
        assertTrue(replies.active());
    }

    @Test public void aGroupOrAVerificationEndsTheSession() {
        startFromNow();
        chat(null, "群成员 5", "<在吗");
        assertFalse(replies.active());
        assertEquals("这不是与主人的私聊，已停止前台回复", replies.status());
        startFromNow();
        chat(null, "身份验证", "<在吗");
        assertEquals("QQ要求验证身份，已停止前台回复", replies.status());
    }

    /** With QQ's automatic cloud replies on, 开始回复 starts nothing: a new message is answered once. */
    @Test public void qqAutomaticRepliesKeepTheForegroundOff() throws Exception {
        chats.pair();
        chats.inbox.cloudSync(true);
        Host.idle();
        Host.press(AlertDialog.BUTTON_POSITIVE);
        chats.inbox.automatic(true);
        Host.idle();
        Host.press(AlertDialog.BUTTON_POSITIVE);
        ViewGroup setup = (ViewGroup) ((ViewGroup) startFromNow().findViewById(android.R.id.content)).getChildAt(0);
        assertFalse(replies.active());
        assertEquals("请先关闭 QQ 主号私聊自动回复", ((TextView) setup.getChildAt(3)).getText().toString());
        chats.post(chats.message("中午吃什么？"));
        chat(null, null, "<中午吃什么？");
        Host.await(() -> notificationReplies() > 0);
        assertEquals(1, notificationReplies());
        assertNull(typed());
    }

    /** Replies sent through the chat's notification reply action; the cloud link sends them on its own thread. */
    private long notificationReplies() {
        return Arrays.stream(shadowOf(chats.app).getBroadcastIntents().toArray(new Intent[0]))
                .filter(sent -> sent != null && RemoteInput.getResultsFromIntent(sent) != null).count();
    }

    @Test public void anUnresolvedSendRefusesToResume() throws Exception {
        startFromNow();
        chat(null, null, "<在吗", ">在的");
        chat(null, null, "<在吗", ">在的", "<晚上一起吃饭吗");
        Host.await(() -> typed() != null);
        QqChatReplies again = connect();
        assertTrue(again.active());
        chat(again, null, "<在吗", ">在的", "<晚上一起吃饭吗");
        assertFalse(again.active());
        assertEquals("中断前有一次发送结果待核对，请在原私聊确认", again.status());
    }
}
