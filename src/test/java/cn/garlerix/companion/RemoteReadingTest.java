package cn.garlerix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccessibilityService;

import standin.CompanionServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteReadingTest {
    private static final String READER = "com.tencent.weread";
    private final CompanionServer server = new CompanionServer();

    public RemoteReadingTest() throws Exception { }

    @After public void stop() { server.stop(); }

    private JSONObject command(String cookie, String id) throws Exception {
        JSONArray commands = Host.page(server.origin(), cookie, "/api/commands", null).getJSONArray("commands");
        for (int i = 0; i < commands.length(); i++)
            if (id.equals(commands.getJSONObject(i).getString("id"))) return commands.getJSONObject(i);
        throw new AssertionError(id);
    }

    private String queue(String cookie, String action) throws Exception {
        return Host.page(server.origin(), cookie, "/api/commands", new JSONObject().put("action", action)).getString("id");
    }

    /** Bound through the page with remote reading, the account reads and turns the page. */
    @Test public void theBoundServiceReadsAndTurnsThePage() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putString("base", server.origin()).apply();
        String cookie = Host.login(server.origin(), "owner");
        Home home = Host.launchHome();
        Companion companion = Host.bindCompanion();
        Host.show(companion, Host.window(READER, "第12页", "他推开门，外面的雨已经停了，街上一个人也没有。"));
        Home.Bridge page = (Home.Bridge) shadowOf(home.web).getJavascriptInterface("Garlerix");
        page.permitDevice(Host.page(server.origin(), cookie, "/api/token", null).getString("token"));
        Host.press(AlertDialog.BUTTON_NEUTRAL);

        String read = queue(cookie, "read");
        Host.await(() -> command(cookie, read).has("result"));
        assertEquals("第12页\n他推开门，外面的雨已经停了，街上一个人也没有。", command(cookie, read).getString("detail"));

        String next = queue(cookie, "next");
        Host.await(() -> !shadowOf(companion).getGesturesDispatched().isEmpty());
        Host.show(companion, Host.window(READER, "第13页", "她把伞收起来，沿着河边慢慢地往回走去。"));
        ShadowAccessibilityService.GestureDispatch swipe = shadowOf(companion).getGesturesDispatched().get(0);
        swipe.callback().onCompleted(swipe.description());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.await(() -> command(cookie, next).has("result"));
        assertEquals("可见文字已变化", command(cookie, next).getString("result"));
        assertEquals("页码已从 12 变为 13", command(cookie, next).getString("detail"));

        Host.button(companion.panel, "小白").performClick();
        Host.button(companion.panel, "停止动作与远程执行").performClick();
        String after = queue(cookie, "read");
        for (int i = 0; i < 40; i++) { Host.idle(); Thread.sleep(50); }
        assertFalse(command(cookie, after).has("delivered"));
    }

    /** With an online base and without the login cookie, nothing is posted. */
    @Test public void askingTheServiceNeedsTheLogin() {
        RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putString("base", server.origin()).apply();
        Companion companion = Host.bindCompanion();
        Host.show(companion, Host.window(READER, "他推开门，外面的雨已经停了，街上一个人也没有。"));
        Host.button(companion.panel, "小白").performClick();
        Host.button(companion.panel, "问小白").performClick();
        assertEquals("请先在小白内登录并配置模型", companion.status.getText().toString());
    }
}
