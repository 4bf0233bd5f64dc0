package cn.garlerix.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relays a paired private chat to the bound service: per-channel consent tied to the binding it
 * was given under, and, while the listener is connected, the newest paired message out and the
 * service's replies back through ChannelNotifications.cloudReply.
 */
final class CloudInboxLink {
    private static final String[] CHANNELS = {"wechat", "qq"};
    private final Context context;
    private final Map<String, String> synced = new HashMap<>();
    private final AtomicReference<HttpURLConnection> request = new AtomicReference<>();
    private volatile boolean running;
    private Thread loop;

    CloudInboxLink(Context context) { this.context = context; }

    private static SharedPreferences app(Context c) {
        return c.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    private static SharedPreferences consents(Context c) {
        return c.getSharedPreferences("cloud-inbox", Context.MODE_PRIVATE);
    }

    /** Names the binding without keeping its token in another place. */
    private static String bindingId(DeviceBinding binding) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (binding.origin + "\n" + binding.token).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /** Bound to a service, with the private inbox enabled for it; null otherwise. */
    private static DeviceBinding binding(Context c) {
        DeviceBinding binding = new DeviceBinding(app(c).getAll());
        return binding.bound()
                && app(c).getBoolean("inboxDeviceEnabled", false) ? binding : null;
    }

    static boolean available(Context c) { return binding(c) != null; }

    static synchronized void allow(Context c, String channel, boolean allowed) {
        DeviceBinding binding = binding(c);
        if (!allowed || binding == null) {
            consents(c).edit().remove(channel).apply();
            return;
        }
        // A fresh id per consent, so automatic replies given under an earlier one stay off.
        consents(c).edit().putString(channel, bindingId(binding) + ":" + channel + ":"
                + UUID.randomUUID()).apply();
    }

    static synchronized void forget(Context c) { consents(c).edit().clear().apply(); }

    static boolean enabled(Context c, String channel) { return !consentScope(c, channel).isEmpty(); }

    /** The consent naming the current binding and channel while enabled, else "". */
    static synchronized String consentScope(Context c, String channel) {
        DeviceBinding binding = binding(c);
        String scope = consents(c).getString(channel, "");
        return binding != null && scope.startsWith(bindingId(binding) + ":" + channel + ":") ? scope : "";
    }

    void start() {
        if (loop != null) return;
        running = true;
        loop = new Thread(this::run, "garlerix-inbox");
        loop.start();
    }

    void close() {
        running = false;
        HttpURLConnection open = request.get();
        if (open != null) new Thread(open::disconnect).start();
        if (loop != null) loop.interrupt();
    }

    private void run() {
        while (running) {
            long pause = 1000;
            try {
                for (String channel : CHANNELS) if (running && enabled(context, channel)) sync(channel);
            } catch (IOException | JSONException | RuntimeException error) {
                pause = 3000;
            }
            try { Thread.sleep(pause); } catch (InterruptedException stopped) { return; }
        }
    }

    private void sync(String channel) throws IOException, JSONException {
        DeviceBinding binding = binding(context);
        if (binding == null) return;
        JSONObject state = ChannelNotifications.state(context, channel);
        JSONObject body = new JSONObject().put("channel", channel);
        String messageId = state.optString("messageId");
        // Each new message is sent once; the call still collects replies waiting for the channel.
        if (!messageId.isEmpty() && !messageId.equals(synced.get(channel))) {
            body.put("message", new JSONObject().put("id", messageId)
                    .put("sender", state.optString("sender")).put("text", state.optString("text"))
                    .put("automatic", state.optBoolean("autoForMessage")));
        }
        JSONObject answer = DeviceClient.call(binding, "/api/device/inbox", body, request);
        if (body.has("message")) synced.put(channel, messageId);
        JSONArray replies = answer == null ? new JSONArray() : answer.optJSONArray("replies");
        for (int i = 0; replies != null && i < replies.length() && running; i++) {
            JSONObject reply = replies.getJSONObject(i);
            if (!reply.optString("id").matches("[A-Za-z0-9_-]{1,80}")) continue;
            String result = ChannelNotifications.cloudReply(context, channel, reply.optString("messageId"),
                    reply.optString("text"), reply.optBoolean("automatic"));
            DeviceClient.call(binding, "/api/device/inbox/replies/" + reply.optString("id"),
                    new JSONObject().put("result", result), request);
        }
    }
}
