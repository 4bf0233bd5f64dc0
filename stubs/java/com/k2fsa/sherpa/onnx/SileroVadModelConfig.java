// Stand-in for the sherpa-onnx speech engine: the detector's model file and segment limits.
package com.k2fsa.sherpa.onnx;

public final class SileroVadModelConfig {
    private String model = "";
    private float minSilenceDuration = 0.5f, maxSpeechDuration = 20f;

    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public float getMinSilenceDuration() { return minSilenceDuration; }
    public void setMinSilenceDuration(float seconds) { minSilenceDuration = seconds; }
    public float getMaxSpeechDuration() { return maxSpeechDuration; }
    public void setMaxSpeechDuration(float seconds) { maxSpeechDuration = seconds; }
}
