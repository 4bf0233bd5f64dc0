// Stand-in for the sherpa-onnx speech engine: one detected stretch of speech.
package com.k2fsa.sherpa.onnx;

public final class SpeechSegment {
    private final float[] samples;

    SpeechSegment(float[] samples) { this.samples = samples; }

    public float[] getSamples() { return samples; }
}
