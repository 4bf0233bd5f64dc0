// The phone page's own model code: loads the bundled model into the engine once, then answers a
// message, with the page's text and scene when it is a page question. Progress and errors go to
// the console as GarlerixModel: lines, which Home forwards to the log.
'use strict';
const GarlerixPhoneModel = (() => {
  const log = (text) => console.log('GarlerixModel: ' + text);
  let loading = null;

  function script(src) {
    return new Promise((resolve, reject) => {
      const tag = document.createElement('script');
      tag.src = src;
      tag.onload = resolve;
      tag.onerror = () => reject(new Error('无法载入 ' + src));
      document.head.appendChild(tag);
    });
  }

  /** The loaded model, or null when the app ships none. */
  async function load() {
    log('正在读取模型');
    const response = await fetch('/phone/model.gguf');
    if (response.status === 404) { log('没有内置模型'); return null; }
    const size = Number(response.headers.get('X-Garlerix-Model-Bytes'));
    const bytes = new Uint8Array(await response.arrayBuffer());
    if (!response.ok || bytes.length !== size) throw new Error('模型文件不完整');
    log('已读取模型 ' + size + ' 字节，正在载入引擎');
    await script('/phone/engine.js');
    const engine = self.GarlerixEngine;
    const wasm = engine.wasm ? await (await fetch('/phone/engine.wasm')).arrayBuffer() : null;
    const model = await engine.load(bytes, wasm);
    log('模型已就绪');
    return model;
  }

  /** The model's answer, or null without a model; a failed load is tried again next time. */
  async function answer(message, page, scene) {
    if (!loading) loading = load().catch((error) => { loading = null; log('出错：' + error.message); throw error; });
    const model = await loading;
    return model && model.generate({ message, page: page || '', scene: scene || '' });
  }

  return { answer };
})();
