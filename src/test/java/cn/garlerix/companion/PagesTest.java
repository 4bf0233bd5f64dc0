package cn.garlerix.companion;

import static org.junit.Assert.assertEquals;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private static void served(WebView web, String path, String type) {
        WebResourceResponse response = Host.fetch(web, Home.DEFAULT + path);
        assertEquals(path, 200, response.getStatusCode());
        assertEquals(type, response.getMimeType());
    }

    /** The bundled pages reach both WebViews from PhoneAssets, each with its type. */
    @Test public void bothScreensGetTheirPages() {
        Home home = Host.launchHome();
        served(home.web, "/phone/index.html", "text/html");
        served(home.web, "/phone/phone.js", "application/javascript");
        Chats chats = new Chats();
        chats.openInbox();
        served(chats.page(), "/phone/inbox.html?channel=wechat", "text/html");
        served(chats.page(), "/phone/inbox.js", "application/javascript");
    }
}
