// Stand-in for the on-device model engine (a browser build of llama.cpp), which can't be had here
// (see README, "Stand-ins"). It generates no language: load() reads the stand-in model.gguf's
// settings, and generate() computes its answer from the message and page text it is given, in
// the way of the stand-in service's chatReply. It needs no engine.wasm.
'use strict';
self.GarlerixEngine = {
  wasm: false,
  async load(bytes) {
    const settings = {};
    for (const line of new TextDecoder().decode(bytes).split('\n')) {
      const at = line.indexOf('=');
      if (!line.startsWith('#') && at > 0) settings[line.slice(0, at)] = line.slice(at + 1).trim();
    }
    if (!settings.name) throw new Error('不是可用的模型文件');
    const quote = Number(settings.quote);
    return {
      async generate({ message, page, scene }) {
        const seen = page.length > quote ? page.slice(0, quote) + '…' : page;
        return '（' + (scene || settings.name) + '）关于「' + message + '」' + (seen ? '：页面写着「' + seen + '」' : '');
      }
    };
  }
};
