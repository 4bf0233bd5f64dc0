// Stand-in for the sherpa-onnx speech engine: the recogniser's model settings.
package com.k2fsa.sherpa.onnx;

public final class OfflineModelConfig {
    private final OfflineSenseVoiceModelConfig senseVoice = new OfflineSenseVoiceModelConfig();
    private String tokens = "";
    private int numThreads = 1;

    public OfflineSenseVoiceModelConfig getSenseVoice() { return senseVoice; }
    public String getTokens() { return tokens; }
    public void setTokens(String tokens) { this.tokens = tokens; }
    public void setNumThreads(int numThreads) { this.numThreads = numThreads; }
}
