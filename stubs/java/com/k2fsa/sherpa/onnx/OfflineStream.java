// Stand-in for the sherpa-onnx speech engine: one utterance to decode.
package com.k2fsa.sherpa.onnx;

public final class OfflineStream {
    float[] samples = new float[0];
    int sampleRate;
    String text = "";

    public void acceptWaveform(float[] samples, int sampleRate) {
        this.samples = samples.clone();
        this.sampleRate = sampleRate;
    }

    public void release() { samples = new float[0]; }
}
