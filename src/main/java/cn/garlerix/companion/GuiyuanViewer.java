/*
 * Shows a cloud phone session inside a separate-profile WebView that serves its player page and
 * scripts locally and lets the page reach only approved hosts. Both open and onCreate refuse
 * anything allows rejects, and they also refuse the bare console URL. onCreate builds a back
 * button, a status line, a browser fallback button and the WebView, then loads the local page.
 * Once the page finishes loading, the session link goes to window.openPairedPhone, and the page
 * reports its connection state through its title. Each failure goes through problem, which shows
 * the message and the fallback; an 18-second timer does the same if no connection is reported.
 */
package cn.garlerix.companion;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/** Android 9+ viewer for a Guiyuan cloud phone session using the Web SDK. */
public final class GuiyuanViewer extends Activity {
    /**
     * Requests to this origin never reach the network; shouldInterceptRequest answers every one of
     * them.
     */
    private static final String ORIGIN = "https://player.garlerix.invalid";
    private static final String PAGE = ORIGIN + "/viewer.html";
    /**
     * Process-wide: setDataDirectorySuffix may be called only once, and only before any WebView
     * exists in the process, so a successful call is remembered across activity instances.
     */
    private static boolean profileReady;

    /**
     * Distinct host-and-kind entries already logged, capped at 12.
     */
    private final Set<String> deniedHosts = new LinkedHashSet<>();
    private WebView viewer;
    private TextView status;
    private Button fallback;
    private String panel;
    /**
     * delivered limits the session link to one hand-off per activity; connected is set by the
     * title signal and cleared by problem.
     */
    private boolean delivered;
    private boolean connected;

    static void open(Context context, String panel) {
        // The bare console URL passes allows but is not a session, so it is refused here.
        if (!GuiyuanLogin.allows(panel) || GuiyuanLogin.CONSOLE.equals(panel)) return;
        context.startActivity(new Intent(context, GuiyuanViewer.class).putExtra("panel", panel));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        panel = getIntent().getStringExtra("panel");
        getIntent().removeExtra("panel");
        // Checked again because onCreate gets whatever intent started it, not only intents built
        // by open.
        if (!GuiyuanLogin.allows(panel) || GuiyuanLogin.CONSOLE.equals(panel)) {
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setFitsSystemWindows(true);
        root.setOrientation(LinearLayout.VERTICAL);
        Button back = new Button(this);
        back.setText("完成返回");
        back.setOnClickListener(view -> finish());
        root.addView(back, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        status = new TextView(this);
        status.setPadding(16, 12, 16, 12);
        status.setText("正在连接云手机…");
        root.addView(status, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fallback = new Button(this);
        fallback.setText("用归源官网打开");
        fallback.setVisibility(View.GONE);
        fallback.setOnClickListener(view -> {
            // The link is checked once more before it goes to an external browser; it is null
            // after onDestroy.
            if (panel == null || !GuiyuanLogin.allows(panel)) return;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(panel))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
                finish();
            } catch (ActivityNotFoundException | SecurityException ignored) {
                problem("请先安装可用的浏览器");
            }
        });
        root.addView(fallback, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(root);
        // Below Android 9 the separate data directory cannot be set, so only the fallback is
        // offered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            problem("这版安卓可从归源官网打开云手机");
            return;
        }
        if (!profileReady) {
            try {
                // Gives this process's WebViews their own data directory. It throws
                // IllegalStateException if a WebView has already been created in the process, and
                // then the viewer is not started.
                WebView.setDataDirectorySuffix("guiyuan-viewer");
                profileReady = true;
            } catch (IllegalStateException ignored) {
                problem("独立远控画面暂时无法启动");
                return;
            }
        }
        // Cookies are turned off for the whole app here, and third-party cookies are turned off
        // for this view below.
        CookieManager.getInstance().setAcceptCookie(false);
        viewer = new WebView(this);
        viewer.setSaveEnabled(false);
        viewer.setBackgroundColor(Color.BLACK);
        // Zero height with weight 1 lets the WebView fill the space left below the buttons and the
        // status line.
        root.addView(viewer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        WebSettings settings = viewer.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(viewer, false);
        viewer.setWebChromeClient(new WebChromeClient() {
            // Every permission request from the page, such as camera or microphone, is denied;
            // console output and alert or confirm dialogs are swallowed.
            @Override public void onPermissionRequest(PermissionRequest request) {
                request.deny();
            }
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                return true;
            }
            @Override public boolean onJsAlert(
                WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }
            @Override public boolean onJsConfirm(
                WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }
            @Override public void onReceivedTitle(WebView view, String title) {
                // Titles count only while the local player page is the current URL, so titles from
                // any other document are ignored.
                if (!PAGE.equals(view.getUrl())) return;
                if ("sdk-video-connected".equals(title)) {
                    connected = true;
                    status.setVisibility(View.GONE);
                    fallback.setVisibility(View.GONE);
                } else if ("sdk-video-disconnected".equals(title)) {
                    problem("云端画面连接已断开");
                }
            }
        });
        viewer.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(
                WebView view, WebResourceRequest request) {
                // Main-frame navigation is always blocked, so the view stays on the page it first
                // loaded; subframe navigation is blocked unless it targets a permitted host.
                return request.isForMainFrame() || !permitted(request.getUrl());
            }
            @Override public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // The local origin serves an allow-list of five paths; every other path on it gets
                // a 403.
                if (ORIGIN.equals(uri.getScheme() + "://" + uri.getEncodedAuthority())) {
                    String path = uri.getPath();
                    if (!"/viewer.html".equals(path) && !"/JsSdk-1.0.js".equals(path) &&
                        !"/guard.js".equals(path) && !"/launch.js".equals(path) &&
                        !"/viewer.css".equals(path)) return denied();
                    try {
                        // The content type follows the extension: .html, .css, or JavaScript for
                        // everything else.
                        String type = path.endsWith(".html") ? "text/html" :
                            path.endsWith(".css") ? "text/css" : "application/javascript";
                        // The SDK comes from GuiyuanWebSdk, which downloads and hash-checks it;
                        // the other files come from app assets under guiyuan/. This callback runs
                        // off the UI thread, which is why problem is posted through runOnUiThread.
                        InputStream body = "/JsSdk-1.0.js".equals(path) ?
                            GuiyuanWebSdk.open() : getAssets().open("guiyuan" + path);
                        return new WebResourceResponse(type, "UTF-8", 200, "OK",
                            Collections.singletonMap("Cache-Control", "no-store"), body);
                    } catch (IOException ignored) {
                        runOnUiThread(() -> problem("暂时无法加载归源播放器"));
                        return denied();
                    }
                }
                // Returning null lets the WebView fetch the resource itself; only subresources on
                // permitted hosts get this, and everything else is logged and refused.
                if (!request.isForMainFrame() && permitted(uri)) return null;
                recordDenied(uri, request.isForMainFrame());
                return denied();
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Both the reported URL and the view's current URL must be the player page, and
                // delivered limits openPairedPhone to one call. JSONObject.quote turns the link
                // into a JavaScript string literal.
                if (!delivered && PAGE.equals(url) && PAGE.equals(view.getUrl()) &&
                    panel != null) {
                    delivered = true;
                    view.evaluateJavascript(
                        "window.openPairedPhone(" + JSONObject.quote(panel) + ")", null);
                }
            }
            @Override public void onReceivedError(
                WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource errors are ignored; only a failing main document is reported.
                if (request.isForMainFrame()) problem("暂时无法加载云端画面");
            }
            @Override public boolean onRenderProcessGone(
                WebView view, RenderProcessGoneDetail detail) {
                // The dead WebView must not be used again, so it is detached and destroyed;
                // returning true tells the system the app has handled the crash, so its process is
                // not killed.
                disposeViewer();
                problem("远控画面已关闭");
                return true;
            }
        });
        viewer.loadUrl(PAGE);
        // After 18 s, reports a problem if the connected signal never arrived and no problem is
        // already showing.
        viewer.postDelayed(() -> {
            if (!connected && fallback.getVisibility() != View.VISIBLE) {
                problem("尚未连接云端画面");
            }
        }, 18000);
    }

    /**
     * Allows only https on the default port, with no user info, to the console host or a gateway
     * host.
     */
    private static boolean permitted(Uri url) {
        return "https".equals(url.getScheme()) && url.getUserInfo() == null &&
            url.getPort() == -1 && GuiyuanLogin.viewerAuthority(url.getEncodedAuthority());
    }

    /**
     * Synchronized because it is called from shouldInterceptRequest, which does not run on the UI
     * thread. Non-https URLs are skipped, as are hosts longer than 253 characters or with
     * characters other than letters, digits, dots and hyphens. Each entry is the host plus a kind,
     * e.g. "example.com script" for a path ending in .js.
     */
    private synchronized void recordDenied(Uri url, boolean document) {
        if (!"https".equals(url.getScheme())) return;
        String host = url.getHost(), path = url.getPath();
        if (host == null || host.length() > 253 || !host.matches("[a-zA-Z0-9.-]+")) return;
        String kind = document ? "document" :
            path != null && path.endsWith(".js") ? "script" :
                path != null && path.endsWith(".css") ? "style" : "resource";
        String item = host + " " + kind;
        // Stops after 12 distinct entries; a repeat is not logged again because add returns false.
        if (deniedHosts.size() < 12 && deniedHosts.add(item)) {
            Log.i("XbGuiyuanViewer", "Blocked HTTPS " + item);
        }
    }

    /**
     * Empty 403 response used for every refused request.
     */
    private static WebResourceResponse denied() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
            Collections.<String, String>emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private void problem(String text) {
        // Ignored once the activity is ending; it also clears connected, so the 18-second check
        // still sees no connection.
        if (isDestroyed() || isFinishing()) return;
        connected = false;
        status.setVisibility(View.VISIBLE);
        status.setText(text);
        fallback.setVisibility(View.VISIBLE);
    }

    private void disposeViewer() {
        // The field is cleared first, so a second call, such as onDestroy after a render crash,
        // does nothing.
        WebView closing = viewer;
        viewer = null;
        if (closing == null) return;
        ViewGroup parent = (ViewGroup) closing.getParent();
        if (parent != null) parent.removeView(closing);
        closing.destroy();
    }

    @Override protected void onDestroy() {
        panel = null;
        disposeViewer();
        // Clears the web storage held in this process's separate WebView profile.
        if (profileReady) WebStorage.getInstance().deleteAllData();
        super.onDestroy();
    }
}
