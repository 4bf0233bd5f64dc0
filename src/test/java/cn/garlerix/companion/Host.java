package cn.garlerix.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the host does for the tests: launch, bind, pump the main looper, play a person's part. */
final class Host {
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Pumps the main looper until the condition holds, for work that other threads post. */
    interface Condition { boolean holds() throws Exception; }

    static void await(Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !condition.holds(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    static Home launchHome() {
        return Robolectric.buildActivity(Home.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().windowFocusChanged(true).get();
    }

    /**
     * The microphone hears the words as the stand-in speech engine reads them: one 0.3 s tone per
     * token of its tokens file, at the pitch its model file gives, then silence.
     */
    static void say(String words) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        java.util.Properties model = new java.util.Properties();
        try (java.io.Reader file = java.nio.file.Files.newBufferedReader(java.nio.file.Paths.get("stubs/assets/speech/sensevoice-model.int8.onnx"))) {
            model.load(file);
        }
        List<String> tokens = new java.util.ArrayList<>();
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("stubs/assets/speech/sensevoice-tokens.txt")))
            tokens.add(line.split(" ")[0]);
        short[] audio = new short[words.length() * 4800 + 20000];
        for (int w = 0; w < words.length(); w++) {
            double pitch = Double.parseDouble(model.getProperty("base"))
                    + tokens.indexOf(words.substring(w, w + 1)) * Double.parseDouble(model.getProperty("step"));
            for (int i = 0; i < 4800; i++) audio[w * 4800 + i] = (short) (10000 * Math.sin(2 * Math.PI * pitch * i / 16000));
        }
        int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = at[0] < audio.length ? audio[at[0]++] : 0;
                return size;
            }
        });
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** What the WebView's client answers for a page request. */
    static WebResourceResponse fetch(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, true, false));
    }

    static String loaded(Home home) { return shadowOf(home.web).getLastLoadedUrl(); }

    /** Taps 小白设置 and the given item of its menu. */
    static void menu(Home home, int item) {
        ((LinearLayout) home.web.getParent()).getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Binds the accessibility service as the system does, ending in onServiceConnected. */
    static Companion bindCompanion() {
        Companion companion = Robolectric.buildService(Companion.class).create().bind().get();
        companion.onServiceConnected();
        return companion;
    }

    /** A supported app's window: one visible text node a line. */
    /** Binds the notification listener as the system does, ending in onListenerConnected. */
    static ChannelNotifications bindNotifications() {
        ChannelNotifications listener = Robolectric.buildService(ChannelNotifications.class).create().bind().get();
        listener.onListenerConnected();
        return listener;
    }

    static AccessibilityNodeInfo window(String app, String... lines) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(app);
        root.setVisibleToUser(true);
        for (int i = 0; i < lines.length; i++) {
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            node.setPackageName(app);
            node.setText(lines[i]);
            node.setVisibleToUser(true);
            // Stacked down the middle of the default 320x470 display.
            node.setBoundsInScreen(new android.graphics.Rect(0, 100 + 40 * i, 320, 130 + 40 * i));
            shadowOf(root).addChild(node);
        }
        return root;
    }

    static void show(android.accessibilityservice.AccessibilityService service, AccessibilityNodeInfo root) {
        shadowOf(service).setRootInActiveWindow(root);
    }

    static Button button(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    /** Logs in at the stand-in as the page does and hands the cookie to the WebView's store. */
    static String login(String origin, String name) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + "/api/login").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("name", name).put("password", "pw").toString().getBytes(StandardCharsets.UTF_8));
        }
        String cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
        connection.getInputStream().close();
        CookieManager.getInstance().setCookie(origin, cookie);
        return cookie;
    }

    /** A call of the account page with its login cookie. */
    static JSONObject page(String origin, String cookie, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        connection.setRequestProperty("Cookie", cookie);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            in.transferTo(buffer);
            return new JSONObject(buffer.toString("UTF-8"));
        }
    }
}
