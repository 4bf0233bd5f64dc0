// Stand-in for the sherpa-onnx speech engine: the model file; its language options change nothing here.
package com.k2fsa.sherpa.onnx;

public final class OfflineSenseVoiceModelConfig {
    private String model = "";

    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    /** The stand-in's one rule serves every language, and it writes no numbers to normalise. */
    public void setLanguage(String language) { }
    public void setUseInverseTextNormalization(boolean value) { }
}
