package cn.garlerix.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A chat app's side for the tests: its one-to-one message notifications, and pairing with one. */
final class Chats {
    static final String WECHAT = "com.tencent.mm";
    static final int UID = 10123;
    final android.app.Application app = RuntimeEnvironment.getApplication();
    final ChannelNotifications listener;
    final String channel, pkg;
    final PendingIntent open, reply;
    ActivityController<ChannelInboxActivity> inboxScreen;
    ChannelInboxActivity.Inbox inbox;

    Chats() { this("wechat", WECHAT); }

    /** Grants notification access and binds the listener, as the person and the system do. */
    Chats(String channel, String pkg) {
        this.channel = channel;
        this.pkg = pkg;
        shadowOf(app.getSystemService(NotificationManager.class))
                .setNotificationListenerAccessGranted(new ComponentName(app, ChannelNotifications.class), true);
        listener = Host.bindNotifications();
        open = made(PendingIntent.getActivity(app, 1, new Intent("open.master"), PendingIntent.FLAG_IMMUTABLE));
        reply = made(PendingIntent.getBroadcast(app, 2, new Intent("reply.master"), PendingIntent.FLAG_MUTABLE));
    }

    private PendingIntent made(PendingIntent intent) {
        shadowOf(intent).setCreatorPackage(pkg);
        shadowOf(intent).setCreatorUid(UID);
        return intent;
    }

    /** The chat app's notification for the newest message of the master's one-to-one chat. */
    StatusBarNotification message(String text) throws InterruptedException {
        return message(text, "chat-master-9", new Person.Builder().setName("主人").setKey("master-9").build(), false);
    }

    /** The same with another shortcut, sender, or as a group conversation. */
    StatusBarNotification message(String text, String shortcut, Person sender, boolean group) throws InterruptedException {
        Thread.sleep(5);
        long when = System.currentTimeMillis();
        Person owner = new Person.Builder().setName("我").setKey("owner-7").build();
        Notification notification = new Notification.Builder(app, "chat")
                .setSmallIcon(android.R.drawable.sym_def_app_icon).setShortcutId(shortcut)
                .setStyle(new Notification.MessagingStyle(owner).setGroupConversation(group)
                        .addMessage(new Notification.MessagingStyle.Message(text, when, sender)))
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "回复", reply)
                        .addRemoteInput(new RemoteInput.Builder("reply_text").setLabel("回复").build())
                        .setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY).build())
                .build();
        return new StatusBarNotification(pkg, pkg, 7, "chat", UID, 0, notification,
                Process.myUserHandle(), null, when);
    }

    /** Posts as the system does: it replaces the active one of its key, then calls the listener. */
    void post(StatusBarNotification notification) {
        listener.cancelNotification(notification.getKey());
        shadowOf(listener).addActiveNotification(notification);
        listener.onNotificationPosted(notification);
    }

    /** Opens the inbox page for the channel, as Home.openInbox does. */
    ChannelInboxActivity.Inbox openInbox() {
        inboxScreen = Robolectric.buildActivity(ChannelInboxActivity.class,
                new Intent(app, ChannelInboxActivity.class).putExtra("channel", channel)).setup().windowFocusChanged(true);
        inbox = (ChannelInboxActivity.Inbox) shadowOf(page()).getJavascriptInterface("ChannelInbox");
        return inbox;
    }

    WebView page() {
        ViewGroup content = inboxScreen.get().findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    JSONObject state() throws Exception { return new JSONObject(inbox.state()); }

    /** From the page: start, a message arrives, open it, leave and return, confirm. */
    void pair() throws Exception {
        openInbox();
        inbox.startPair("主号");
        Host.idle();
        post(message("配对用的第一条私聊"));
        String candidate = state().getString("candidateId");
        inbox.openCandidate(candidate);
        Host.idle();
        inboxScreen.pause().resume().windowFocusChanged(true);
        inbox.confirmCandidate(candidate);
        Host.idle();
        Host.press(AlertDialog.BUTTON_POSITIVE);
    }
}
