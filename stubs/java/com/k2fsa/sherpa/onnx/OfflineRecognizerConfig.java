// Stand-in for the sherpa-onnx speech engine, which no registry here serves: only the members
// MandarinInput calls. See README, "Stand-ins".
package com.k2fsa.sherpa.onnx;

public final class OfflineRecognizerConfig {
    private final OfflineModelConfig modelConfig = new OfflineModelConfig();

    public OfflineModelConfig getModelConfig() { return modelConfig; }
}
