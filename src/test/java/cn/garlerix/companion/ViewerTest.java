package cn.garlerix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    private static final String SESSION = "https://console.chinac.com/front/#/CloudMobile/Single?Code=abc&Muted=1";

    private static GuiyuanViewer open(String panel) {
        return Robolectric.buildActivity(GuiyuanViewer.class, new Intent(RuntimeEnvironment.getApplication(),
                GuiyuanViewer.class).putExtra("panel", panel)).setup().get();
    }

    /** An allowed session opens on the viewer's own page; with no connection it offers the browser. */
    @Test public void opensAnAllowedSessionAndFallsBack() {
        assertTrue(open("https://console.chinac.com/front/#/CloudMobile/Single?Speed=1").isFinishing());
        assertTrue(open(GuiyuanLogin.CONSOLE).isFinishing());
        GuiyuanViewer viewer = open(SESSION);
        assertFalse(viewer.isFinishing());
        ViewGroup root = (ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        TextView status = (TextView) root.getChildAt(1);
        Button fallback = (Button) root.getChildAt(2);
        WebView web = (WebView) root.getChildAt(3);
        assertEquals("https://player.garlerix.invalid/viewer.html", shadowOf(web).getLastLoadedUrl());
        assertServed(web, "/viewer.html", "text/html");
        assertServed(web, "/guard.js", "application/javascript");
        assertServed(web, "/launch.js", "application/javascript");
        assertServed(web, "/viewer.css", "text/css");
        assertEquals(403, Host.fetch(web, "https://player.garlerix.invalid/other.js").getStatusCode());
        assertEquals(View.GONE, fallback.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        assertEquals("尚未连接云端画面", status.getText().toString());
        assertEquals(View.VISIBLE, fallback.getVisibility());
        fallback.performClick();
        assertEquals(SESSION, shadowOf(viewer).getNextStartedActivity().getDataString());
        assertTrue(viewer.isFinishing());
    }

    private static void assertServed(WebView web, String path, String type) {
        WebResourceResponse response = Host.fetch(web, "https://player.garlerix.invalid" + path);
        assertEquals(200, response.getStatusCode());
        assertEquals(type, response.getMimeType());
    }
}
