// Opens the paired cloud phone session in #phone. GuiyuanViewer calls openPairedPhone once with
// the panel URL it checked with GuiyuanLogin.allows, and reads the connection state from the
// document title: sdk-video-connected or sdk-video-disconnected.
'use strict';
const SESSION = '/CloudMobile/Single?';

window.openPairedPhone = (panel) => {
  const fragment = panel.slice(panel.indexOf('#') + 1);
  let code = null;
  const options = {};
  for (const option of fragment.slice(SESSION.length).split('&')) {
    const equals = option.indexOf('=');
    const name = option.slice(0, equals);
    // Percent escapes only, as GuiyuanLogin reads them: a '+' stays a '+'.
    const value = decodeURIComponent(option.slice(equals + 1));
    // allows() let through only Code and its panel options, so every other name is one of those.
    if (name === 'Code') code = value;
    else options[name] = value;
  }
  // The vendor's SDK is documented nowhere that can be read here. The page calls it only here,
  // with two members: JsSdk.connect(element, code, options) opens the session and returns it, and
  // the session's on(event, callback) reports 'video-connected' and 'video-disconnected'.
  const session = window.JsSdk.connect(document.getElementById('phone'), code, options);
  session.on('video-connected', () => { document.title = 'sdk-video-connected'; });
  session.on('video-disconnected', () => { document.title = 'sdk-video-disconnected'; });
};
