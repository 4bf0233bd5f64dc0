package cn.garlerix.companion;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers new incoming messages of the paired private chat while it is open in QQ or WeChat on
 * this phone, in the persona and style given, and stops rather than guess: every read of the chat
 * goes through QqReplyTimeline, and any Uncertain ends the session with its message.
 */
public final class QqChatReplies extends AccessibilityService {
    static QqChatReplies service;
    private static final int MAX_NODES = 1500;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService requests = Executors.newSingleThreadExecutor();
    private final AtomicReference<HttpURLConnection> request = new AtomicReference<>();
    private ChatPlatform platform;
    private String persona, style, newest, title;
    private List<String> narrated;
    private QqReplyTimeline timeline;
    private boolean running, restored, requesting;
    private String status = "";

    /** The chat screen as read once: null fields where the screen has none. */
    private static final class Frame {
        int window;
        String title = "", subtitle = "", problem;
        boolean list, resumeBlocked;
        final List<QqReplyTimeline.Bubble> bubbles = new ArrayList<>();
        AccessibilityNodeInfo input, send;
    }

    boolean active() { return running; }

    String status() { return status; }

    private SharedPreferences prefs() { return getSharedPreferences("qq-replies", Context.MODE_PRIVATE); }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        service = this;
        SharedPreferences saved = prefs();
        if (!saved.contains("checkpoint")) return;
        try {
            timeline = QqReplyTimeline.restore(Base64.decode(saved.getString("checkpoint", ""), Base64.NO_WRAP));
            platform = ChatPlatform.of(saved.getString("channel", "qq"));
            persona = saved.getString("persona", "");
            style = saved.getString("style", "");
            title = saved.getString("title", "");
            // The session continues only once resume() accepts the chat on screen.
            running = restored = true;
            status = "正在核对中断前的" + platform.label + "私聊";
        } catch (IOException | IllegalArgumentException broken) {
            end("无法恢复上次的回复进度");
        }
    }

    /** Arms a session; it pairs on the first read of the platform's chat. newest null: from now. */
    String start(String channel, String persona, String style, String newest, List<String> narrated) {
        end("");
        platform = ChatPlatform.of(channel);
        this.persona = persona;
        this.style = style;
        this.newest = newest;
        this.narrated = narrated;
        running = true;
        status = "请打开与主人的" + platform.label + "私聊，小白会从那里开始";
        main.post(this::step);
        return status;
    }

    void stop() { end("已停止前台回复"); }

    private void end(String message) {
        running = restored = requesting = false;
        timeline = null;
        title = null;
        prefs().edit().clear().apply();
        HttpURLConnection open = request.get();
        if (open != null) new Thread(open::disconnect).start();
        if (message.isEmpty()) return;
        status = message;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (!running || platform == null || event.getPackageName() == null
                || !platform.pkg.contentEquals(event.getPackageName())) return;
        if (timeline != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED)
            timeline.scrollTo(event.getToIndex());
        step();
    }

    @Override public void onInterrupt() { }

    @Override public void onDestroy() {
        if (service == this) service = null;
        requests.shutdownNow();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void step() {
        if (!running || requesting) return;
        Frame frame = read();
        // Another app, or the platform's chat list: wait for the chat.
        if (frame == null || frame.list) return;
        if (frame.problem != null) { end(frame.problem); return; }
        try {
            if (timeline == null) {
                QqReplyTimeline fresh = new QqReplyTimeline();
                if (newest == null) fresh.pair(frame.window, frame.bubbles);
                else fresh.pairFromUnanswered(frame.window, frame.bubbles, newest, narrated);
                timeline = fresh;
                title = frame.title;
                status = "正在回复 " + title;
            } else if (restored) {
                if (frame.resumeBlocked) { end(platform.label + "需要先在原应用处理提示，暂未恢复回复"); return; }
                if (!frame.title.equals(title)) throw new QqReplyTimeline.Uncertain("已离开核对过的主号私聊");
                timeline.resume(frame.window, frame.bubbles);
                restored = false;
                status = "正在回复 " + title;
            } else {
                timeline.verifyWindow(frame.window, frame.title.equals(title));
                if (timeline.observe(frame.bubbles)) timeline.acknowledgeGroup();
            }
            save();
            if (timeline.pendingCount() > 0 && !timeline.awaitingEcho()) ask();
        } catch (QqReplyTimeline.Uncertain uncertain) {
            end(uncertain.getMessage());
        }
    }

    private void save() {
        try {
            prefs().edit().putString("checkpoint", Base64.encodeToString(timeline.checkpoint(), Base64.NO_WRAP))
                    .putString("channel", platform.id).putString("persona", persona)
                    .putString("style", style).putString("title", title).apply();
        } catch (IOException | RuntimeException tooLarge) {
            end("无法保存回复进度，已停止");
        }
    }

    /** Asks the bound service for one reply to the texts waiting, then sends it. */
    private void ask() {
        DeviceBinding binding = new DeviceBinding(getSharedPreferences("app", MODE_PRIVATE).getAll());
        if (!binding.bound()) { end("请先将这台安卓绑定到你的小白服务"); return; }
        List<String> texts = timeline.upcoming(10);
        QqReplyTimeline asked = timeline;
        requesting = true;
        requests.execute(() -> {
            String reply;
            try {
                JSONObject answer = DeviceClient.call(binding, "/api/device/reply", new JSONObject()
                        .put("channel", platform.id).put("persona", persona).put("style", style)
                        .put("messages", new JSONArray(texts)), request);
                reply = answer == null ? "" : answer.optString("reply").trim();
            } catch (Exception error) {
                reply = null;
            }
            String result = reply;
            main.post(() -> {
                if (!running || timeline != asked) return;
                requesting = false;
                if (result == null) end("暂时连不上小白服务，已停止前台回复");
                else if (result.isEmpty() || result.length() > 2000) end("小白服务没有给出可发送的回复");
                else send(result, texts.size());
            });
        });
    }

    private void send(String reply, int count) {
        Frame frame = read();
        if (frame == null || frame.problem != null || frame.input == null || frame.send == null) {
            end("找不到" + (platform == null ? "" : platform.label) + "私聊的输入框，已停止");
            return;
        }
        Bundle text = new Bundle();
        text.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, reply);
        if (!frame.input.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, text)
                || !frame.send.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
            end("无法在原私聊填写或发送回复，已停止");
            return;
        }
        timeline.sent(reply, count);
        save();
    }

    /** Null when the active window is not the platform's. */
    private Frame read() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null || platform == null || !platform.pkg.equals(String.valueOf(root.getPackageName()))) return null;
        Frame frame = new Frame();
        frame.window = root.getWindowId();
        List<String> texts = new ArrayList<>();
        List<AccessibilityNodeInfo> headings = new ArrayList<>();
        AccessibilityNodeInfo list = null;
        ArrayDeque<AccessibilityNodeInfo> pending = new ArrayDeque<>(Arrays.asList(root));
        for (int visited = 0; !pending.isEmpty() && visited < MAX_NODES; visited++) {
            AccessibilityNodeInfo node = pending.remove();
            CharSequence value = node.getText() != null ? node.getText() : node.getContentDescription();
            String text = value == null ? "" : value.toString().trim();
            if (!text.isEmpty()) texts.add(text);
            if (node.isEditable()) { if (frame.input == null) frame.input = node; continue; }
            if ("发送".equals(text) && node.isClickable()) { if (frame.send == null) frame.send = node; continue; }
            // The chat's message list is the first scrollable node with rows; its rows are
            // bubbles, not headings.
            if (list == null && node.isScrollable() && node.getChildCount() > 0) { list = node; continue; }
            if (!text.isEmpty()) headings.add(node);
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child != null) pending.add(child);
            }
        }
        for (String text : texts) {
            if (platform.isVerifyHeading(text) || platform.isVerifyAction(text)) {
                frame.problem = platform.label + "要求验证身份，已停止前台回复";
                return frame;
            }
            frame.resumeBlocked |= platform.isResumeBlocked(text);
        }
        frame.list = texts.containsAll(Arrays.asList(platform.tabs));
        if (frame.list) return frame;
        if (list == null) { frame.list = true; return frame; }
        Rect listBounds = new Rect();
        list.getBoundsInScreen(listBounds);
        // The title and subtitle are the first two texts above the message list.
        for (AccessibilityNodeInfo heading : headings) {
            Rect bounds = new Rect();
            heading.getBoundsInScreen(bounds);
            if (bounds.bottom > listBounds.top) continue;
            String text = String.valueOf(heading.getText() != null ? heading.getText() : heading.getContentDescription()).trim();
            if (frame.title.isEmpty()) frame.title = text;
            else if (frame.subtitle.isEmpty()) frame.subtitle = text;
        }
        if (platform.isGroupHeader(frame.title, frame.subtitle) || platform.isExcludedRow(frame.title)) {
            frame.problem = "这不是与主人的私聊，已停止前台回复";
            return frame;
        }
        int middle = listBounds.centerX();
        for (int i = 0; i < list.getChildCount(); i++) {
            AccessibilityNodeInfo row = list.getChild(i);
            if (row != null) bubble(row, middle, frame.bubbles);
        }
        return frame;
    }

    /** One row: incoming when its text sits left of the list's middle, outgoing when right. */
    private static void bubble(AccessibilityNodeInfo row, int middle, List<QqReplyTimeline.Bubble> out) {
        StringBuilder text = new StringBuilder();
        Rect span = null;
        ArrayDeque<AccessibilityNodeInfo> pending = new ArrayDeque<>(Arrays.asList(row));
        while (!pending.isEmpty()) {
            AccessibilityNodeInfo node = pending.remove();
            if (node.getText() != null && node.getText().toString().trim().length() > 0) {
                if (text.length() > 0) text.append('\n');
                text.append(node.getText().toString().trim());
                Rect bounds = new Rect();
                node.getBoundsInScreen(bounds);
                if (span == null) span = bounds; else span.union(bounds);
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child != null) pending.add(child);
            }
        }
        if (span == null) return;
        String value = text.toString();
        out.add(span.right <= middle ? new QqReplyTimeline.Bubble(true, value)
                : span.left >= middle ? new QqReplyTimeline.Bubble(false, value)
                : QqReplyTimeline.Bubble.unclassified(value));
    }
}
