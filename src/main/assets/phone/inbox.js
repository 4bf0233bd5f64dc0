// The inbox page for one channel: renders ChannelInbox.state() and offers every Inbox method.
'use strict';
const $ = (id) => document.getElementById(id);
const inbox = window.ChannelInbox;
const channel = new URLSearchParams(location.search).get('channel');
const STATUS = { idle: '未配对', pairing: '等待配对', paired: '已配对', paused: '已暂停' };
let state = {};

function render() {
  state = JSON.parse(inbox.state());
  $('title').textContent = (channel === 'qq' ? 'QQ' : '微信') + ' 专用号';
  $('status').textContent = (STATUS[state.status] || state.status || '')
    + (state.permission ? '' : '（通知使用权未开启）');
  $('account').textContent = state.account || state.accountHint || '';
  $('hint').textContent = state.hint || '';
  $('candidate').textContent = state.candidateSender ? '候选：' + state.candidateSender : '';
  $('open-candidate').disabled = !state.canOpenCandidate;
  $('confirm-candidate').disabled = !state.canConfirmCandidate;
  $('message-sender').textContent = state.sender || '';
  $('message-text').textContent = state.text || '';
  $('reply').disabled = !state.canReply;
  $('cloud-sync').checked = !!state.cloudEnabled;
  $('cloud-sync').disabled = !state.cloudAvailable && !state.cloudEnabled;
  $('automatic').checked = !!state.autoEnabled;
}

$('permission').onclick = () => inbox.permission();
$('open-app').onclick = () => inbox.openApp();
$('close').onclick = () => inbox.close();
$('start-pair').onclick = () => inbox.startPair($('pair-name').value.trim());
$('open-candidate').onclick = () => inbox.openCandidate(state.candidateId);
$('confirm-candidate').onclick = () => inbox.confirmCandidate(state.candidateId);
$('reply').onclick = () => inbox.reply(state.messageId, $('reply-text').value);
$('pause').onclick = () => inbox.pause();
$('resume').onclick = () => inbox.resume();
$('unlink').onclick = () => inbox.unlink();
$('cloud-sync').onchange = (event) => inbox.cloudSync(event.target.checked);
$('automatic').onchange = (event) => inbox.automatic(event.target.checked);
$('front-replies').onclick = () => inbox.frontReplies($('persona').value, $('style').value);

render();
if (state.accountHint) $('pair-name').value = state.accountHint;
setInterval(render, 2000);
