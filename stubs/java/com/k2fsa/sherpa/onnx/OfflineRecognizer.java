// Stand-in for the sherpa-onnx speech engine, which no registry here serves. It recognises no
// speech: its "model" file names a base pitch and a step, and each steady tone of 0.1 s or more
// in a segment stands for the token whose index is (pitch - base) / step in the tokens file;
// silence between tones separates repeated tokens. See README, "Stand-ins".
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class OfflineRecognizer {
    /** Samples per analysed frame at 16 kHz: 0.1 s. */
    private static final int FRAME = 1600;
    private final List<String> tokens = new ArrayList<>();
    private final double base, step, silence;

    public OfflineRecognizer(AssetManager assets, OfflineRecognizerConfig config) {
        Properties model = new Properties();
        try (BufferedReader tokenFile = new BufferedReader(new InputStreamReader(
                assets.open(config.getModelConfig().getTokens()), StandardCharsets.UTF_8))) {
            model.load(new InputStreamReader(
                    assets.open(config.getModelConfig().getSenseVoice().getModel()), StandardCharsets.UTF_8));
            // Each line is "<token> <id>"; ids follow line order.
            for (String line; (line = tokenFile.readLine()) != null; )
                if (!line.trim().isEmpty()) tokens.add(line.trim().split("\\s+")[0]);
        } catch (IOException | RuntimeException error) {
            throw new IllegalStateException("speech model unreadable", error);
        }
        base = Double.parseDouble(model.getProperty("base", "300"));
        step = Double.parseDouble(model.getProperty("step", "40"));
        silence = Double.parseDouble(model.getProperty("silence", "0.02"));
    }

    public OfflineStream createStream() { return new OfflineStream(); }

    public void decode(OfflineStream stream) {
        StringBuilder text = new StringBuilder();
        int last = -1;
        float[] samples = stream.samples;
        int frame = Math.max(1, FRAME * Math.max(1, stream.sampleRate) / 16000);
        for (int start = 0; start + frame <= samples.length; start += frame) {
            double energy = 0; int crossings = 0;
            for (int i = start; i < start + frame; i++) {
                energy += samples[i] * samples[i];
                if (i > start && (samples[i - 1] < 0) != (samples[i] < 0)) crossings++;
            }
            if (Math.sqrt(energy / frame) < silence) { last = -1; continue; }
            double pitch = crossings * (double) stream.sampleRate / (2.0 * frame);
            int token = (int) Math.round((pitch - base) / step);
            if (token == last || token < 0 || token >= tokens.size()) continue;
            text.append(tokens.get(token));
            last = token;
        }
        stream.text = text.toString();
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) { return new OfflineRecognizerResult(stream.text); }

    public void release() { tokens.clear(); }
}
