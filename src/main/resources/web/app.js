// The room's chat: each message is sealed with a key made from the room token, so the server only
// ever holds opaque envelopes. nacl comes from /nacl-fast.min.js.
const nacl = window.nacl;
const token = new URLSearchParams(location.hash.slice(1)).get('token') || '';
const statusLine = document.getElementById('status');
const list = document.getElementById('messages');
const encoder = new TextEncoder();
const decoder = new TextDecoder();
const key = nacl.hash(encoder.encode(token)).slice(0, 32);

function toBase64Url(bytes) {
    let text = '';
    for (const byte of bytes) text += String.fromCharCode(byte);
    return btoa(text).replace(/\+/g, '-').replace(/\//g, '_').replace(/=+$/, '');
}

function fromBase64Url(text) {
    const plain = atob(text.replace(/-/g, '+').replace(/_/g, '/'));
    return Uint8Array.from(plain, (character) => character.charCodeAt(0));
}

// 12 random bytes are 16 base64url characters.
function randomId() {
    return toBase64Url(nacl.randomBytes(12));
}

function clientId() {
    let id = localStorage.getItem('plane-room-client');
    if (!id) {
        id = randomId();
        localStorage.setItem('plane-room-client', id);
    }
    return id;
}

const client = clientId();
const auth = 'token=' + encodeURIComponent(token) + '&client=' + client;
document.getElementById('game-link').href = '/game#token=' + encodeURIComponent(token);

function showStatus(text, error) {
    statusLine.textContent = text;
    statusLine.className = error ? 'error' : '';
}

function showCounts(answer) {
    showStatus('Connected: latest event ' + answer.latest + ', ' + answer.active + ' active', false);
}

function showFailure(response) {
    if (response && response.status === 401) showStatus('Wrong room token: ask for the room address again.', true);
    else if (response) showStatus('The server answered ' + response.status + '.', true);
    else showStatus('The server cannot be reached; trying again.', true);
}

function seal(message) {
    const nonce = nacl.randomBytes(24);
    const box = nacl.secretbox(encoder.encode(JSON.stringify(message)), nonce, key);
    const envelope = new Uint8Array(nonce.length + box.length);
    envelope.set(nonce);
    envelope.set(box, nonce.length);
    return toBase64Url(envelope);
}

// Null for an envelope that was not sealed with this room's key.
function open(payload) {
    try {
        const envelope = fromBase64Url(payload);
        const plain = nacl.secretbox.open(envelope.subarray(24), envelope.subarray(0, 24), key);
        if (!plain) return null;
        const message = JSON.parse(decoder.decode(plain));
        return typeof message.text === 'string' ? message : null;
    } catch (failure) {
        return null;
    }
}

function show(message) {
    const item = document.createElement('li');
    const name = document.createElement('b');
    name.textContent = String(message.name || 'someone');
    item.append(name, document.createTextNode(message.text));
    list.append(item);
}

async function request(path, options) {
    let response;
    try {
        response = await fetch(path, options);
    } catch (failure) {
        showFailure(null);
        return null;
    }
    if (!response.ok) {
        showFailure(response);
        return null;
    }
    return response.json();
}

const pause = (ms) => new Promise((resolve) => setTimeout(resolve, ms));

async function pollLoop() {
    let after = 0;
    for (;;) {
        const answer = await request('/api/poll?' + auth + '&after=' + after);
        if (!answer) {
            await pause(3000);
            continue;
        }
        showCounts(answer);
        for (const event of answer.events) {
            after = Math.max(after, event.seq);
            const message = open(event.payload);
            if (message) show(message);
        }
    }
}

document.getElementById('send').addEventListener('submit', async (submitted) => {
    submitted.preventDefault();
    const field = document.getElementById('text');
    const text = field.value.trim();
    if (!text) return;
    const name = document.getElementById('name').value.trim();
    const answer = await request('/api/event?' + auth + '&id=' + randomId(),
            { method: 'POST', headers: { 'Content-Type': 'text/plain' }, body: seal({ name, text }) });
    if (answer) field.value = '';
});

request('/api/health?' + auth).then((answer) => {
    if (answer) showCounts(answer);
    pollLoop();
});
