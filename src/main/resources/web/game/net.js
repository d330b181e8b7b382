// The game's three calls over /api/game/, with the room token and captain capability from the address.
const params = new URLSearchParams(location.hash.slice(1));
const captain = params.get('captain');
const SESSION_KEY = 'plane-room-game-session';

export class GameError extends Error {
    constructor(status, message) {
        super(message);
        this.status = status;
    }
}

// The same client id as the room page: 16 random base64url characters in localStorage.
function clientId() {
    let id = localStorage.getItem('plane-room-client');
    if (!id) {
        const bytes = crypto.getRandomValues(new Uint8Array(12));
        id = btoa(String.fromCharCode(...bytes)).replace(/\+/g, '-').replace(/\//g, '_');
        localStorage.setItem('plane-room-client', id);
    }
    return id;
}

const auth = 'token=' + encodeURIComponent(params.get('token') || '') + '&client=' + clientId();

async function call(endpoint, query, form) {
    const options = { method: form ? 'POST' : 'GET', headers: {} };
    if (form) {
        if (captain) form.captain = captain;
        options.body = new URLSearchParams(form);
    } else if (captain) {
        options.headers['X-Game-Captain'] = captain;
    }
    let response;
    try {
        response = await fetch('/api/game/' + endpoint + '?' + auth + query, options);
    } catch (failure) {
        throw new GameError(0, 'server_unreachable');
    }
    const answer = await response.json().catch(() => ({ error: 'bad_answer' }));
    if (!response.ok) throw new GameError(response.status, answer.error);
    localStorage.setItem(SESSION_KEY, answer.session);
    return answer;
}

function session() {
    return localStorage.getItem(SESSION_KEY) || '';
}

export function hasSession() {
    return session() !== '';
}

export function join(person) {
    const form = { person };
    if (session()) form.session = session();
    return call('join', '', form);
}

export function state() {
    return call('state', '&session=' + encodeURIComponent(session()));
}

export function action(form) {
    return call('action', '&session=' + encodeURIComponent(session()), form);
}
