// Guards the viewer page from the vendor's SDK, which loads next: GuiyuanViewer denies every
// permission, cancels every dialog and blocks every navigation of the page, so here those calls
// end at once with the answer the app would give, and the SDK never waits on them.
'use strict';
window.alert = () => {};
window.confirm = () => false;
window.prompt = () => null;
window.open = () => null;
if (navigator.mediaDevices) {
  navigator.mediaDevices.getUserMedia = () =>
    Promise.reject(new DOMException('权限已拒绝', 'NotAllowedError'));
}
