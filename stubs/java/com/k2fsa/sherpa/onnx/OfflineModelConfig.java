// Stand-in for the sherpa-onnx speech engine: the recogniser's model settings.
package com.k2fsa.sherpa.onnx;

public final class OfflineModelConfig {
    private final OfflineSenseVoiceModelConfig senseVoice = new OfflineSenseVoiceModelConfig();
    private String tokens = "";

    public OfflineSenseVoiceModelConfig getSenseVoice() { return senseVoice; }
    public String getTokens() { return tokens; }
    public void setTokens(String tokens) { this.tokens = tokens; }
    /** The stand-in decodes on the caller's thread, whatever the count. */
    public void setNumThreads(int numThreads) { }
}
