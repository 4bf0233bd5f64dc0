/*
 * Checks that an address typed into the settings dialog is cut back to its origin, loaded in
 * Home's WebView, and restored after a visit to the bundled phone page. That origin is then used
 * when Companion answers a question about a reading app's window. Each test gets its own server,
 * stopped after the test.
 */
package cn.garlerix.companion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CompanionServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineServiceTest {
    /**
     * JUnit builds a fresh instance for each test, so each test talks to a new server.
     */
    private final CompanionServer server = new CompanionServer();

    public OnlineServiceTest() throws Exception { }

    @After public void stop() { server.stop(); }

    /** The online address is kept across the phone page, and Companion asks that base. */
    @Test public void onlineServiceIsRememberedAcrossThePhonePage() throws Exception {
        Home home = Host.launchHome();
        Host.menu(home, 3);
        ((EditText) shadowOf(Host.dialog()).getView()).setText(server.origin() + "/ignored#x");
        Host.press(AlertDialog.BUTTON_POSITIVE);
        // The entered text had a path and a fragment, but only the origin is loaded and kept.
        assertEquals(server.origin(), Host.loaded(home));
        Host.menu(home, 0);
        assertEquals(Home.DEFAULT + "/phone/index.html", Host.loaded(home));
        Host.menu(home, 1);
        assertEquals(server.origin(), Host.loaded(home));

        // Puts an owner session cookie for this origin into the WebView cookie store before
        // Companion is bound.
        Host.login(server.origin(), "owner");
        Companion companion = Host.bindCompanion();
        Host.show(companion, Host.window("com.tencent.weread", "第一章 开始。这是正文里可以读到的一句话。"));
        Host.button(companion.panel, "小白").performClick();
        Host.button(companion.panel, "问小白").performClick();
        // The status is polled while the looper is pumped, because the answer arrives from work
        // that other threads post.
        Host.await(() -> companion.status.getText().toString().startsWith("（reading）"));
        assertEquals("（reading）关于「概括眼前这段内容」：页面写着「第一章 开始。这是正文里可以读到的一句话。」",
                companion.status.getText().toString());
    }
}
