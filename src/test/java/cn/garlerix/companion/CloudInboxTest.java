package cn.garlerix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.CompanionServer;

@RunWith(RobolectricTestRunner.class)
public class CloudInboxTest {
    private final CompanionServer server = new CompanionServer();
    private Home home;
    private String cookie;

    public CloudInboxTest() throws Exception { }

    @After public void stop() { server.stop(); }

    /** Pairs WeChat on a phone whose home is the stand-in, logged in there. */
    private Chats paired() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putString("base", server.origin()).apply();
        cookie = Host.login(server.origin(), "owner");
        home = Host.launchHome();
        Chats chats = new Chats();
        chats.pair();
        return chats;
    }

    /** The page hands the device token to the app, and the person keeps the private inbox only. */
    private void bind(String tokenPath) throws Exception {
        Home.Bridge page = (Home.Bridge) shadowOf(home.web).getJavascriptInterface("Garlerix");
        page.permitDevice(Host.page(server.origin(), cookie, tokenPath, null).getString("token"));
        Host.press(AlertDialog.BUTTON_POSITIVE);
    }

    private void allowSync(Chats chats) {
        chats.inbox.cloudSync(true);
        Host.idle();
        Host.press(AlertDialog.BUTTON_POSITIVE);
    }

    private JSONObject inbox() throws Exception { return Host.page(server.origin(), cookie, "/api/inbox", null); }

    /** The newest paired message reaches the service; a reply confirmed there is sent. */
    @Test public void theServiceAnswersThroughTheNotification() throws Exception {
        Chats chats = paired();
        bind("/api/token");
        allowSync(chats);
        chats.post(chats.message("今晚回来吃饭吗？"));
        Host.await(() -> inbox().getJSONArray("messages").length() == 1);
        JSONObject message = inbox().getJSONArray("messages").getJSONObject(0);
        assertEquals("今晚回来吃饭吗？", message.getString("text"));
        Host.page(server.origin(), cookie, "/api/inbox/reply", new JSONObject().put("channel", "wechat")
                .put("messageId", message.getString("id")).put("text", "回来，七点到。"));
        Host.await(() -> inbox().getJSONArray("replies").getJSONObject(0).has("result"));
        assertEquals(ChannelNotifications.SUBMITTED, inbox().getJSONArray("replies").getJSONObject(0).getString("result"));
        List<Intent> sent = shadowOf(chats.app).getBroadcastIntents();
        assertEquals("回来，七点到。", RemoteInput.getResultsFromIntent(sent.get(sent.size() - 1))
                .getCharSequence("reply_text").toString());
    }

    /** Consent needs a binding, belongs to it, and automatic replies start after consent. */
    @Test public void consentBelongsToTheBinding() throws Exception {
        Chats chats = paired();
        chats.post(chats.message("早上好"));
        chats.inbox.cloudSync(true);
        Host.idle();
        assertEquals("请先将这台安卓绑定到你的小白服务", ShadowToast.getTextOfLatestToast());
        assertFalse(chats.state().getBoolean("cloudEnabled"));

        bind("/api/token");
        allowSync(chats);
        chats.inbox.automatic(true);
        Host.idle();
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(chats.state().getBoolean("autoEnabled"));
        assertFalse(chats.state().getBoolean("autoForMessage"));
        chats.post(chats.message("中午吃什么？"));
        String newer = chats.state().getString("messageId");
        Host.await(() -> inbox().getJSONArray("replies").length() == 1
                && inbox().getJSONArray("replies").getJSONObject(0).has("result"));
        JSONArray replies = inbox().getJSONArray("replies");
        assertEquals(newer, replies.getJSONObject(0).getString("messageId"));
        assertTrue(replies.getJSONObject(0).getBoolean("automatic"));
        assertEquals(ChannelNotifications.SUBMITTED, replies.getJSONObject(0).getString("result"));

        bind("/api/token/forget");
        assertFalse(chats.state().getBoolean("cloudEnabled"));
        allowSync(chats);
        assertTrue(chats.state().getBoolean("cloudEnabled"));
        assertFalse(chats.state().getBoolean("autoEnabled"));
    }
}
