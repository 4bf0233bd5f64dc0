package cn.garlerix.companion;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Plays one call turn at a time; every callback checks its id against current, so late events from
 * an earlier turn are dropped.
 */
final class CallAudio {
    final Home home;
    private final MandarinInput mandarin;
    /**
     * Empty means no turn is active; ids that begin() accepts are 1 to 12 digits and so never
     * empty.
     */
    String current = "";
    String pendingMic = "";
    SpeechRecognizer recognizer;
    volatile HttpsURLConnection request;
    private boolean preferBundled;

    CallAudio(Home home) {
        this.home = home;
        mandarin = new MandarinInput(home);
    }

    void close() {
        cancel(current);
        mandarin.close();
    }

    void stage(String id, String stage) {
        if (id.equals(current) && !id.isEmpty())
            home.web.evaluateJavascript(
                    "window.garlerixCallStage?.(" + JSONObject.quote(id) + "," + JSONObject.quote(stage) + ")",
                    null);
    }

    /**
     * Each turn reports exactly one result, because cancel() clears current before the page is
     * called back.
     */
    void result(String id, boolean ok, String value) {
        if (!id.equals(current) || id.isEmpty()) return;
        cancel(id);
        // The turn still ends if the page has navigated away; the reply is only withheld from
        // another origin.
        if (home.web.getUrl() == null || !home.sameOrigin(Uri.parse(home.web.getUrl()))) return;
        home.web.evaluateJavascript(
                "window.garlerixCallResult?.(" + JSONObject.quote(id) + "," + ok + "," +
                        JSONObject.quote(value) + ")", null);
    }

    void cancel(String id) {
        if (!id.equals(current)) return;
        current = "";
        pendingMic = "";
        mandarin.stop();
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        if (home.voice != null) home.voice.stop();
        // The field is cleared first so the offer thread's identity check sees the cancellation.
        // Disconnecting is moved off the calling thread because it may block on network I/O.
        if (request != null) {
            HttpsURLConnection closing = request;
            request = null;
            new Thread(closing::disconnect).start();
        }
    }

    boolean begin(String id) {
        if (!id.matches("[0-9]{1,12}") || home.web.getUrl() == null ||
                !home.sameOrigin(Uri.parse(home.web.getUrl()))) return false;
        // A new turn always ends the previous one, including its recogniser, speech and HTTP
        // request.
        cancel(current);
        current = id;
        return true;
    }

    void hear(String id) {
        if (!begin(id)) return;
        if (home.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            // The turn stays current while the permission prompt is open; listen() rechecks the
            // id, so a grant after the turn was replaced does nothing.
            pendingMic = id;
            home.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 5);
            return;
        }
        listen(id);
    }

    void listen(String id) {
        if (id.isEmpty() || !id.equals(current)) return;
        pendingMic = "";
        // Once preferBundled is set it stays set, so later turns skip the system recogniser for
        // the life of this object.
        if (Home.DEFAULT.equals(home.base) || preferBundled) {
            bundled(id);
            return;
        }
        try {
            recognizer = SpeechRecognizer.createSpeechRecognizer(home);
            recognizer.setRecognitionListener(new RecognitionListener() {
                public void onReadyForSpeech(Bundle b) {
                    // Guards against callbacks that arrive after bundled() has taken over this
                    // turn.
                    if (!preferBundled) stage(id, "正在听你说");
                }
                public void onBeginningOfSpeech() {}
                public void onRmsChanged(float v) {}
                public void onBufferReceived(byte[] d) {}
                public void onEndOfSpeech() {}
                public void onPartialResults(Bundle b) {}
                public void onEvent(int t, Bundle b) {}
                public void onError(int code) {
                    if (!id.equals(current) || preferBundled) return;
                    // These failures fall back to the bundled Mandarin recognizer
                    if (code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ||
                            code == SpeechRecognizer.ERROR_CLIENT ||
                            code == SpeechRecognizer.ERROR_SERVER ||
                            code == SpeechRecognizer.ERROR_NETWORK ||
                            code == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
                        bundled(id);
                        return;
                    }
                    // No speech or silence counts as a successful empty reply, so the page can
                    // simply listen again.
                    boolean retry = code == SpeechRecognizer.ERROR_NO_MATCH ||
                            code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
                    result(id, retry, retry ? "" : "系统识别失败，请检查麦克风权限和手机语音引擎（" + code + "）。");
                }
                public void onResults(Bundle b) {
                    if (preferBundled || !id.equals(current)) return;
                    ArrayList<String> values = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // Only the first hypothesis is used; a missing or empty list also yields an
                    // empty success.
                    result(id, true, values == null || values.isEmpty() ? "" : values.get(0));
                }
            });
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                    .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            recognizer.startListening(intent);
        } catch (RuntimeException error) {
            bundled(id);
        }
    }

    void bundled(String id) {
        if (!id.equals(current)) return;
        if (home.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            result(id, false, "需要允许麦克风权限才能通话。");
            return;
        }
        // Set before destroying the system recogniser so any of its pending callbacks are ignored.
        preferBundled = true;
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        stage(id, "正在准备普通话识别");
        mandarin.listen(new MandarinInput.Listener() {
            public void ready() {
                stage(id, "正在听你说");
                Log.i("GarlerixCall", "Offline microphone ready");
            }

            public void result(boolean ok, String value) {
                if (ok && !value.isEmpty()) Log.i("GarlerixCall", "Offline utterance recognized");
                CallAudio.this.result(id, ok, value);
            }
        });
    }

    void speak(String id, String text) {
        if (!begin(id)) return;
        // The utterance id "call-" + id lets spoken() map playback events back to this turn.
        if (!home.speechReady || home.voice.speak(text, TextToSpeech.QUEUE_FLUSH, null, "call-" + id) == TextToSpeech.ERROR) {
            result(id, false, "当前设备无法朗读，请检查中文语音引擎。");
        }
    }

    void spoken(String utterance, boolean ok) {
        if (utterance == null || !utterance.startsWith("call-")) return;
        Log.i("GarlerixCall", ok ? "Reply playback completed" : "Reply playback failed");
        // Strips the five-character prefix, e.g. "call-42" gives "42". Posted to the UI thread
        // because result() touches the WebView.
        home.runOnUiThread(() -> result(utterance.substring(5), ok, ok ? "" : "系统朗读失败。"));
    }

    /**
     * The AES key is created once under a fixed alias and reused. GCM requires no padding.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias("garlerix-call-bailian")) {
            return (SecretKey) store.getKey("garlerix-call-bailian", null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("garlerix-call-bailian",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    SharedPreferences prefs() {
        return home.getSharedPreferences("call", Context.MODE_PRIVATE);
    }

    synchronized boolean save(String workspace, String secret) {
        if (!workspace.matches("[a-z0-9-]{2,100}") || secret.length() > 600) return false;
        // An empty secret keeps the stored one and only reports whether it belongs to this
        // workspace. The workspace itself is not changed.
        if (secret.isEmpty())
            return workspace.equals(prefs().getString("workspace", "")) && prefs().contains("secret");
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Encrypt mode picks a fresh IV each time; it is stored beside the ciphertext because
            // decryption needs it.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            return prefs().edit().putString("workspace", workspace)
                    .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .putString("secret", Base64.encodeToString(
                            cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP))
                    .commit();
        } catch (Exception error) {
            return false;
        }
    }

    void offer(String id, String sdp) {
        if (!begin(id)) return;
        String workspace = prefs().getString("workspace", "");
        // Only audio-only SDP offers of at most 100000 chars are sent, and only when the page
        // comes from the bundled asset origin.
        if (!Home.DEFAULT.equals(home.base) || !workspace.matches("[a-z0-9-]{2,100}") ||
                !sdp.startsWith("v=0") || !sdp.contains("\nm=audio ") ||
                sdp.contains("\nm=video ") || sdp.length() > 100000) {
            result(id, false, "请先配置百炼北京业务空间和密钥。");
            return;
        }
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + workspace +
                    ".cn-beijing.maas.aliyuncs.com/api/v1/webrtc/realtime" +
                    "?model=qwen3.8-omni-flash-realtime").openConnection();
            request = connection;
            new Thread(() -> {
                try {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // The 128-bit tag matches the GCM default used when encrypting.
                    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                            Base64.decode(prefs().getString("iv", ""), Base64.NO_WRAP)));
                    String secret = new String(cipher.doFinal(
                            Base64.decode(prefs().getString("secret", ""), Base64.NO_WRAP)),
                            StandardCharsets.UTF_8);
                    // Decryption runs before this check, so a turn cancelled in the meantime sends
                    // nothing.
                    if (request != connection) return;
                    // Redirects are refused so the bearer secret is only sent to this host.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(12000);
                    connection.setReadTimeout(18000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/sdp");
                    connection.setRequestProperty("Authorization", "Bearer " + secret);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(sdp.getBytes(StandardCharsets.UTF_8));
                    }
                    if (connection.getResponseCode() / 100 != 2) throw new IOException();
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] chunk = new byte[4096];
                        int n;
                        while ((n = in.read(chunk)) != -1) {
                            buffer.write(chunk, 0, n);
                            // Caps the SDP answer at about 100000 bytes, matching the offer limit.
                            if (buffer.size() > 100000) throw new IOException();
                        }
                        String answer = buffer.toString("UTF-8");
                        if (!answer.startsWith("v=0")) throw new IOException();
                        home.runOnUiThread(() -> result(id, true, answer));
                    }
                } catch (Exception error) {
                    home.runOnUiThread(() -> result(id, false,
                            "实时语音接通失败，请检查网络、北京业务空间、密钥和模型额度。"));
                } finally {
                    connection.disconnect();
                }
            }, "garlerix-call-offer").start();
        } catch (Exception error) {
            result(id, false, "无法连接实时语音服务。");
        }
    }
}
