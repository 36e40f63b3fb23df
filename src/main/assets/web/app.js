'use strict';

// 会话令牌只保存在页面内存中
var sessionToken = null;

function $(id) { return document.getElementById(id); }
function sleep(ms) { return new Promise(function (r) { setTimeout(r, ms); }); }

// 调用接口，返回 { ok, status, data }；网络错误会抛出
async function api(method, path, body) {
  var opts = { method: method, headers: {} };
  if (sessionToken) opts.headers.Authorization = 'Bearer ' + sessionToken;
  if (body instanceof Blob) {
    opts.headers['Content-Type'] = 'application/octet-stream';
    opts.body = body;
  } else if (body !== undefined) {
    opts.headers['Content-Type'] = 'application/json';
    opts.body = JSON.stringify(body);
  }
  var res = await fetch(path, opts);
  var data = {};
  try { data = await res.json(); } catch (e) { /* 非 JSON 响应 */ }
  return { ok: res.ok, status: res.status, data: data };
}

function errorText(r, fallback) {
  return (r.data.error && r.data.error.message) || r.data.message || fallback;
}

// ---------- 设备名 ----------
api('GET', '/api/v1/health').then(function (r) {
  $('device').textContent = r.data.deviceName || '电视';
}).catch(function () {
  $('device').textContent = '无法连接电视';
});

// ---------- 配对 ----------
function pairMsg(text, isError) {
  $('pair-msg').textContent = text;
  $('pair-msg').className = isError ? 'msg error' : 'msg';
}

async function pair(body) {
  $('pair-btn').disabled = true;
  pairMsg('正在配对…');
  try {
    var r = await api('POST', '/api/v1/pair', body);
    var ref = r.data.sessionRef;
    while (r.ok && r.data.status === 'pending') {
      pairMsg('请在电视上确认配对…');
      await sleep(1000);
      r = await api('GET', '/api/v1/pair/status?ref=' + encodeURIComponent(ref));
    }
    if (r.ok && r.data.status === 'approved' && r.data.sessionToken) {
      sessionToken = r.data.sessionToken;
      $('pair').hidden = true;
      $('send').hidden = false;
    } else if (r.data.status === 'rejected') {
      pairMsg(errorText(r, '电视拒绝了配对'), true);
    } else {
      pairMsg(errorText(r, '配对失败'), true);
    }
  } catch (e) {
    pairMsg('网络错误，请重试', true);
  }
  $('pair-btn').disabled = false;
}

$('pair-form').addEventListener('submit', function (ev) {
  ev.preventDefault();
  var code = $('code').value.trim();
  if (!/^\d{6}$/.test(code)) { pairMsg('请输入 6 位配对码', true); return; }
  pair({ code: code });
});

var urlToken = new URLSearchParams(location.search).get('token');
if (urlToken) pair({ token: urlToken });

// ---------- 发送 ----------
async function sha256Hex(file) {
  var hash = await crypto.subtle.digest('SHA-256', await file.arrayBuffer());
  return Array.from(new Uint8Array(hash), function (b) {
    return b.toString(16).padStart(2, '0');
  }).join('');
}

function addRow(file) {
  var li = document.createElement('li');
  var name = document.createElement('div');
  var bar = document.createElement('progress');
  var state = document.createElement('div');
  name.textContent = file.name;
  bar.max = 1;
  bar.value = 0;
  state.className = 'state';
  state.textContent = '等待发送';
  li.append(name, bar, state);
  $('list').append(li);
  return { bar: bar, state: state };
}

async function sendFile(file, row) {
  var r = await api('POST', '/api/v1/transfers',
    { fileName: file.name, size: file.size, mimeType: file.type || null });
  if (r.status !== 201) throw new Error(errorText(r, '创建任务失败'));
  var taskId = encodeURIComponent(r.data.taskId);
  var chunkSize = r.data.chunkSize;
  var uploaded = r.data.uploadedChunks || [];
  var total = Math.ceil(file.size / chunkSize);
  var sent = 0;

  for (var i = 0; i < total; i++) {
    if (uploaded.indexOf(i) < 0) {
      r = await api('PUT', '/api/v1/transfers/' + taskId + '/chunks/' + i,
        file.slice(i * chunkSize, (i + 1) * chunkSize));
      if (!r.ok) throw new Error(errorText(r, '上传失败'));
    }
    sent++;
    row.bar.value = sent / total;
    row.state.textContent = Math.floor(sent * 100 / total) + '%';
  }

  var body = { size: file.size };
  if (window.crypto && crypto.subtle) {
    row.state.textContent = '正在校验…';
    body.sha256 = await sha256Hex(file).catch(function () { return undefined; });
  }
  r = await api('POST', '/api/v1/transfers/' + taskId + '/complete', body);
  if (!r.ok) throw new Error(errorText(r, '完成失败'));
}

$('send-btn').addEventListener('click', async function () {
  var files = Array.from($('files').files);
  if (!files.length) return;
  $('send-btn').disabled = true;
  var rows = files.map(addRow);
  for (var i = 0; i < files.length; i++) {
    var row = rows[i];
    row.state.textContent = '正在发送…';
    try {
      await sendFile(files[i], row);
      row.bar.value = 1;
      row.state.textContent = '已完成';
      row.state.className = 'state done';
    } catch (e) {
      row.state.textContent = e instanceof TypeError ? '网络错误' : e.message;
      row.state.className = 'state error';
    }
  }
  $('files').value = '';
  $('send-btn').disabled = false;
});
