// Stand-in for the sherpa-onnx voice activity detector, which no registry here serves. A
// 512-sample frame whose RMS energy reaches the "threshold" in its model file is speech; a
// segment ends after the configured silence or at the maximum speech length. See README.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Properties;

public final class Vad {
    private static final int RATE = 16000;
    private final double threshold;
    private final int silenceLimit, speechLimit;
    private final ArrayDeque<SpeechSegment> segments = new ArrayDeque<>();
    private float[] current = new float[0];
    private int length, silent;
    private boolean speaking;

    public Vad(AssetManager assets, VadModelConfig config) {
        Properties model = new Properties();
        try (InputStreamReader file = new InputStreamReader(
                assets.open(config.getSileroVadModelConfig().getModel()), StandardCharsets.UTF_8)) {
            model.load(file);
        } catch (IOException error) {
            throw new IllegalStateException("VAD model unreadable", error);
        }
        threshold = Double.parseDouble(model.getProperty("threshold", "0.02"));
        silenceLimit = Math.round(config.getSileroVadModelConfig().getMinSilenceDuration() * RATE);
        speechLimit = Math.round(config.getSileroVadModelConfig().getMaxSpeechDuration() * RATE);
    }

    public void reset() { segments.clear(); finish(false); }

    public void acceptWaveform(float[] samples) {
        double energy = 0;
        for (float sample : samples) energy += sample * sample;
        boolean voiced = samples.length > 0 && Math.sqrt(energy / samples.length) >= threshold;
        if (!speaking && !voiced) return;
        speaking = true;
        silent = voiced ? 0 : silent + samples.length;
        if (current.length < length + samples.length)
            current = java.util.Arrays.copyOf(current, Math.max(2 * current.length, length + samples.length));
        System.arraycopy(samples, 0, current, length, samples.length);
        length += samples.length;
        if (silent >= silenceLimit || length >= speechLimit) finish(true);
    }

    private void finish(boolean keep) {
        // Trailing silence is left out of the segment.
        if (keep) segments.add(new SpeechSegment(java.util.Arrays.copyOf(current, length - silent)));
        current = new float[0]; length = 0; silent = 0; speaking = false;
    }

    public boolean isSpeechDetected() { return speaking; }

    public boolean empty() { return segments.isEmpty(); }

    public SpeechSegment front() { return segments.peekFirst(); }

    public void pop() { segments.pollFirst(); }

    public void release() { reset(); }
}
