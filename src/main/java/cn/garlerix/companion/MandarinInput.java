/*
 * Runs one offline Mandarin recognition session at a time on a single worker thread. listen()
 * bumps a generation counter, loads the recognizer and voice detector on first use, and records
 * until the detector yields one speech segment. It then decodes that segment and posts the trimmed
 * text to the listener on the main thread. Each stage compares its session number with the
 * volatile generation, so stop(), close() or a newer listen() makes older sessions drop their work
 * and callbacks. The recognizer and detector are touched only by worker tasks, including the
 * release queued by close().
 */
package cn.garlerix.companion;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.Vad;
import com.k2fsa.sherpa.onnx.VadModelConfig;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Bundled offline Mandarin recognition (SenseVoice) gated by Silero VAD. */
final class MandarinInput {
  interface Listener { void ready(); void result(boolean success, String text); }
  private static final int RATE = 16000;
  private final Context context;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private OfflineRecognizer model;
  private Vad vad;
  /**
   * Incremented by listen() and stop(); any increment invalidates every earlier session number.
   */
  private volatile int generation;

  MandarinInput(Context context) { this.context = context.getApplicationContext(); }
  void stop() { generation++; }
  /**
   * Release is queued behind any running task on the single worker, so a session still decoding
   * finishes with the model before it is released.
   */
  void close() { stop(); worker.execute(() -> { if (model != null) model.release(); if (vad != null) vad.release(); }); worker.shutdown(); }

  /**
   * Each engine is created once; if a constructor throws, its field stays null and the next
   * listen() retries the load.
   */
  private void load() throws IOException {
    if (model == null) {
      for (String name : new String[] { "sensevoice-model.int8.onnx", "sensevoice-tokens.txt", "silero_vad.onnx" })
        context.getAssets().open("speech/" + name).close(); // fails early if a bundled asset is missing
      OfflineRecognizerConfig c = new OfflineRecognizerConfig();
      c.getModelConfig().getSenseVoice().setModel("speech/sensevoice-model.int8.onnx");
      c.getModelConfig().getSenseVoice().setLanguage("zh");
      c.getModelConfig().getSenseVoice().setUseInverseTextNormalization(true);
      c.getModelConfig().setTokens("speech/sensevoice-tokens.txt");
      c.getModelConfig().setNumThreads(3);
      model = new OfflineRecognizer(context.getAssets(), c);
    }
    if (vad == null) {
      VadModelConfig c = new VadModelConfig();
      c.getSileroVadModelConfig().setModel("speech/silero_vad.onnx");
      // The detector closes a segment after 0.85 s of silence and splits speech longer than 25 s.
      c.getSileroVadModelConfig().setMinSilenceDuration(0.85f);
      c.getSileroVadModelConfig().setMaxSpeechDuration(25f);
      vad = new Vad(context.getAssets(), c);
    }
  }

  /**
   * Returns the first speech segment the detector emits, or null if the session is superseded or
   * the deadline passes with no speech in progress.
   */
  private float[] capture(int session, Listener listener) throws IOException {
    int bytes = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    if (bytes <= 0) throw new IOException("unsupported sample rate");
    // The buffer is at least 8192 bytes, i.e. 4096 16-bit mono samples, even if the reported
    // minimum is smaller.
    AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(bytes, 4096 * 2));
    try {
      // Clears segments left over from a previous session, since only the first segment of a
      // session is ever popped.
      vad.reset();
      if (session != generation) return null;
      record.startRecording();
      if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IOException("microphone busy");
      // ready() fires only after recording has actually started, and only if the session is still
      // current when the main thread runs it.
      ui.post(() -> { if (session == generation) listener.ready(); });
      // Reads may return fewer than 512 samples, so fill accumulates until the chunk is full; for
      // example, reads of 300 then 212 complete one chunk.
      short[] shorts = new short[512];
      float[] floats = new float[512];
      int fill = 0;
      // After 28 s the loop continues only while the detector reports speech in progress, so an
      // utterance begun before the deadline can still finish.
      long deadline = SystemClock.elapsedRealtime() + 28_000L;
      while (session == generation
          && (SystemClock.elapsedRealtime() < deadline || vad.isSpeechDetected())) {
        int read = record.read(shorts, fill, shorts.length - fill);
        if (read < 0) throw new IOException("microphone read");
        fill += read;
        if (fill < shorts.length) continue;
        fill = 0;
        // Scales 16-bit samples into [-1, 1): -32768 becomes -1.0 and 32767 about 0.99997.
        for (int i = 0; i < shorts.length; i++) floats[i] = shorts[i] / 32768f;
        vad.acceptWaveform(floats);
        if (!vad.empty()) {
          float[] speech = vad.front().getSamples();
          vad.pop();
          return speech;
        }
      }
      return null;
    } finally { try { if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) record.stop(); } finally { record.release(); } }
  }

  void listen(Listener listener) {
    int session = ++generation;
    worker.execute(() -> {
      if (session != generation) return;
      try { load(); }
      catch (Exception | LinkageError e) { deliver(session, listener, false, "手机未能加载内置普通话识别模型。"); return; }
      if (session != generation) return;
      float[] speech;
      try { speech = capture(session, listener); }
      catch (Exception e) { deliver(session, listener, false, "无法使用麦克风，请检查系统麦克风开关或其他录音应用。"); return; }
      if (session != generation) return;
      // A null segment from timeout or silence is reported as success with empty text, which keeps
      // it distinct from load or microphone failures.
      if (speech == null) { deliver(session, listener, true, ""); return; }
      OfflineStream stream = model.createStream();
      try {
        stream.acceptWaveform(speech, RATE);
        model.decode(stream);
        deliver(session, listener, true, model.getResult(stream).getText().trim());
      } catch (RuntimeException e) {
        deliver(session, listener, false, "本机语音识别失败，请重新拨打。");
      } finally { stream.release(); }
    });
  }

  /**
   * The generation is checked again on the main thread, so a stop() between posting and running
   * suppresses the callback.
   */
  private void deliver(int session, Listener listener, boolean success, String text) {
    ui.post(() -> { if (session == generation) listener.result(success, text); });
  }
}
