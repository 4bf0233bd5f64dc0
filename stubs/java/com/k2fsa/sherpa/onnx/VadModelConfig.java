// Stand-in for the sherpa-onnx speech engine: voice activity detector settings.
package com.k2fsa.sherpa.onnx;

public final class VadModelConfig {
    private final SileroVadModelConfig sileroVadModelConfig = new SileroVadModelConfig();

    public SileroVadModelConfig getSileroVadModelConfig() { return sileroVadModelConfig; }
}
