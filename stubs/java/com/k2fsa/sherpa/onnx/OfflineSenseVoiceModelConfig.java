// Stand-in for the sherpa-onnx speech engine: the model file and its language options.
package com.k2fsa.sherpa.onnx;

public final class OfflineSenseVoiceModelConfig {
    private String model = "", language = "";
    private boolean useInverseTextNormalization;

    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public void setLanguage(String language) { this.language = language; }
    public void setUseInverseTextNormalization(boolean value) { useInverseTextNormalization = value; }
}
