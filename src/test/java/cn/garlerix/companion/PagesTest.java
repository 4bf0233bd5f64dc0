/*
 * Checks what PhoneAssets serves. Home's phone page and the inbox page of Chats get their files
 * with status 200 and the right MIME type, and the model arrives with a header giving its byte
 * count. Direct calls to PhoneAssets.serve return 404 for a file on the other route's list, a
 * plain-HTTP or foreign-host URL, a POST, or an unlisted name.
 */
package cn.garlerix.companion;

import static org.junit.Assert.assertEquals;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * Asks the WebView's client through shouldInterceptRequest, as a main-frame request without a
     * gesture. It fails, with the path in the message, unless the answer is 200 with the expected
     * type.
     */
    private static WebResourceResponse served(WebView web, String path, String type) {
        WebResourceResponse response = Host.fetch(web, Home.DEFAULT + path);
        assertEquals(path, 200, response.getStatusCode());
        assertEquals(type, response.getMimeType());
        return response;
    }

    /** The bundled pages reach both WebViews from PhoneAssets, each with its type. */
    @Test public void bothScreensGetTheirPages() {
        Home home = Host.launchHome();
        served(home.web, "/phone/index.html", "text/html");
        served(home.web, "/phone/phone.js", "application/javascript");
        Chats chats = new Chats();
        chats.openInbox();
        // The query string does not stop inbox.html from matching.
        served(chats.page(), "/phone/inbox.html?channel=wechat", "text/html");
        served(chats.page(), "/phone/inbox.js", "application/javascript");
    }

    /** The phone page gets its model code, the engine, and the model with its size. */
    @Test public void thePhonePageGetsItsModel() throws Exception {
        Home home = Host.launchHome();
        served(home.web, "/phone/phone-model.js", "application/javascript");
        served(home.web, "/phone/engine.js", "application/javascript");
        WebResourceResponse model = served(home.web, "/phone/model.gguf", "application/octet-stream");
        // The header holds the body's length as a decimal string, and readAllBytes drains the
        // stream to count it.
        assertEquals(String.valueOf(model.getData().readAllBytes().length), model.getResponseHeaders().get("X-Garlerix-Model-Bytes"));
    }

    /**
     * Host.request always reports GET, so it is wrapped to swap in the method. inboxRoute picks
     * the inbox list instead of the phone list.
     */
    private static int status(String url, String method, boolean inboxRoute) {
        android.webkit.WebResourceRequest page = Host.request(url, true, false);
        return PhoneAssets.serve(org.robolectric.RuntimeEnvironment.getApplication(), new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return page.getUrl(); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public java.util.Map<String, String> getRequestHeaders() { return page.getRequestHeaders(); }
        }, inboxRoute).getStatusCode();
    }

    /** PhoneAssets: each route its own list, HTTPS GET to the asset host only, and no guessing. */
    @Test public void onlyListedAssetsAreServed() {
        // A file on the inbox list is refused on the phone route, and the next line checks the
        // reverse.
        assertEquals(404, status(Home.DEFAULT + "/phone/inbox.html", "GET", false));
        assertEquals(404, status(Home.DEFAULT + "/phone/index.html", "GET", true));
        assertEquals(200, status(Home.DEFAULT + "/phone/inbox.js", "GET", true));
        // Same host and path as a served file, but over plain HTTP, so it is refused.
        assertEquals(404, status("http://appassets.androidplatform.net/phone/index.html", "GET", false));
        assertEquals(404, status("https://other.example/phone/index.html", "GET", false));
        assertEquals(404, status(Home.DEFAULT + "/phone/index.html", "POST", false));
        // A name that is not on the list is refused, even when it sits beside listed files.
        assertEquals(404, status(Home.DEFAULT + "/phone/phone.css", "GET", false));
        assertEquals(404, status(Home.DEFAULT + "/phone/engine.wasm", "GET", true));
    }
}
