package cn.garlerix.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote reading for the bound service: asks the bound origin for the next command and runs it
 * on the main thread through the Companion's own read and move. Errors wait and retry; they never
 * reach the panel.
 */
final class DeviceClient {
    private static final long IDLE = 500, RETRY = 3000;
    private final Companion companion;
    private final SharedPreferences prefs;
    private volatile boolean running;
    private final AtomicReference<HttpURLConnection> request = new AtomicReference<>();
    private Thread loop;

    DeviceClient(Companion companion) {
        this.companion = companion;
        prefs = companion.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    void start() {
        if (loop != null) return;
        running = true;
        loop = new Thread(this::run, "garlerix-device");
        loop.start();
    }

    void shutdown() {
        running = false;
        HttpURLConnection open = request.get();
        if (open != null) new Thread(open::disconnect).start();
        if (loop != null) loop.interrupt();
    }

    /** The binding while it is enabled, else null. */
    private DeviceBinding enabled() {
        DeviceBinding binding = new DeviceBinding(prefs.getAll());
        return binding.bound() && prefs.getBoolean("deviceEnabled", false)
                ? binding : null;
    }

    private void run() {
        while (running) {
            long pause = IDLE;
            try {
                DeviceBinding binding = enabled();
                JSONObject command = binding == null ? null : call(binding, "/api/device/command", null, request);
                if (command != null) {
                    String id = command.optString("id");
                    if (id.matches("[A-Za-z0-9_-]{1,80}")) {
                        JSONObject answer = perform(binding, command.optString("action"));
                        if (running) call(binding, "/api/device/command/" + id, answer, request);
                        pause = 0;
                    }
                }
            } catch (IOException | JSONException | RuntimeException error) {
                pause = RETRY;
            }
            try { Thread.sleep(pause); } catch (InterruptedException stopped) { return; }
        }
    }

    /** Runs one command on the main thread and waits for its (result, detail). */
    private JSONObject perform(DeviceBinding binding, String action) throws JSONException {
        CompletableFuture<String[]> done = new CompletableFuture<>();
        companion.main.post(() -> {
            // A command that arrives after remote execution was turned off, or for another
            // binding, is not run.
            if (!binding.sameCredential(enabled())) done.complete(new String[]{"未执行", "远程执行已停止"});
            else if ("next".equals(action) || "previous".equals(action))
                companion.move("next".equals(action), (result, why) -> done.complete(new String[]{result, why}));
            else if ("read".equals(action)) done.complete(read());
            else done.complete(new String[]{"未执行", "不支持的动作"});
        });
        String[] outcome;
        try { outcome = done.get(15, TimeUnit.SECONDS); }
        catch (Exception timeout) { outcome = new String[]{"未能确认", "动作没有按时完成"}; }
        return new JSONObject().put("result", outcome[0]).put("detail", outcome[1]);
    }

    private String[] read() {
        AccessibilityNodeInfo root = companion.target();
        if (root == null) return new String[]{"未能确认", "目标应用没有处于前台"};
        String text;
        try { text = companion.visible(root); } finally { root.recycle(); }
        return text.isEmpty() ? new String[]{"未能确认", "页面没有提供可读文字"} : new String[]{"已读取", text};
    }

    /**
     * A device call to the bound origin with its Bearer token: GET when body is null, else POST
     * of the JSON body. Null for 204. inFlight holds the open request so that it can be ended.
     */
    static JSONObject call(DeviceBinding binding, String path, JSONObject body,
                           AtomicReference<HttpURLConnection> inFlight) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(binding.origin + path).openConnection();
        inFlight.set(connection);
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Authorization", "Bearer " + binding.token);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code == 204) return null;
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = input.read(chunk)) != -1; ) {
                    buffer.write(chunk, 0, n);
                    if (buffer.size() > 65536) throw new IOException("reply too large");
                }
                return new JSONObject(buffer.toString("UTF-8"));
            }
        } finally {
            inFlight.compareAndSet(connection, null);
            connection.disconnect();
        }
    }
}
