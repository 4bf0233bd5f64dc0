/*
 * Links one private chat in WeChat or QQ to this app by watching the system notifications those
 * two apps post, then lets the user read the newest message from that chat and reply through the
 * chat app's own reply action. Each channel keeps two kinds of state: in-memory pairing and
 * message state in a Slot, and persisted account, route, pause and auto-reply fields in its own
 * SharedPreferences file. Pairing runs in a fixed order: startPair opens a five-minute window, a
 * suitable notification becomes a Candidate, openCandidate launches that conversation, the left
 * and returned callbacks record the round trip, and confirmCandidate stores the conversation's
 * route fingerprint. After that, onNotificationPosted keeps the newest notification on that route
 * as the current Notice. reply and cloudReply re-verify that Notice against the live notification
 * before sending. The listener callbacks and the static entry points take the class monitor before
 * they touch the slots.
 */
package cn.garlerix.companion;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connected service instance is published in the static listener field, so the static entry
 * points, which are called with any Context, can query active notifications through it. They
 * refuse to work while that field is null.
 */
public final class ChannelNotifications extends NotificationListenerService {
    private static final String WECHAT = "com.tencent.mm";
    private static final String QQ = "com.tencent.mobileqq";
    /**
     * Package-visible success text that reply returns once the reply intent has been sent.
     */
    static final String SUBMITTED = "\u5df2\u4ea4\u7ed9\u539f\u5e94\u7528\u53d1\u9001";
    /**
     * Kept as a constant so onNotificationPosted can recognise this hint by equality and keep it
     * from being overwritten by the per-post progress hint.
     */
    private static final String QQ_BADGE_HINT = "QQ \u53d1\u6765\u4e86\u4e00\u6761\u89d2\u6807\u901a\u77e5\uff0c\u91cc\u9762\u6ca1\u6709\u53ef\u6838\u5bf9\u7684\u5355\u804a\u6807\u8bc6\u3002\u4f60\u53ef\u4ee5\u6253\u5f00 QQ \u67e5\u770b\u6765\u4fe1\u3002";
    /**
     * Pairing window in milliseconds of elapsedRealtime: 300000 ms, which is five minutes.
     */
    private static final long PAIR_WINDOW = 300_000L;
    private static ChannelNotifications listener;
    private static final Slot wechat = new Slot();
    private static final Slot qq = new Slot();
    /**
     * Candidate whose conversation was most recently launched by openCandidate. It is cleared on
     * return, on the 5-second timeout in expire, or when its slot resets.
     */
    private static Candidate launched;
    private CloudInboxLink cloud;
    /**
     * Wall-clock time of the last connect. Posts older than this are ignored even if the slot was
     * reset earlier.
     */
    private long connectedAt;

    /**
     * Maps the channel names used by callers to their slots. Any other name gives null, which
     * public entry points turn into an unknown-platform message.
     */
    private static Slot slot(String ch) {
        if ("wechat".equals(ch)) return wechat;
        if ("qq".equals(ch)) return qq;
        return null;
    }

    /**
     * Maps a package to its channel name. Unknown packages give "", which makes slot return null
     * further down.
     */
    private static String channel(String packageName) {
        if (WECHAT.equals(packageName)) return "wechat";
        if (QQ.equals(packageName)) return "qq";
        return "";
    }

    /**
     * One preference file per channel, holding the keys account, route, paused, automaticSince and
     * automaticBinding.
     */
    private static SharedPreferences prefs(Context c, String ch) {
        return c.getSharedPreferences("owner-channel-" + ch, Context.MODE_PRIVATE);
    }

    /**
     * The access check needs API 27. Below that, this reports no permission and every feature that
     * needs it stays off.
     */
    private static boolean granted(Context c) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                && c.getSystemService(NotificationManager.class)
                .isNotificationListenerAccessGranted(new ComponentName(c, ChannelNotifications.class));
    }

    /**
     * Requires a known channel, because s is dereferenced without a null check. paused is set to
     * true only when a route exists, so an unpaired channel stays unpaused. Auto-reply consent is
     * always dropped, so resuming later needs a fresh opt-in.
     */
    private static void pauseSlot(Context c, String ch) {
        Slot s = slot(ch);
        s.reset();
        SharedPreferences p = prefs(c, ch);
        boolean active = !p.getString("route", "").isEmpty();
        p.edit().putBoolean("paused", active)
            .remove("automaticSince").remove("automaticBinding").apply();
    }

    private static void expire(Slot s) {
        // While the window is still open, or when no window exists, only the launch timeout is
        // checked.
        if (s.deadline == 0 || SystemClock.elapsedRealtime() < s.deadline) {
            // A launched candidate whose activity never reported leaving within 5000 ms is treated
            // as a failed launch. Clearing launchTime makes canOpenCandidate true again, so the
            // user can retry.
            if (launched != null && launched == s.candidate && !launched.left
                    && SystemClock.elapsedRealtime() - launched.launchTime >= 5000) {
                launched.launchTime = 0;
                launched = null;
                s.hint = "\u539f\u4f1a\u8bdd\u6ca1\u6709\u6253\u5f00\uff0c\u8bf7\u5728\u524d\u53f0\u91cd\u65b0\u70b9\u51fb\u6838\u5bf9\u3002";
            }
            return;
        }
        // The message is built before reset, because reset clears both hint and pairingPosts. A
        // window with zero posts points at the chat app's notification settings. A window with
        // posts but no candidate appends the last progress hint. A window with a candidate offers
        // a fresh start.
        String hint = s.pairingPosts == 0
                ? "\u672c\u6b21\u6838\u5bf9\u5df2\u8fc7\u671f\u3002\u4e94\u5206\u949f\u5185\u5c0f\u767d\u672a\u6536\u5230"
                + (s == qq ? " QQ " : "\u5fae\u4fe1")
                + "\u7684\u7cfb\u7edf\u901a\u77e5\u3002\u8bf7\u68c0\u67e5\u8be5\u5e94\u7528\u7684\u540e\u53f0\u8fd0\u884c\u548c\u65b0\u6d88\u606f\u901a\u77e5\u8bbe\u7f6e\u3002"
                : (s.candidate == null ? "\u672c\u6b21\u6838\u5bf9\u5df2\u8fc7\u671f\u3002" + s.hint
                : "\u672c\u6b21\u6838\u5bf9\u5df2\u8fc7\u671f\uff0c\u53ef\u4ee5\u91cd\u65b0\u5f00\u59cb\u914d\u5bf9\u3002");
        s.reset();
        s.hint = hint;
    }

    /**
     * Builds the channel's JSON view. It also has side effects: it pauses the channel when
     * permission is gone, and it ends an expired pairing window. With detailed false it stops
     * after the channel, account, status and connection fields.
     */
    private static JSONObject snapshot(Context c, String ch, boolean detailed) {
        Slot s = slot(ch);
        JSONObject o = new JSONObject();
        if (s == null) return o;
        SharedPreferences p = prefs(c, ch);
        boolean permitted = granted(c);
        // Losing notification access while pairing, or while linked and active, pauses the channel
        // so the stored state matches what can actually be observed.
        if (!permitted && (s.deadline != 0 || !p.getString("route", "").isEmpty()
                && !p.getBoolean("paused", false))) pauseSlot(c, ch);
        expire(s);
        boolean linked = !p.getString("route", "").isEmpty();
        // "paused" is reported only for a linked and paused channel. Otherwise an open window wins
        // over a stored route. For example, re-pairing an already linked channel reports
        // "pairing".
        String status = !linked || !p.getBoolean("paused", false)
                ? (s.deadline != 0 ? "pairing" : (linked ? "paired" : "idle")) : "paused";
        try {
            o.put("channel", ch).put("account", p.getString("account", ""))
                    .put("status", status).put("permission", permitted)
                    .put("connected", permitted && listener != null);
            if (!detailed) return o;
            // The message is exposed only while paired and connected, so a paused or disconnected
            // channel never shows a stale Notice.
            Notice n = "paired".equals(status) && permitted && listener != null
                    ? s.current : null;
            // A message counts for auto-reply only if its timestamp is strictly after the moment
            // consent was given, so messages that were already waiting are not auto-answered.
            long allowance = automaticSince(c, ch);
            o.put("autoEnabled", allowance > 0)
                    .put("autoForMessage", allowance > 0 && n != null
                            && n.action != null && n.stamp > allowance);
            Candidate d = s.candidate;
            // The window deadline is in elapsedRealtime, so it is turned into wall-clock time as
            // now plus the time left, clamped at zero. With 120000 ms left it reports now +
            // 120000.
            o.put("pairCode", "")
                    .put("expiresAt", s.deadline == 0 ? 0 : System.currentTimeMillis()
                    + Math.max(0, s.deadline - SystemClock.elapsedRealtime()));
            o.put("candidateId", d == null ? "" : d.id)
                    .put("candidateSender", d == null ? "" : d.sender)
                    .put("canOpenCandidate", d != null && d.opener != null && d.launchTime == 0)
                    .put("canConfirmCandidate", d != null && d.returned);
            o.put("messageId", n == null ? "" : n.id)
                    .put("text", n == null ? "" : n.text)
                    .put("sender", n == null ? "" : n.sender)
                    .put("canReply", n != null && n.action != null)
                    .put("hint", n == null && "paired".equals(status)
                            ? "\u6b63\u5728\u7b49\u5019\u4e3b\u4eba\u79c1\u804a\u53d1\u6765\u7684\u65b0\u6d88\u606f\u3002" : s.hint);
            return o;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    public static synchronized JSONObject state(Context c, String ch) {
        return snapshot(c, ch, true);
    }

    /**
     * Returns the consent time only while the scope stored with it still equals the scope
     * CloudInboxLink.consentScope reports now. An empty or changed scope gives 0, which means
     * auto-reply is off.
     */
    private static long automaticSince(Context c, String ch) {
        SharedPreferences p = prefs(c, ch);
        String scope = CloudInboxLink.consentScope(c, ch);
        return scope.isEmpty() || !scope.equals(p.getString("automaticBinding", ""))
                ? 0L : p.getLong("automaticSince", 0L);
    }

    /**
     * Turning auto-reply off always succeeds. Turning it on is refused while QqChatReplies.service
     * reports active for QQ, without a consent scope, unpaired, paused, disconnected or without
     * permission. Otherwise it records the current scope and the current time.
     */
    static synchronized boolean setAutomatic(Context c, String ch, boolean enabled) {
        SharedPreferences p = prefs(c, ch);
        if (!enabled) {
            p.edit().remove("automaticSince").remove("automaticBinding").apply();
            return true;
        }
        QqChatReplies qqService = QqChatReplies.service;
        if ("qq".equals(ch) && qqService != null && qqService.active()) return false;
        String scope = CloudInboxLink.consentScope(c, ch);
        if (scope.isEmpty() || p.getString("route", "").isEmpty()
                || p.getBoolean("paused", false) || listener == null
                || !granted(c)) return false;
        p.edit().putString("automaticBinding", scope)
                .putLong("automaticSince", System.currentTimeMillis()).apply();
        return true;
    }

    public static synchronized JSONObject summary(Context c, String ch) {
        return snapshot(c, ch, false);
    }

    /**
     * Returns a user-facing status string in every case. An unknown channel, an API level below
     * 31, missing access, no connected listener, or a trimmed sender that is empty or over 100
     * characters all refuse before any state changes.
     */
    public static synchronized String startPair(Context c, String ch, String sender) {
        Slot s = slot(ch);
        if (s == null) return "\u672a\u77e5\u5e73\u53f0";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return "\u539f\u4f1a\u8bdd\u6838\u5bf9\u9700\u8981\u5b89\u5353 12 \u6216\u66f4\u65b0\u7248\u672c\u3002";
        if (!granted(c)) return "\u8bf7\u5148\u5141\u8bb8\u5c0f\u767d\u8bfb\u53d6\u901a\u77e5\uff0c\u518d\u5f00\u59cb\u914d\u5bf9\u3002";
        if (listener == null) return "\u901a\u77e5\u670d\u52a1\u6b63\u5728\u8fde\u63a5\uff0c\u8bf7\u7a0d\u540e\u518d\u70b9\u914d\u5bf9\u3002";
        if (sender == null || sender.trim().isEmpty() || sender.trim().length() > 100)
            return "\u8bf7\u586b\u5199\u4e13\u7528\u53f7\u540d\u79f0\uff0c\u6700\u591a 100 \u4e2a\u5b57\u7b26\u3002";
        // Starting a pairing clears the whole preference file, including any existing route and
        // auto-reply consent. The old link is dropped even if this pairing never completes.
        s.reset();
        prefs(c, ch).edit().clear().putString("account", sender.trim()).apply();
        s.deadline = SystemClock.elapsedRealtime() + PAIR_WINDOW;
        s.hint = "\u5c0f\u767d\u5c1a\u672a\u6536\u5230" + ("qq".equals(ch) ? " QQ " : "\u5fae\u4fe1")
                + "\u7684\u7cfb\u7edf\u901a\u77e5\u3002\u8bf7\u8ba9\u4e3b\u53f7\u53d1\u4e00\u6761\u65b0\u7684\u666e\u901a\u79c1\u804a\u3002";
        return "\u6b63\u5728\u7b49\u5019\u4e3b\u4eba\u53d1\u6765\u7684\u666e\u901a\u79c1\u804a\uff0c\u4e94\u5206\u949f\u5185\u6709\u6548";
    }

    /**
     * Returns the unknown-platform message for other channels. Otherwise it pauses through
     * pauseSlot and reports success even for an unpaired channel, where paused stays false.
     */
    public static synchronized String pause(Context c, String ch) {
        if (slot(ch) == null) return "\u672a\u77e5\u5e73\u53f0";
        pauseSlot(c, ch);
        return "\u5df2\u6682\u505c\u63a5\u6536\uff0c\u5e76\u6e05\u9664\u5f53\u524d\u6d88\u606f";
    }

    /**
     * Resuming needs a stored route and a connected, permitted listener. An already active channel
     * is reported as receiving without any change.
     */
    public static synchronized String resume(Context c, String ch) {
        Slot s = slot(ch);
        if (s == null) return "\u672a\u77e5\u5e73\u53f0";
        SharedPreferences p = prefs(c, ch);
        if (p.getString("route", "").isEmpty()) return "\u8bf7\u5148\u914d\u5bf9";
        if (!granted(c) || listener == null) return "\u8bf7\u5148\u8fde\u63a5\u901a\u77e5\u670d\u52a1";
        if (!p.getBoolean("paused", false)) return "\u5df2\u5728\u63a5\u6536\u65b0\u6d88\u606f";
        // The reset moves since to now, so messages posted while paused are never shown after
        // resuming.
        s.reset();
        p.edit().putBoolean("paused", false).apply();
        return "\u5df2\u6062\u590d\u63a5\u6536\u65b0\u6d88\u606f";
    }

    /**
     * Clears both the in-memory slot and every persisted key for the channel, including the route
     * and consent.
     */
    public static synchronized String unlink(Context c, String ch) {
        Slot s = slot(ch);
        if (s == null) return "\u672a\u77e5\u5e73\u53f0";
        s.reset();
        prefs(c, ch).edit().clear().apply();
        return "\u5df2\u89e3\u9664\u914d\u5bf9\u5e76\u6e05\u9664\u672c\u673a\u4e13\u7528\u53f7\u8bb0\u5f55";
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Resetting both slots discards any pairing or message that was in progress under an
        // earlier connection.
        synchronized (ChannelNotifications.class) {
            listener = this;
            connectedAt = System.currentTimeMillis();
            wechat.reset();
            qq.reset();
        }
        // The cloud link is replaced on every connect, so only one instance is open per service
        // object.
        if (cloud != null) cloud.close();
        cloud = new CloudInboxLink(this);
        cloud.start();
    }

    /**
     * Safe to reach twice, from onListenerDisconnected and then onDestroy. The second call finds
     * cloud null and listener no longer this, and does nothing.
     */
    private void disconnect() {
        if (cloud != null) {
            cloud.close();
            cloud = null;
        }
        synchronized (ChannelNotifications.class) {
            // A newer instance may already have replaced this one. In that case its state must not
            // be touched.
            if (listener != this) return;
            listener = null;
            // Revoked access pauses the paired channels and drops consent. A plain disconnect only
            // clears in-memory state and keeps the link active.
            boolean revoked = !granted(this);
            for (String ch : new String[]{"wechat", "qq"}) if (revoked) pauseSlot(this, ch);
            else slot(ch).reset();
        }
    }

    @Override
    public void onListenerDisconnected() {
        disconnect();
        super.onListenerDisconnected();
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    /**
     * A pairing candidate: the first qualifying notification seen during the window, with its
     * content intent used to open the conversation. left and returned record the round trip to the
     * chat app, and id is what callers pass back to select it.
     */
    private static final class Candidate {
        final String id = UUID.randomUUID().toString();
        String key, route, sender; long posted, stamp, launchTime; PendingIntent opener;
        boolean left, returned;
        /**
         * Holds only if the live notification is the same post: same key, post time, route,
         * message timestamp and content intent. A null envelope never matches.
         */
        boolean matches(StatusBarNotification s, Envelope e) {
            return e != null && key.equals(s.getKey()) && route.equals(e.route)
                    && posted == s.getPostTime() && stamp == e.message.getTimestamp()
                    && opener != null && opener.equals(s.getNotification().contentIntent);
        }
    }

    /**
     * The current message of a paired chat. action, input and resultKey are all set together or
     * all null; null means reply in the chat app instead.
     */
    private static final class Notice {
        final String id = UUID.randomUUID().toString();
        String key, route, sender, text, resultKey;
        long posted, stamp;
        PendingIntent action;
        RemoteInput input;
        /**
         * sender and id are left out, so a re-post with the same content and reply target counts
         * as the same Notice and keeps its id.
         */
        boolean same(Notice x) {
            return x != null && key.equals(x.key) && posted == x.posted
                    && route.equals(x.route) && stamp == x.stamp && text.equals(x.text)
                    && Objects.equals(action, x.action) && Objects.equals(resultKey, x.resultKey);
        }
    }

    /**
     * Result of parsing a one-to-one MessagingStyle notification: the route fingerprint, a cleaned
     * display name, and the newest message.
     */
    private static final class Envelope { String route, sender; Notification.MessagingStyle.Message message; }

    /**
     * Per-channel in-memory state. deadline is 0 when no pairing window is open, since is the
     * earliest wall-clock post time accepted, and lastStamp is the newest message timestamp
     * already delivered.
     */
    private static final class Slot {
        String hint = ""; long deadline, since, lastStamp;
        int pairingPosts;
        Candidate candidate; Notice current;
        void reset() {
            // Drops the global launch reference only when it belongs to this slot's candidate, so
            // another channel's pending launch survives.
            if (launched == candidate) launched = null;
            candidate = null; hint = ""; deadline = 0;
            // Moving since to now means any post made before the reset is ignored afterwards.
            since = System.currentTimeMillis(); lastStamp = 0; current = null;
            pairingPosts = 0;
        }
    }

    /**
     * Returns a stable "key:" or "uri:" identifier, or "" when neither is usable. Null persons and
     * bots give "".
     */
    private static String identity(Person p) {
        if (p == null || p.isBot()) return "";
        String key = p.getKey(), uri = p.getUri();
        String name = p.getName() == null ? "" : p.getName().toString();
        // A key is rejected when it is blank, longer than 1024, equal to the display name, or a
        // whole-string case-insensitive match for one of a few generic self words, because such
        // keys do not single out one account.
        if (key != null && !key.trim().isEmpty() && key.length() <= 1024 && !key.equals(name)
                && !key.matches("(?i)me|self|user|local|owner|\u6211|\u81ea\u5df1")) return "key:" + key;
        // A URI starting with "name:" is rejected, as are blank URIs and those over 2048
        // characters.
        if (uri != null && !uri.trim().isEmpty() && uri.length() <= 2048
                && !uri.startsWith("name:")) return "uri:" + uri;
        return "";
    }

    /**
     * Hashes the values with SHA-256 and returns the 32-byte digest as Base64 without line breaks,
     * which is 44 characters.
     */
    private static String fingerprint(String... values) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String v : values) {
                byte[] b = v.getBytes(StandardCharsets.UTF_8);
                // Each value is prefixed with its UTF-8 length as four big-endian bytes, so
                // ("ab","c") and ("a","bc") hash differently. For "ab" the input is 00 00 00 02 61
                // 62.
                for (int i = 24; i >= 0; i -= 8) digest.update((byte) (b.length >>> i));
                digest.update(b);
            }
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /**
     * Accepts only notifications on API 29 or later, for this user, from WeChat or QQ, and posted
     * by that package itself, as checked through getOpPkg.
     */
    private static Envelope envelope(Context c, StatusBarNotification s) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !Process.myUserHandle().equals(s.getUser())
                || channel(s.getPackageName()).isEmpty() || !s.getPackageName().equals(s.getOpPkg())) return null;
        Notification n = s.getNotification(); String shortcut = n.getShortcutId();
        // Group summaries, notifications without a usable shortcut id, and any template other than
        // MessagingStyle are rejected before the builder is recovered.
        if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0 || shortcut == null || shortcut.trim().isEmpty()
                || shortcut.length() > 1024
                || !Notification.MessagingStyle.class.getName().equals(n.extras.getString(Notification.EXTRA_TEMPLATE)))
            return null;
        Notification.Style raw = Notification.Builder.recoverBuilder(c, n).getStyle();
        if (!(raw instanceof Notification.MessagingStyle)) return null;
        Notification.MessagingStyle style = (Notification.MessagingStyle) raw;
        // Group chats are excluded, and so is any conversation title, leaving only one-to-one
        // chats.
        if (style.isGroupConversation() || style.getConversationTitle() != null) return null;
        String owner = identity(style.getUser());
        List<Notification.MessagingStyle.Message> messages = style.getMessages();
        if (owner.isEmpty() || messages.isEmpty()) return null;
        Notification.MessagingStyle.Message message = messages.get(messages.size() - 1);
        Person person = message.getSenderPerson();
        String sender = identity(person);
        if (sender.isEmpty() || owner.equals(sender) || message.getTimestamp() <= 0) return null;
        // Every message must be no newer than the last one, and every message with a sender must
        // come from the owner or the one peer. A third author rejects the whole notification.
        for (Notification.MessagingStyle.Message m : messages) {
            if (m.getTimestamp() > message.getTimestamp()) return null;
            // Messages with no sender person are skipped, since MessagingStyle uses null for the
            // user's own messages.
            if (m.getSenderPerson() == null) continue;
            String author = identity(m.getSenderPerson());
            if (!owner.equals(author) && !sender.equals(author)) return null;
        }
        Envelope e = new Envelope();
        e.message = message;
        // Control and format characters are stripped, then the name is cut to 64 characters for
        // display.
        String who = person.getName() == null ? ""
                : person.getName().toString().replaceAll("[\\p{Cc}\\p{Cf}]", "");
        e.sender = who.substring(0, Math.min(64, who.length()));
        // The route ties together app, uid, owner identity, conversation shortcut and peer
        // identity. A different account, chat or peer gives a different route.
        e.route = fingerprint(s.getPackageName(), Integer.toString(s.getUid()), owner, shortcut, sender);
        return e;
    }

    /**
     * Returns null for empty text, text over 6000 characters, or a message with a data URI.
     * Otherwise it returns a Notice whose reply fields are set only if exactly one reply action
     * qualifies.
     */
    private static Notice notice(StatusBarNotification s, Envelope e) {
        CharSequence text = e.message.getText();
        if (text == null || text.length() == 0 || text.length() > 6000
                || e.message.getDataUri() != null) return null;
        Notice n = new Notice();
        n.key = s.getKey(); n.posted = s.getPostTime(); n.stamp = e.message.getTimestamp();
        n.route = e.route; n.sender = e.sender; n.text = text.toString(); Notification.Action[] actions = s.getNotification().actions;
        if (actions == null) return n;
        for (Notification.Action a : actions) {
            if (a == null || a.getSemanticAction() != Notification.Action.SEMANTIC_ACTION_REPLY) continue;
            RemoteInput[] inputs = a.getRemoteInputs();
            PendingIntent intent = a.actionIntent;
            // A reply action qualifies only with one free-form input that has a result key, a
            // creator that is the same package, uid and user, and, on API 31 or later, a mutable
            // intent that is not an activity and does not require authentication.
            if (intent == null || inputs == null || inputs.length != 1
                    || !inputs[0].getAllowFreeFormInput() || inputs[0].getResultKey() == null
                    || inputs[0].getResultKey().isEmpty()
                    || !s.getPackageName().equals(intent.getCreatorPackage())
                    || s.getUid() != intent.getCreatorUid()
                    || !Process.myUserHandle().equals(intent.getCreatorUserHandle())
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (intent.isImmutable()
                    || intent.isActivity() || a.isAuthenticationRequired())) continue;
            // A second qualifying reply action makes the target ambiguous, so reply is disabled
            // and the Notice is returned as read-only.
            if (n.action != null) {
                n.action = null; n.input = null; n.resultKey = null;
                return n;
            }
            n.action = intent; n.input = inputs[0];
            n.resultKey = n.input.getResultKey();
        }
        return n;
    }

    /**
     * True if any action on the notification carries a PendingIntent equal to expected. Used to
     * detect reply intents shared between notifications.
     */
    private static boolean hasAction(StatusBarNotification s, PendingIntent expected) {
        if (expected == null || s.getNotification().actions == null) return false;
        for (Notification.Action a : s.getNotification().actions)
            if (a != null && expected.equals(a.actionIntent)) return true;
        return false;
    }

    /**
     * Returns the content intent only on API 31 or later, and only if it starts an activity and
     * was created by the same package, uid and user. Otherwise it returns null, which makes the
     * candidate impossible to open.
     */
    private static PendingIntent opener(StatusBarNotification s) {
        PendingIntent intent = s.getNotification().contentIntent;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || intent == null || !intent.isActivity()
                || !s.getPackageName().equals(intent.getCreatorPackage())
                || s.getUid() != intent.getCreatorUid()
                || !Process.myUserHandle().equals(intent.getCreatorUserHandle()) ? null : intent;
    }

    /**
     * Only the first candidate in a window is kept. A later post under the same key that no longer
     * matches cancels the pairing instead of replacing the candidate.
     */
    private static void candidate(Slot s, StatusBarNotification sbn, Envelope e) {
        Candidate d = s.candidate;
        if (d != null) {
            if (d.key.equals(sbn.getKey()) && !d.matches(sbn, e)) {
                s.reset();
                s.hint = "\u5019\u9009\u4f1a\u8bdd\u5df2\u66f4\u65b0\u6216\u5165\u53e3\u4e0d\u552f\u4e00\uff0c\u8bf7\u91cd\u65b0\u5f00\u59cb\u6838\u5bf9\u3002";
            }
            return;
        }
        // Media or empty messages cannot become candidates. The window stays open for a later text
        // message.
        if (e.message.getText() == null || e.message.getText().length() == 0
                || e.message.getDataUri() != null) return;
        d = new Candidate(); d.key = sbn.getKey(); d.posted = sbn.getPostTime();
        d.route = e.route; d.stamp = e.message.getTimestamp(); d.sender = e.sender;
        d.opener = opener(sbn); s.candidate = d;
        s.hint = d.opener == null ? "\u539f\u5e94\u7528\u6ca1\u6709\u63d0\u4f9b\u53ef\u6838\u5bf9\u7684\u4f1a\u8bdd\u5165\u53e3\uff0c\u8bf7\u91cd\u65b0\u914d\u5bf9\u3002"
                : "\u8bf7\u6253\u5f00\u539f\u4f1a\u8bdd\u6838\u5bf9\u4e3b\u53f7\u8eab\u4efd\uff0c\u518d\u56de\u5c0f\u767d\u786e\u8ba4\u3002";
    }

    /**
     * Returns the candidate only if the listener is connected, permission is held, the window has
     * not expired, and the id matches the current candidate.
     */
    private static Candidate selected(Context c, String channel, String id) {
        Slot s = slot(channel);
        if (s == null || listener == null || !granted(c)) return null;
        expire(s);
        return s.candidate != null && s.candidate.id.equals(id) ? s.candidate : null;
    }

    /**
     * Opens the candidate's conversation from a focused, live Activity on an unlocked device,
     * after confirming the notification still exists unchanged and its content intent is unique.
     */
    public static synchronized String openCandidate(Context c, String ch, String id) {
        Candidate d = selected(c, ch, id);
        if (d == null || d.returned || d.opener == null)
            return "\u5019\u9009\u5df2\u5931\u6548\u6216\u65e0\u6cd5\u6253\u5f00\u539f\u4f1a\u8bdd";
        if (d.launchTime != 0) return "\u539f\u4f1a\u8bdd\u5df2\u6253\u5f00\uff0c\u8bf7\u6838\u5bf9\u540e\u8fd4\u56de\u5c0f\u767d";
        if (!(c instanceof Activity)) return "\u8bf7\u5728\u5c0f\u767d\u6536\u4ef6\u7bb1\u4e2d\u70b9\u51fb\u6838\u5bf9";
        Activity activity = (Activity) c;
        if (!activity.hasWindowFocus() || activity.isFinishing()
                || activity.isDestroyed()) return "\u8bf7\u8fd4\u56de\u5c0f\u767d\u6536\u4ef6\u7bb1\u518d\u70b9\u51fb\u6838\u5bf9";
        if (c.getSystemService(KeyguardManager.class).isDeviceLocked())
            return "\u8bf7\u89e3\u9501\u624b\u673a\u518d\u6838\u5bf9\u539f\u4f1a\u8bdd";
        try {
            // The internal IllegalStateException throws route every failed check to the catch
            // below, which abandons the pairing.
            StatusBarNotification[] exact = listener.getActiveNotifications(new String[]{d.key});
            if (exact == null || exact.length != 1 || !ch.equals(channel(exact[0].getPackageName()))
                    || !d.matches(exact[0], envelope(c, exact[0]))
                    || !d.opener.equals(opener(exact[0]))) throw new IllegalStateException();
            // Another notification from the same app and user with an equal content intent would
            // make the opened conversation ambiguous.
            StatusBarNotification[] active = listener.getActiveNotifications();
            if (active == null) throw new IllegalStateException();
            for (StatusBarNotification other : active)
                if (other != null && !d.key.equals(other.getKey())
                        && exact[0].getPackageName().equals(other.getPackageName())
                        && Process.myUserHandle().equals(other.getUser())
                        && d.opener.equals(other.getNotification().contentIntent))
                    throw new IllegalStateException();
            // Focus is checked again because the notification queries above run between the first
            // check and the launch.
            if (!activity.hasWindowFocus() || activity.isFinishing()
                    || activity.isDestroyed()) return "\u8bf7\u8fd4\u56de\u5c0f\u767d\u6536\u4ef6\u7bb1\u518d\u70b9\u51fb\u6838\u5bf9";
            // launched and launchTime are set before sending so that candidateActivityLeft, if it
            // runs as the chat app comes forward, finds this candidate within its 5-second window.
            d.left = false; d.launchTime = SystemClock.elapsedRealtime(); launched = d; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setPendingIntentBackgroundActivityStartMode(Build.VERSION.SDK_INT >= 36
                        ? 4 /* MODE_BACKGROUND_ACTIVITY_START_ALLOW_IF_VISIBLE (API 36; the build compiles against 35) */
                        : ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                // The options bundle lets the PendingIntent start its activity with this app's
                // permission to start activities from the background.
                d.opener.send(activity, 0, null, null, null, null, options.toBundle());
            } else d.opener.send();
            return "\u8bf7\u5728\u539f\u5e94\u7528\u6838\u5bf9\u4e3b\u53f7\u540e\u8fd4\u56de\u5c0f\u767d";
        } catch (PendingIntent.CanceledException | RuntimeException error) {
            // Any failure, including a cancelled intent, ends the pairing with a re-pair hint,
            // which is also returned.
            slot(ch).reset();
            slot(ch).hint = "\u539f\u4f1a\u8bdd\u5165\u53e3\u5df2\u5931\u6548\u6216\u4e0d\u552f\u4e00\uff0c\u8bf7\u91cd\u65b0\u914d\u5bf9\u3002";
            return slot(ch).hint;
        }
    }

    /**
     * Counts as leaving only within 5000 ms of the launch. A later pause does not mark the
     * candidate as left.
     */
    public static synchronized void candidateActivityLeft() {
        if (launched != null && SystemClock.elapsedRealtime() - launched.launchTime < 5000)
            launched.left = true;
    }

    /**
     * Marks the candidate confirmable only after it has left. Returning without leaving changes
     * nothing, and expire later times out the launch.
     */
    public static synchronized void candidateActivityReturned() {
        if (launched != null && launched.left) {
            launched.returned = true;
            launched = null;
        }
    }

    /**
     * Needs a candidate that completed the left-and-returned round trip and an unlocked device. It
     * then stores the route and makes the channel active.
     */
    public static synchronized String confirmCandidate(Context c, String ch, String id) {
        Candidate d = selected(c, ch, id);
        if (d == null || !d.returned || c.getSystemService(KeyguardManager.class).isDeviceLocked())
            return "\u8bf7\u5148\u6253\u5f00\u539f\u4f1a\u8bdd\u6838\u5bf9\uff0c\u518d\u8fd4\u56de\u786e\u8ba4";
        Slot s = slot(ch);
        prefs(c, ch).edit().putString("route", d.route).putBoolean("paused", false).apply();
        // lastStamp is set to the candidate's timestamp, so the pairing message itself, and
        // anything older, is never offered as a reply target.
        s.reset(); s.lastStamp = d.stamp;
        return "\u5df2\u7ed1\u5b9a\u6838\u5b9e\u8fc7\u7684\u4e3b\u53f7\u79c1\u804a";
    }

    @Override
    public void onNotificationPosted(StatusBarNotification s) {
        synchronized (ChannelNotifications.class) {
            // Posts for other users, from stale instances, or from packages other than the two
            // chat apps are ignored.
            if (listener != this || s == null || !Process.myUserHandle().equals(s.getUser())) return;
            String ch = channel(s.getPackageName()); Slot slot = slot(ch); if (slot == null) return;
            expire(slot);
            SharedPreferences p = prefs(this, ch);
            String route = p.getString("route", "");
            if (p.getBoolean("paused", false) || (route.isEmpty() && slot.deadline == 0)) return;
            // The old Notice is set aside when its notification is re-posted. It is restored below
            // only if the new post is the same message.
            Notice old = slot.current; if (old != null && old.key.equals(s.getKey())) slot.current = null;
            try {
            Candidate d = slot.candidate;
            // If another notification shares the candidate's content intent, the conversation
            // entry is ambiguous and the pairing is abandoned.
            if (d != null && !d.key.equals(s.getKey()) && d.opener != null && d.opener.equals(s.getNotification().contentIntent)) {
                slot.reset(); slot.hint = "\u539f\u5e94\u7528\u7684\u591a\u4e2a\u901a\u77e5\u5171\u7528\u5165\u53e3\uff0c\u8bf7\u91cd\u65b0\u6838\u5bf9\u3002"; return;
            }
            // The current message's reply intent appearing on another notification makes it
            // ambiguous, so direct reply is turned off for that message.
            if (old != null && !old.key.equals(s.getKey()) && hasAction(s, old.action)) {
                old.action = null; old.input = null; old.resultKey = null;
                slot.hint = "\u8bf7\u5230\u539f\u5e94\u7528\u4e2d\u56de\u590d\u8fd9\u6761\u6d88\u606f\u3002";
            }
            // Posts made before the slot's last reset or before this connection are ignored, so
            // notifications already on screen never count.
            long since = Math.max(slot.since, connectedAt);
            if (s.getPostTime() < since) return;
            // Every accepted post during a window is counted, readable or not. The progress hint
            // reports the count unless the QQ badge hint is already showing.
            if (slot.deadline != 0) {
                slot.pairingPosts++;
                if (slot.candidate == null && !QQ_BADGE_HINT.equals(slot.hint)) {
                    slot.hint = "\u5c0f\u767d\u5df2\u6536\u5230 " + slot.pairingPosts + " \u6b21\u901a\u77e5\u66f4\u65b0\uff0c\u5c1a\u672a\u8bc6\u522b\u51fa\u53ef\u6838\u5bf9\u7684\u666e\u901a\u79c1\u804a\u3002";
                }
            }
            Envelope e = envelope(this, s);
            // An unreadable post with the candidate's key means the candidate changed, so the
            // pairing ends. During a window without a candidate, a QQ badge-channel post without a
            // shortcut id instead gets the badge hint.
            if (e == null) {
                if (slot.candidate != null && slot.candidate.key.equals(s.getKey())) {
                    slot.reset(); slot.hint = "\u539f\u901a\u77e5\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u914d\u5bf9\u3002";
                } else if (slot.deadline != 0 && slot.candidate == null) {
                    Notification notification = s.getNotification();
                    if ("qq".equals(ch) && "CHANNEL_ID_SHOW_BADGE".equals(notification.getChannelId())
                            && notification.getShortcutId() == null) {
                        slot.hint = QQ_BADGE_HINT;
                    }
                }
                return;
            }
            long stamp = e.message.getTimestamp();
            // Message timestamps must fall between since and now. Future timestamps are rejected.
            if (stamp < since || stamp > System.currentTimeMillis()) return;
            // During a window, readable posts only feed the candidate and are never delivered as
            // messages.
            if (slot.deadline != 0) { candidate(slot, s, e); return; }
            if (!route.equals(e.route)) return;
            Notice n = notice(s, e); if (n == null) return;
            // Equal or older timestamps never replace the current message. A re-post of the same
            // Notice keeps its id, so a reply already prepared with that id still applies.
            if (stamp <= slot.lastStamp) { if (old != null && old.same(n)) slot.current = old; return; }
            slot.current = n; slot.lastStamp = stamp;
            slot.hint = n.action == null ? "\u8bf7\u5230\u539f\u5e94\u7528\u4e2d\u56de\u590d\u8fd9\u6761\u6d88\u606f\u3002" : "\u53ef\u4ee5\u7f16\u8f91\u56de\u590d\uff0c\u786e\u8ba4\u540e\u53d1\u9001\u3002";
            } catch (RuntimeException ignored) {
                /* Notifications that cannot be read are ignored. */
            }
        }
    }

    /**
     * Removing the current message's notification clears it. Removing the candidate resets the
     * pairing unless it was already launched, in which case only the opener is dropped so the
     * round trip can still be confirmed.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification s) {
        synchronized (ChannelNotifications.class) {
            if (listener == this && s != null && Process.myUserHandle().equals(s.getUser())) {
                Slot slot = slot(channel(s.getPackageName())); if (slot == null) return;
                if (slot.current != null && slot.current.key.equals(s.getKey())) slot.current = null;
                if (slot.candidate != null && slot.candidate.key.equals(s.getKey())) {
                    if (slot.candidate.launchTime != 0) slot.candidate.opener = null;
                    else { slot.reset(); slot.hint = "\u5019\u9009\u901a\u77e5\u5df2\u64a4\u56de\uff0c\u8bf7\u91cd\u65b0\u914d\u5bf9\u3002"; }
                }
            }
        }
    }

    /**
     * For automatic replies, the slot's current message must be newer than the consent time. reply
     * then checks that id refers to that message.
     */
    static synchronized String cloudReply(Context c, String ch, String id,
            String text, boolean automatic) {
        if (automatic) {
            Slot s = slot(ch);
            long allowance = automaticSince(c, ch);
            if (s == null || s.current == null || allowance == 0
                    || s.current.stamp <= allowance) return "\u8fd9\u6761\u6d88\u606f\u672a\u5f00\u542f\u81ea\u52a8\u56de\u590d";
        }
        return reply(c, ch, id, text);
    }

    /**
     * Returns SUBMITTED only after the live notification still matches the current Notice, its
     * route equals the stored route, and its reply intent is unique. Every other outcome returns a
     * message string.
     */
    public static synchronized String reply(Context c, String ch, String id, String text) {
        Slot s = slot(ch);
        // The length limit counts untrimmed characters. Text that is all whitespace is rejected.
        if (text == null || text.trim().isEmpty() || text.length() > 600)
            return "\u56de\u590d\u9700\u4e3a 1 \u81f3 600 \u4e2a\u5b57\u7b26";
        if (s == null || listener == null || !granted(c) || prefs(c, ch).getBoolean("paused", false))
            return "\u901a\u77e5\u670d\u52a1\u5df2\u6682\u505c\u6216\u672a\u8fde\u63a5";
        if (c.getSystemService(KeyguardManager.class).isDeviceLocked())
            return "\u8bf7\u5148\u89e3\u9501\u624b\u673a\u5e76\u786e\u8ba4\u56de\u590d";
        Notice old = s.current; if (old == null || !old.id.equals(id) || old.action == null)
            return "\u6b64\u6d88\u606f\u5df2\u66f4\u65b0\u6216\u65e0\u6cd5\u76f4\u63a5\u56de\u590d";
        // The Notice is cleared before verification, so each message can be submitted at most
        // once, and a failed check also removes it.
        s.current = null;
        try {
            StatusBarNotification[] exact = listener.getActiveNotifications(new String[]{old.key});
            if (exact == null || exact.length != 1 || !ch.equals(channel(exact[0].getPackageName())))
                return "\u539f\u901a\u77e5\u5df2\u66f4\u6539\uff0c\u8bf7\u56de\u539f\u5e94\u7528\u67e5\u770b";
            Envelope e = envelope(c, exact[0]);
            if (e == null || !old.route.equals(e.route) || !e.route.equals(prefs(c, ch).getString("route", "")))
                return "\u539f\u79c1\u804a\u5df2\u66f4\u6539\uff0c\u8bf7\u91cd\u65b0\u786e\u8ba4";
            // The notification is parsed again and compared with same, so changed text, timestamp,
            // post time or reply intent blocks the send.
            Notice current = notice(exact[0], e); if (!old.same(current)) return "\u539f\u901a\u77e5\u5df2\u66f4\u65b0\uff0c\u8bf7\u91cd\u65b0\u786e\u8ba4";
            StatusBarNotification[] active = listener.getActiveNotifications();
            if (active == null) return "\u65e0\u6cd5\u590d\u6838\u539f\u901a\u77e5\uff0c\u8bf7\u5230\u539f\u5e94\u7528\u67e5\u770b";
            for (StatusBarNotification other : active)
                if (other != null && !current.key.equals(other.getKey())
                        && exact[0].getPackageName().equals(other.getPackageName())
                        && Process.myUserHandle().equals(other.getUser())
                        && hasAction(other, current.action))
                    return "\u591a\u4e2a\u901a\u77e5\u5171\u7528\u56de\u590d\u5165\u53e3\uff0c\u8bf7\u5728\u539f\u5e94\u7528\u4e2d\u786e\u8ba4";
            // The text goes under the action's own result key, marked as free-form input, which is
            // how the chat app's RemoteInput receiver reads it.
            Bundle data = new Bundle(); data.putCharSequence(current.resultKey, text);
            Intent intent = new Intent(); RemoteInput.addResultsToIntent(new RemoteInput[]{current.input}, intent, data);
            RemoteInput.setResultsSource(intent, RemoteInput.SOURCE_FREE_FORM_INPUT);
            current.action.send(c, 0, intent); return SUBMITTED;
        } catch (PendingIntent.CanceledException | RuntimeException error) {
            return "\u539f\u901a\u77e5\u5df2\u5931\u6548\uff0c\u8bf7\u5728\u539f\u5e94\u7528\u786e\u8ba4";
        }
    }
}
