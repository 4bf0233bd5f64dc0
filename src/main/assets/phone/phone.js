// The built-in phone page: a plain local chat, and a control for each bridge method it may use.
'use strict';
const $ = (id) => document.getElementById(id);
const app = window.Garlerix;
const vault = window.PhoneCallVault;
const CHAT = 'garlerix-chat';

function messages() {
  try { return JSON.parse(localStorage.getItem(CHAT) || '[]'); } catch (error) { return []; }
}

function show() {
  const chat = $('chat');
  chat.textContent = '';
  for (const item of messages()) {
    const line = document.createElement('p');
    line.textContent = ({ page: '页面：', model: '小白：' }[item.who] || '我：') + item.text;
    if (item.who === 'page') line.className = 'page';
    chat.appendChild(line);
  }
}

function add(who, text) {
  const all = messages();
  all.push({ who, text, at: Date.now() });
  localStorage.setItem(CHAT, JSON.stringify(all));
  show();
}

// The bundled model's answer goes into the chat, and is spoken for a question asked by voice.
function reply(message, page, scene, spoken) {
  GarlerixPhoneModel.answer(message, page, scene).then((text) => {
    add('model', text || '手机里没有离线模型，暂时无法回答');
    if (text && spoken) app.speak(text);
  }).catch(() => add('model', '离线模型出错，暂时无法回答'));
}

// Hooks the app calls. Home delivers a question until the page returns true: each id once.
const ASKED = 'garlerix-asked';
window.garlerixPageQuestion = function (question, context, scene, id, automatic) {
  const asked = JSON.parse(localStorage.getItem(ASKED) || '[]');
  if (asked.includes(id)) return true;
  localStorage.setItem(ASKED, JSON.stringify(asked.concat(id).slice(-100)));
  if (context) add('page', '（' + scene + '）' + context);
  add('me', question);
  reply(question, context, scene, automatic);
  return true;
};

window.garlerixSharedExcerpt = function (id, text, truncated) {
  $('excerpt').hidden = false;
  $('excerpt-text').textContent = text + (truncated ? '……（已截断）' : '');
  app.sharedExcerptHandled(id);
};

window.garlerixTranscript = function (text) { $('input').value = text; };

// One call turn at a time: each bridge call takes the turn id first.
let turn = 0;
let current = '';
let peer = null;

function nextTurn() { turn += 1; current = String(turn); return current; }

function hear() { app.hearCall(nextTurn(), ''); $('call-status').textContent = '正在接通'; }

window.garlerixAvatarCall = function () { hear(); return true; };

window.garlerixCallStage = function (id, stage) {
  if (id === current) $('call-status').textContent = stage;
};

window.garlerixCallResult = function (id, ok, value) {
  if (id !== current) return;
  current = '';
  if (!ok) { $('call-status').textContent = value; return; }
  $('call-status').textContent = '这一轮已结束';
  if (peer && value.startsWith('v=0')) {
    peer.setRemoteDescription({ type: 'answer', sdp: value });
    $('call-status').textContent = '实时语音已接通';
  } else if (value) add('me', value);
};

async function offer() {
  const id = nextTurn();
  if (peer) peer.close();
  peer = new RTCPeerConnection();
  peer.addTransceiver('audio', { direction: 'sendrecv' });
  const description = await peer.createOffer();
  await peer.setLocalDescription(description);
  app.offerCall(id, description.sdp);
}

function hangUp() {
  if (current) app.cancelCallTurn(current);
  current = '';
  if (peer) { peer.close(); peer = null; }
  $('call-status').textContent = '未在通话';
}

// Backups: the stored chat, encrypted with the typed passphrase, as ASCII.
const encoder = new TextEncoder();
const toBase64 = (bytes) => btoa(String.fromCharCode(...new Uint8Array(bytes)));
const fromBase64 = (text) => Uint8Array.from(atob(text), (c) => c.charCodeAt(0));

async function keyFor(passphrase, salt) {
  const base = await crypto.subtle.importKey('raw', encoder.encode(passphrase), 'PBKDF2', false, ['deriveKey']);
  return crypto.subtle.deriveKey({ name: 'PBKDF2', salt, iterations: 200000, hash: 'SHA-256' },
    base, { name: 'AES-GCM', length: 256 }, false, ['encrypt', 'decrypt']);
}

async function backup() {
  const passphrase = $('passphrase').value;
  if (!passphrase) { $('backup-status').textContent = '请先输入备份口令'; return; }
  const salt = crypto.getRandomValues(new Uint8Array(16));
  const iv = crypto.getRandomValues(new Uint8Array(12));
  const sealed = await crypto.subtle.encrypt({ name: 'AES-GCM', iv }, await keyFor(passphrase, salt),
    encoder.encode(localStorage.getItem(CHAT) || '[]'));
  app.exportBackup(JSON.stringify({ v: 1, salt: toBase64(salt), iv: toBase64(iv), data: toBase64(sealed) }));
}

async function restore(file) {
  try {
    const saved = JSON.parse(await file.text());
    const plain = await crypto.subtle.decrypt({ name: 'AES-GCM', iv: fromBase64(saved.iv) },
      await keyFor($('passphrase').value, fromBase64(saved.salt)), fromBase64(saved.data));
    const chat = new TextDecoder().decode(plain);
    JSON.parse(chat);
    localStorage.setItem(CHAT, chat);
    show();
    $('backup-status').textContent = '已恢复备份';
  } catch (error) {
    $('backup-status').textContent = '口令不对或文件已损坏';
  }
}

function badges() {
  for (const channel of ['wechat', 'qq']) $('badge-' + channel).textContent = app.channelBadge(channel);
}

function readAvatar() {
  const file = $('avatar').files[0];
  if (!file) { app.setOverlayCompanion(true, null); return; }
  const reader = new FileReader();
  reader.onload = () => app.setOverlayCompanion(true, reader.result);
  reader.readAsDataURL(file);
}

$('send').onclick = () => { const text = $('input').value.trim(); if (text) { add('me', text); $('input').value = ''; reply(text, '', '', false); } };
$('listen').onclick = () => app.listen();
$('speak').onclick = () => { const all = messages(); if (all.length) app.speak(all[all.length - 1].text); };
$('stop-speech').onclick = () => app.stopSpeech();
$('call-hear').onclick = hear;
$('call-speak').onclick = () => app.speakCall(nextTurn(), $('input').value || '你好，我是小白');
$('call-offer').onclick = () => offer().catch(() => { $('call-status').textContent = '无法建立实时语音'; });
$('call-cancel').onclick = hangUp;
$('vault-save').onclick = () => {
  $('call-status').textContent = vault.save($('workspace').value.trim(), $('secret').value) ? '密钥已保存' : '业务空间或密钥无效';
  $('secret').value = '';
};
$('phone-control').onchange = (event) => app.phoneControl(event.target.checked);
$('overlay').onchange = (event) => { if (event.target.checked) readAvatar(); else app.setOverlayCompanion(false, null); };
$('avatar').onchange = () => { if ($('overlay').checked) readAvatar(); };
for (const button of document.querySelectorAll('[data-app]')) button.onclick = () => app.startCompanionApp(button.dataset.app);
for (const button of document.querySelectorAll('[data-inbox]')) button.onclick = () => app.openChannelInbox(button.dataset.inbox, '');
$('settings').onclick = () => app.openSettings();
$('search').onclick = () => { const query = $('query').value.trim(); if (query) app.searchWeb(query); };
$('service').onclick = () => app.chooseService();
$('hall').onclick = () => app.openHall();
$('cloud').onclick = () => app.openCloudCenter($('cloud-channel').value);
$('backup').onclick = () => backup().catch(() => { $('backup-status').textContent = '无法加密备份'; });
$('restore').onchange = () => { if ($('restore').files[0]) restore($('restore').files[0]); };

show();
badges();
setInterval(badges, 5000);
if (vault) $('workspace').value = vault.workspace();
$('service').textContent = app.hasOnlineService() ? '回到在线服务' : '连接在线服务';
app.pageQuestionReady();
app.sharedExcerptReady();
app.avatarCallReady();
