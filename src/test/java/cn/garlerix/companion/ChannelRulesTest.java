package cn.garlerix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Person;
import android.os.Looper;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ChannelNotifications: what makes a pairable message, and what a reply must pass. */
@RunWith(RobolectricTestRunner.class)
public class ChannelRulesTest {
    private static final Person MASTER = new Person.Builder().setName("主人").setKey("master-9").build();

    private static Chats pairing() {
        Chats chats = new Chats();
        chats.openInbox();
        chats.inbox.startPair("主号");
        Host.idle();
        return chats;
    }

    @Test public void onlyOneToOneMessagesOfAPersonPair() throws Exception {
        Chats chats = pairing();
        chats.post(chats.message("群里的话", "chat-master-9", MASTER, true));
        chats.post(chats.message("机器人", "chat-master-9", new Person.Builder().setName("助手").setKey("bot-1").setBot(true).build(), false));
        chats.post(chats.message("自己", "chat-master-9", new Person.Builder().setName("我").setKey("me").build(), false));
        chats.post(chats.message("没有会话", null, MASTER, false));
        assertEquals("", chats.state().getString("candidateId"));
        chats.post(chats.message("主人的私聊", "chat-master-9", MASTER, false));
        assertEquals("主人", chats.state().getString("candidateSender"));
    }

    @Test public void aPairedChatIgnoresOtherRoutes() throws Exception {
        Chats chats = new Chats();
        chats.pair();
        chats.post(chats.message("别的会话", "chat-other", MASTER, false));
        chats.post(chats.message("别人", "chat-master-9", new Person.Builder().setName("主人").setKey("other-3").build(), false));
        assertEquals("", chats.state().getString("messageId"));
        chats.post(chats.message("主人", "chat-master-9", MASTER, false));
        assertEquals("主人", chats.state().getString("text"));
    }

    /** Three ways a pairing can expire, each with its own hint. */
    @Test public void pairingExpiresAfterFiveMinutes() throws Exception {
        Set<String> hints = new HashSet<>();
        for (int outcome = 0; outcome < 3; outcome++) {
            Chats chats = pairing();
            if (outcome == 1) chats.post(chats.message("群里的话", "chat-master-9", MASTER, true));
            if (outcome == 2) chats.post(chats.message("主人的私聊"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
            JSONObject state = chats.state();
            assertEquals("idle", state.getString("status"));
            assertEquals("", state.getString("candidateId"));
            hints.add(state.getString("hint"));
        }
        assertEquals(3, hints.size());
        assertFalse(hints.contains(""));
    }

    @Test public void repliesAreGuarded() throws Exception {
        Chats chats = new Chats();
        chats.pair();
        chats.post(chats.message("在吗"));
        String id = chats.state().getString("messageId");
        int sent = shadowOf(chats.app).getBroadcastIntents().size();
        assertNotEquals(ChannelNotifications.SUBMITTED, ChannelNotifications.reply(chats.app, "wechat", id, "长".repeat(601)));
        assertNotEquals(ChannelNotifications.SUBMITTED, ChannelNotifications.reply(chats.app, "wechat", "stale", "好"));
        shadowOf(chats.app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
        assertNotEquals(ChannelNotifications.SUBMITTED, ChannelNotifications.reply(chats.app, "wechat", id, "好"));
        shadowOf(chats.app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(false);
        // Another notification of the app carrying the same reply action makes the target ambiguous.
        android.service.notification.StatusBarNotification other = chats.message("另一条", "chat-other", MASTER, false);
        shadowOf(chats.listener).addActiveNotification(new android.service.notification.StatusBarNotification(
                Chats.WECHAT, Chats.WECHAT, 8, "other", Chats.UID, 0, other.getNotification(),
                android.os.Process.myUserHandle(), null, other.getPostTime()));
        assertNotEquals(ChannelNotifications.SUBMITTED, ChannelNotifications.reply(chats.app, "wechat", id, "好"));
        assertEquals(sent, shadowOf(chats.app).getBroadcastIntents().size());
    }
}
