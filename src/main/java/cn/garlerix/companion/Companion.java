package cn.garlerix.companion;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.json.JSONObject;

public class Companion extends AccessibilityService {
    private static final String TURN_LOG = "GarlerixPage";
    static Companion current;
    WindowManager windows;
    LinearLayout panel;
    TextView status;
    TextToSpeech tts;
    boolean speechReady;
    MandarinInput mic;
    String listeningApp;
    DeviceClient device;
    int generation;
    boolean moving;

    final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService requests = Executors.newSingleThreadExecutor();
    final Set<String> supported = new HashSet<>(Arrays.asList(
            "com.ss.android.ugc.aweme",
            "com.dragon.read",
            "com.tencent.weread"));

    int dp(int value) {
        // For example, with density 2.75, dp(96) is 264 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        current = this;
        windows = (WindowManager) getSystemService(WINDOW_SERVICE);
        tts = new TextToSpeech(this, code -> {
            // speechReady becomes true only after the engine initialises, and the language is set
            // then.
            speechReady = code == TextToSpeech.SUCCESS;
            if (speechReady) tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
        });
        if (getSharedPreferences("app", MODE_PRIVATE).getBoolean("phoneControl", true)) show(false);
        device = new DeviceClient(this);
        device.start();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        // While listening, any window change re-checks the foreground app and cancels the voice
        // input if it moved.
        if (listeningApp != null && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) checkListeningApp();
    }

    @Override public void onInterrupt() { stop(); }

    String foregroundPackage() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return "";
        // Returns "" with no active window, and "null" when the package name is null.
        try { return String.valueOf(root.getPackageName()); }
        finally { root.recycle(); }
    }
    void cancelListening() { listeningApp = null; if (mic != null) mic.stop(); }
    boolean checkListeningApp() {
        if (listeningApp == null) return false;
        if (listeningApp.equals(foregroundPackage())) return true;
        cancelListening(); message("已离开刚才的应用，这次语音已取消"); return false;
    }
    void stop() { generation++; moving = false; cancelListening(); if (tts != null) tts.stop(); }

    void message(String text) {
        if (status != null) status.setText(text);
    }

    void button(LinearLayout row, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setMinimumWidth(0); button.setMinWidth(0);
        button.setPadding(dp(8), 0, dp(8), 0);
        // Any panel tap cancels a pending voice capture before running its action.
        button.setOnClickListener(view -> { if (listeningApp != null) cancelListening(); action.run(); });
        row.addView(button);
    }

    void setControl(boolean enabled) {
        if (enabled) {
            if (panel == null) show(false);
        } else {
            stop();
            // Clearing status turns message() into a no-op while the panel is gone.
            if (panel != null) { windows.removeView(panel); panel = null; status = null; }
        }
    }

    void show(boolean expanded) {
        if (listeningApp != null) cancelListening();
        if (!getSharedPreferences("app", MODE_PRIVATE).getBoolean("phoneControl", true)) return;
        // The panel is rebuilt rather than updated, so the old view must be removed first.
        if (panel != null) windows.removeView(panel);
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(5), dp(5), dp(5), dp(5));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(14)); background.setColor(0xfff5f5f5);
        panel.setBackground(background);
        status = null;
        if (expanded) {
            status = new TextView(this);
            status.setMaxLines(5);
            status.setTextColor(0xff1c1c1c);
            message("打开抖音或阅读页后使用");
            panel.addView(status);
            LinearLayout navigation = new LinearLayout(this);
            panel.addView(navigation);
            // Button labels follow the foreground app at expansion time and are not refreshed
            // afterwards.
            boolean video = "com.ss.android.ugc.aweme".equals(foregroundPackage());
            button(navigation, video ? "上一条" : "上一页", () -> move(false));
            button(navigation, video ? "下一条" : "下一页", () -> move(true));
            button(navigation, video ? "读当前文字" : "读当前页", this::read);
            LinearLayout tools = new LinearLayout(this);
            panel.addView(tools);
            button(tools, "说话", this::listen);
            button(tools, "问小白", () -> ask("概括眼前这段内容"));
            button(tools, "收起", () -> { stop(); show(false); });
            button(panel, "输入问题", this::typeQuestion);
            button(panel, "停止动作与远程执行", () -> {
                stop();
                getSharedPreferences("app", MODE_PRIVATE).edit()
                        .putBoolean("deviceEnabled", false).putBoolean("inboxDeviceEnabled", false).apply();
                message("已停止，可手动操作");
            });
        } else button(panel, "小白", () -> show(true));
        WindowManager.LayoutParams parameters = new WindowManager.LayoutParams(
                expanded ? dp(262) : WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Anchored top-right, 96 dp down. With FLAG_NOT_FOCUSABLE, key input stays with the app
        // underneath.
        parameters.gravity = Gravity.END | Gravity.TOP; parameters.y = dp(96);
        windows.addView(panel, parameters);
    }

    AccessibilityNodeInfo target() {
        // Returns null when control is off or the app is unsupported. A non-null root must be
        // recycled by the caller.
        if (!getSharedPreferences("app", MODE_PRIVATE).getBoolean("phoneControl", true)) return null;
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null || !supported.contains(String.valueOf(root.getPackageName()))) {
            if (root != null) root.recycle(); message("请先打开抖音、番茄小说或微信读书"); return null;
        }
        return root;
    }

    /**
     * Editable, password and, on API 34+, data-sensitive nodes are never read for page evidence.
     */
    private static boolean protectedTurnNode(AccessibilityNodeInfo node) {
        return node.isPassword() || node.isEditable()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && node.isAccessibilityDataSensitive());
    }

    private void traceTurn(String stage, PageTurnEvidence item, PageTurnEvidence baseline) {
        // diagnostics() is only built when debug logging for this tag is enabled.
        if (Log.isLoggable(TURN_LOG, Log.DEBUG)) Log.d(TURN_LOG, stage + " "
                + (item == null ? "root=unavailable" : item.diagnostics(baseline)));
    }

    private PageTurnEvidence pageEvidence(AccessibilityNodeInfo startRoot, String startPackage, boolean video) {
        PageTurnEvidence evidence = new PageTurnEvidence();
        AccessibilityNodeInfo root = startRoot;
        // On API 33+ the cached subtree is dropped before refresh(), so the evidence reflects the
        // current screen rather than stale nodes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            evidence.cacheCleared = clearCachedSubtree(root);
        evidence.rootRefreshed = root.refresh();
        evidence.changedApp = !startPackage.equals(String.valueOf(root.getPackageName()));
        // If refresh fails or the package changed, the evidence is returned half-filled. Callers
        // must check these flags before trusting the counts.
        if (!evidence.rootRefreshed || evidence.changedApp) return evidence;
        if (protectedTurnNode(root)) { evidence.protectedNodes++; return evidence; }
        Point display = new Point(); windows.getDefaultDisplay().getRealSize(display);
        Rect bounds = new Rect(0, 0, display.x, display.y);
        // This reader exposes its page counter in a footer view. When that yields a counter, the
        // full tree walk is skipped.
        if (startPackage.equals("com.dragon.read")) {
            List<AccessibilityNodeInfo> footers = root.findAccessibilityNodeInfosByViewId(
                    "com.dragon.read:id/jpv");
            evidence.footerFound = footers.size();
            for (AccessibilityNodeInfo footer : footers) try {
                evidence.visited++;
                if (!startPackage.equals(String.valueOf(footer.getPackageName()))) continue;
                if (protectedTurnNode(footer)) { evidence.protectedNodes++; continue; }
                Rect screen = new Rect(); footer.getBoundsInScreen(screen);
                // intersect() clips screen in place. Footers that are hidden or entirely off the
                // display add no text.
                if (!footer.isVisibleToUser() || !screen.intersect(bounds)) continue;
                evidence.footerVisible++; evidence.onScreen++;
                evidence.add(footer.getText(), false, false);
                evidence.add(footer.getContentDescription(), false, false);
            } finally { footer.recycle(); }
            if (evidence.hasCounter()) return evidence;
        }
        collectPageEvidence(root, startPackage, evidence, bounds, video, new int[]{1200}, 0);
        return evidence;
    }

    // Walks the tree within a shared node budget and a depth limit, skipping other apps and protected nodes.
    private void collectPageEvidence(AccessibilityNodeInfo node, String startPackage,
                                     PageTurnEvidence evidence, Rect bounds, boolean video,
                                     int[] remaining, int depth) {
        // remaining is a one-element array, so all branches share one 1200-node budget. The check
        // happens before the decrement, and recursion deeper than 64 levels is cut off.
        if (remaining[0]-- <= 0 || depth > 64) return;
        evidence.visited++;
        CharSequence nodePackage = node.getPackageName();
        boolean samePackage = startPackage.equals(String.valueOf(nodePackage));
        // Nodes with a null package are still descended into but contribute no text. Nodes from
        // another app end the branch.
        if (nodePackage != null && !samePackage) return;
        if (protectedTurnNode(node)) { evidence.protectedNodes++; return; }
        if (samePackage && node.isVisibleToUser()) {
            Rect screen = new Rect(); node.getBoundsInScreen(screen);
            if (screen.intersect(bounds)) {
                evidence.onScreen++;
                // centre is the node's vertical middle as a fraction of display height. For
                // example, y=1850 on a 2000 px display gives .925, which counts as content for
                // video (<.94) but not for reading (<.91).
                float centre = (screen.centerY() - bounds.top) / (float) Math.max(1, bounds.height());
                String viewId = node.getViewIdResourceName();
                // Bands near the top and bottom, and views whose id names page chrome, are still
                // counted as text but not as content.
                boolean content = centre > .12f && centre < (video ? .94f : .91f)
                        && (viewId == null || !viewId.matches(
                        "(?i).*(?:title|header|toolbar|battery|clock|counter|progress|footer).*"));
                evidence.add(node.getText(), content, video);
                evidence.add(node.getContentDescription(), content, video);
            }
        }
        for (int index = 0; index < node.getChildCount() && remaining[0] > 0; index++) {
            AccessibilityNodeInfo child = node.getChild(index);
            if (child != null) try {
                collectPageEvidence(child, startPackage, evidence, bounds, video, remaining, depth + 1);
            } finally { child.recycle(); }
        }
    }

    String visible(AccessibilityNodeInfo root) {
        if (root == null) return "";
        ArrayDeque<AccessibilityNodeInfo> pending = new ArrayDeque<>();
        pending.add(root); Set<String> values = new LinkedHashSet<>(); int visited = 0, size = 0;
        // Breadth-first walk capped at 500 dequeued nodes and about 4500 characters. The last
        // value can overshoot the cap, which the substring below trims.
        while (!pending.isEmpty() && visited++ < 500 && size < 4500) {
            AccessibilityNodeInfo node = pending.remove();
            // Password nodes are skipped along with their whole subtree, since their children are
            // never enqueued.
            if (node.isPassword()) { if (node != root) node.recycle(); continue; }
            // A node's text takes precedence over its content description.
            CharSequence text = node.getText() != null ? node.getText() : node.getContentDescription();
            if (node.isVisibleToUser() && text != null) {
                String value = text.toString().trim();
                // The LinkedHashSet drops repeated strings and keeps first-seen order.
                if (!value.isEmpty() && values.add(value)) size += value.length();
            }
            for (int index = 0; index < node.getChildCount(); index++) {
                AccessibilityNodeInfo child = node.getChild(index); if (child != null) pending.add(child);
            }
            if (node != root) node.recycle();
        }
        // Nodes left by the caps were obtained here too; the root stays with the caller.
        for (AccessibilityNodeInfo left : pending) if (left != root) left.recycle();
        String result = TextUtils.join("\n", values);
        return result.substring(0, Math.min(4500, result.length()));
    }

    void read() {
        AccessibilityNodeInfo root = target(); if (root == null) return;
        String text; try { text = visible(root); } finally { root.recycle(); }
        if (text.isEmpty()) { message("页面没有提供可读文字"); return; }
        message(text);
        // Speech is limited to 3200 characters, while the status view shows the full text.
        if (speechReady) tts.speak(text.substring(0, Math.min(3200, text.length())), TextToSpeech.QUEUE_FLUSH, null, "page");
    }

    /**
     * The status is only updated if no stop or newer action happened meanwhile.
     */
    void move(boolean forward) { int serial = generation; move(forward, (result, why) -> { if (serial == generation) message(why); }); }
    void move(boolean forward, BiConsumer<String, String> done) {
        if (moving) { done.accept("未能确认", "另一动作正在执行"); return; }
        AccessibilityNodeInfo root = target(); if (root == null) { done.accept("未能确认", "目标应用没有处于前台"); return; }
        String app = String.valueOf(root.getPackageName()); boolean video = app.equals("com.ss.android.ugc.aweme");
        PageTurnEvidence before; try { before = pageEvidence(root, app, video); } finally { root.recycle(); }
        traceTurn(forward ? "start.next" : "start.previous", before, null);
        // Without usable baseline evidence, no swipe is made, because a change could not be
        // confirmed later.
        if (!before.rootRefreshed || before.changedApp) { done.accept("未能确认", "无法确认目标应用仍在前台"); return; }
        DisplayMetrics metrics = getResources().getDisplayMetrics(); float width = metrics.widthPixels, height = metrics.heightPixels;
        float startFraction = forward ? .78f : .22f, endFraction = forward ? .22f : .78f;
        // For a 1080x2400 display, a forward video swipe runs up from (497,1872) to (497,528). A
        // forward reading swipe runs right to left from (842,1560) to (238,1560). Backward swaps
        // the ends.
        Path path = new Path(); path.moveTo(video ? width * .46f : width * startFraction, video ? height * startFraction : height * .65f);
        path.lineTo(video ? width * .46f : width * endFraction, video ? height * endFraction : height * .65f);
        // moving blocks overlapping gestures. serial ties the callbacks to this action, so stop()
        // or a new question orphans them.
        moving = true; int serial = generation;
        boolean started = dispatchGesture(new GestureDescription.Builder().addStroke(
                new GestureDescription.StrokeDescription(path, 0, 340)).build(),
                new GestureResultCallback() {
                    @Override public void onCancelled(GestureDescription gesture) {
                        // Only clear moving when no newer action has started. After stop() the
                        // generation differs, and a later move may already have set moving again.
                        if (serial == generation) moving = false;
                        traceTurn("finish.cancel", null, before);
                        done.accept("已停止", "操作已取消");
                    }
                    @Override public void onCompleted(GestureDescription gesture) {
                        // Polls the page until the expected change is seen or the deadline passes.
                        main.postDelayed(new Runnable() {
                            // The deadline is fixed when the poller is built, 3000 ms after the
                            // gesture completes. The first check runs 250 ms later and then every
                            // 300 ms, so the checks fall near 250, 550, … 3250 ms, at most about
                            // eleven samples.
                            final long deadline = SystemClock.uptimeMillis() + 3000;
                            PageTurnEvidence previous; int samples;
                            @Override public void run() {
                                // A superseded poll leaves moving alone, because stop() already
                                // reset it and a newer move may own it now.
                                if (serial != generation) { traceTurn("finish.stop", previous, before); done.accept("已停止", "动作已中断"); return; }
                                AccessibilityNodeInfo current = Companion.this.getRootInActiveWindow();
                                // A null root is not treated as an app switch. It yields no
                                // sample, and polling continues until the deadline.
                                if (current != null && !app.equals(String.valueOf(current.getPackageName()))) {
                                    current.recycle(); moving = false;
                                    traceTurn("finish.appChanged", previous, before);
                                    done.accept("未能确认", "前台应用已切换"); return;
                                }
                                PageTurnEvidence after = null; String change = null;
                                if (current != null) try { after = pageEvidence(current, app, video); }
                                finally { current.recycle(); }
                                if (after != null && after.changedApp) {
                                    moving = false; traceTurn("finish.appChanged", after, before);
                                    done.accept("未能确认", "前台应用已切换"); return;
                                }
                                if (after != null) change = after.confirmedChange(before, previous, forward, video);
                                samples++;
                                // previous keeps the last sample so confirmedChange can compare
                                // consecutive samples as well as the baseline.
                                previous = after;
                                if (change != null || SystemClock.uptimeMillis() >= deadline) {
                                    moving = false;
                                    traceTurn((change == null ? "finish.unconfirmed" : "finish.confirmed")
                                            + " samples=" + samples, after, before);
                                    if (change == null) done.accept("未能确认", "已滑动一次，未确认页面按预期变化");
                                    else done.accept("可见文字已变化", change);
                                } else main.postDelayed(this, 300);
                            }
                        }, 250);
                    } }, main);
        // When dispatchGesture refuses the stroke, no callback will arrive, so the busy flag and
        // the caller's result must be handled here.
        if (!started) { moving = false; traceTurn("finish.rejected", null, before); done.accept("未能确认", "设备未接受滑动"); }
    }

    void ask(String prompt) { ask(prompt, null); }
    void ask(String prompt, String expectedPackage) {
        AccessibilityNodeInfo root = target(); if (root == null) return;
        String packageName, visibleText; try { packageName = String.valueOf(root.getPackageName());
            // A spoken question is dropped if the user switched apps while speaking.
            if (expectedPackage != null && !expectedPackage.equals(packageName)) { message("前台应用已切换，这次提问已取消"); return; }
            visibleText = visible(root); } finally { root.recycle(); }
        // Voice questions (expectedPackage set) are sent even without page text, in which case
        // mode becomes "chat".
        if (visibleText.isEmpty() && expectedPackage == null) { message("页面没有可读文字，可在小白内粘贴摘录"); return; }
        sendQuestion(prompt, packageName, visibleText, expectedPackage != null);
    }

    void typeQuestion() {
        AccessibilityNodeInfo root = target(); if (root == null) return;
        String visibleText, packageName; try { visibleText = visible(root); packageName = String.valueOf(root.getPackageName()); }
        finally { root.recycle(); }
        if (visibleText.isEmpty()) { message("此页没有可读文字"); return; }
        EditText input = new EditText(this); input.setSingleLine(true); input.setHint("询问打开输入框时的页面");
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("问小白").setView(input)
                .setPositiveButton("发送", (shown, which) -> {
                    String prompt = input.getText().toString().trim();
                    if (!prompt.isEmpty()) sendQuestion(prompt, packageName, visibleText);
                }).setNegativeButton("取消", null).create();
        // A dialog shown from a service needs the accessibility overlay window type.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
        dialog.show();
    }

    void sendQuestion(String message, String packageName, String visibleText) { sendQuestion(message, packageName, visibleText, false); }
    void sendQuestion(String message, String packageName, String visibleText, boolean ephemeral) {
        if (!getSharedPreferences("app", MODE_PRIVATE).getBoolean("phoneControl", true)) return;
        String base = getSharedPreferences("app", MODE_PRIVATE).getString("base", Home.DEFAULT);
        String mode = visibleText.isEmpty() ? "chat" : packageName.equals("com.ss.android.ugc.aweme") ? "video" : "reading";
        // With the default base, the question goes to Home instead of the network.
        if (Home.DEFAULT.equals(base)) {
            Home.openQuestion(this, message, visibleText, mode, ephemeral);
            message(ephemeral ? "正在问小白…" : "已带入手机聊天");
            return;
        }
        String cookie = CookieManager.getInstance().getCookie(base);
        if (cookie == null) { message("请先在小白内登录并配置模型"); return; }
        // Asking bumps the generation, which orphans any running move poll or earlier reply, and
        // clears moving.
        int serial = ++generation; moving = false; message("正在问小白…");
        requests.execute(() -> {
            HttpURLConnection connection = null; String reply; boolean ok;
            try {
                JSONObject body = new JSONObject().put("text", message).put("context", visibleText).put("mode", mode);
                connection = (HttpURLConnection) new URL(base + "/api/chat").openConnection();
                // Redirects are not followed, so a 3xx response is handled as not ok.
                connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8000); connection.setReadTimeout(60000);
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json"); connection.setRequestProperty("Cookie", cookie);
                try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
                ok = connection.getResponseCode() == 200;
                StringBuilder builder = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        ok ? connection.getInputStream() : connection.getErrorStream(), StandardCharsets.UTF_8))) {
                    // Reading stops once 48000 characters are buffered. A cut-off body then fails
                    // JSON parsing and ends in the generic failure reply.
                    String line; while ((line = reader.readLine()) != null && builder.length() < 48000) builder.append(line);
                }
                // Success reads "reply" and errors read "detail". A missing key gives the fallback
                // text.
                reply = new JSONObject(builder.toString()).optString(ok ? "reply" : "detail", "请检查服务连接");
            } catch (Exception error) { ok = false; reply = "服务连接失败，请检查登录和模型设置"; }
            finally { if (connection != null) connection.disconnect(); }
            boolean success = ok; String finalReply = reply;
            // The reply is dropped if any action followed it, and only a successful reply is
            // spoken.
            main.post(() -> { if (serial == generation) { message(finalReply); if (success && speechReady)
                tts.speak(finalReply, TextToSpeech.QUEUE_FLUSH, null, "reply"); } });
        });
    }

    void listen() {
        stop(); AccessibilityNodeInfo root = target(); if (root == null) return;
        String app = String.valueOf(root.getPackageName()); root.recycle();
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            message("请先在小白内点“语音通话”，允许使用麦克风"); return; }
        if (mic == null) mic = new MandarinInput(this);
        listeningApp = app; int serial = generation; message("正在准备普通话识别…");
        mic.listen(new MandarinInput.Listener() {
            @Override public void ready() {
                if (serial == generation && checkListeningApp()) message("正在听你说…");
            }
            @Override public void result(boolean success, String heard) {
                // Results are ignored after a stop or after leaving the app. listeningApp is
                // cleared first so later window changes don't cancel the command being run.
                if (serial != generation || !checkListeningApp()) return; listeningApp = null;
                if (!success) { message(heard); return; }
                if (heard.trim().isEmpty()) { message("没有听清，点“说话”再试一次"); return; }
                switch (OverlayCommand.from(heard)) {
                    case NEXT: move(true); break; case PREVIOUS: move(false); break;
                    case READ: read(); break; case STOP: stop(); message("已停止"); break;
                    case KEEP: message("好的，保持当前状态"); break;
                    case QUESTION: ask(heard, app); break;
                }
            }
        });
    }

    @Override public void onDestroy() {
        stop(); if (mic != null) { mic.close(); mic = null; } current = null;
        if (device != null) device.shutdown(); main.removeCallbacksAndMessages(null); requests.shutdownNow();
        if (tts != null) tts.shutdown();
        if (panel != null) windows.removeView(panel); super.onDestroy();
    }
}
