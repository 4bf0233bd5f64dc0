/*
 * Drives the private-chat flow through the Chats helper and reads its state as JSON. It covers
 * pairing, the newest message showing in that state, and a reply from the inbox that ends in a
 * broadcast. It also covers pausing, which drops incoming messages, then resuming, unlinking, and
 * the inbox's settings, open-app and close actions.
 */
package cn.garlerix.companion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.RemoteInput;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivateChatTest {
    /** Pair from the page, see the newest message, reply through the notification. */
    @Test public void pairsShowsAndReplies() throws Exception {
        Chats chats = new Chats();
        chats.pair();
        assertEquals("paired", chats.state().getString("status"));
        chats.post(chats.message("今晚回来吃饭吗？"));
        JSONObject state = chats.state();
        assertEquals("今晚回来吃饭吗？", state.getString("text"));
        // Once the looper runs, the reply brings up a dialog, and its positive button sends the
        // reply.
        chats.inbox.reply(state.getString("messageId"), "回来，七点到。");
        Host.idle();
        Host.press(AlertDialog.BUTTON_POSITIVE);
        List<Intent> sent = shadowOf(chats.app).getBroadcastIntents();
        // The newest broadcast is the reply, and its text comes back through RemoteInput under the
        // key reply_text.
        Intent delivered = sent.get(sent.size() - 1);
        assertEquals("reply.master", delivered.getAction());
        assertEquals("回来，七点到。", RemoteInput.getResultsFromIntent(delivered).getCharSequence("reply_text").toString());
    }

    /** Pausing drops the message and stops receiving; resuming and unlinking. */
    @Test public void pauseResumeUnlink() throws Exception {
        Chats chats = new Chats();
        chats.pair();
        chats.post(chats.message("在吗"));
        chats.inbox.pause();
        Host.idle();
        assertEquals("paused", chats.state().getString("status"));
        chats.post(chats.message("还在吗"));
        // While paused the message is not kept, so messageId is the empty string.
        assertEquals("", chats.state().getString("messageId"));
        chats.inbox.resume();
        Host.idle();
        assertEquals("paired", chats.state().getString("status"));
        chats.post(chats.message("回来了"));
        assertEquals("回来了", chats.state().getString("text"));
        chats.inbox.unlink();
        Host.idle();
        assertEquals("idle", chats.state().getString("status"));
        // Unlinking returns the status to idle and clears the account.
        assertEquals("", chats.state().getString("account"));
    }

    /** Notification-access settings, the chat app, close. */
    @Test public void settingsAppAndClose() {
        Chats chats = new Chats();
        chats.openInbox();
        chats.inbox.permission();
        Host.idle();
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS",
                shadowOf(chats.inboxScreen.get()).getNextStartedActivity().getAction());
        chats.inbox.openApp();
        Host.idle();
        // With no chat app installed in the test environment, opening it only shows a toast.
        assertEquals("这部手机还没有安装或启用微信", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        chats.inbox.close();
        Host.idle();
        // Close finishes the inbox activity.
        org.junit.Assert.assertTrue(chats.inboxScreen.get().isFinishing());
    }
}
