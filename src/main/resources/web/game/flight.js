// The game page: join the server's game or practise in the page, ask for the state about once a
// second, and turn the panel's buttons into actions.
import * as net from '/game/net.js';
import { createPractice } from '/game/practice.js';
import { createScene } from '/game/render.js';

const element = (id) => document.getElementById(id);
const load = (name) => fetch('/game/data/' + name).then((response) => response.json());
const [species, world, chart] = await Promise.all([load('species.json'), load('world.json'), load('type-chart.json')]);
const names = new Map(species.map((row) => [row.dex, row.name]));
const placeNames = new Map(world.map((row) => [row.place, row.name]));
const scene = createScene(element('scene'), world);
let game = null;

function item(list, text) {
    const entry = document.createElement('li');
    entry.textContent = text;
    list.append(entry);
    return entry;
}

function show(state) {
    element('place').textContent = state.flying
        ? 'flying from ' + placeNames.get(state.place) + ' to ' + placeNames.get(state.flying.to)
        : placeNames.get(state.place);
    element('wild').textContent = state.wild === null ? '–'
        : names.get(state.wild) + (state.dex.includes(state.wild) ? ' (in your dex)' : '');
    const team = element('team');
    const chosen = team.value;
    team.replaceChildren(...state.dex.map((dex) => new Option(names.get(dex), dex)));
    if (state.dex.includes(Number(chosen))) team.value = chosen;
    element('dex').replaceChildren();
    for (const dex of state.dex) item(element('dex'), dex + ' ' + names.get(dex));
    element('players').replaceChildren();
    for (const player of state.players) {
        const entry = item(element('players'), player.person + ' at ' + placeNames.get(player.place) + ' ');
        if (state.captain) {
            const kick = document.createElement('button');
            kick.textContent = 'Kick';
            kick.addEventListener('click', () => act({ do: 'kick', person: player.person }));
            entry.append(kick);
        }
    }
    scene.update(state);
}

async function run(call) {
    try {
        const state = await call();
        show(state);
        if (state.caught !== undefined) {
            element('message').textContent = state.caught ? 'Caught it!' : 'It got away.';
        }
        return true;
    } catch (failure) {
        element('message').textContent = failure.message;
        // A kicked or ended session stops the polling until the next join.
        if (failure.message === 'invalid_session') game = null;
        return false;
    }
}

function act(form) {
    if (game) run(() => game.action(form));
}

// The game is only polled once its join has answered.
async function start(chosen) {
    game = null;
    element('message').textContent = '';
    if (await run(() => chosen.join(element('person').value.trim()))) game = chosen;
}

for (const place of world) {
    const button = document.createElement('button');
    button.textContent = place.name;
    button.addEventListener('click', () => act({ do: 'fly', to: place.place }));
    element('fly').append(button);
}
element('catch').addEventListener('click', () => act({ do: 'catch', with: element('team').value }));
element('join').addEventListener('submit', (submitted) => {
    submitted.preventDefault();
    start(net);
});
element('practice').addEventListener('click', () => start(createPractice(species, world, chart)));
setInterval(() => {
    if (game) run(() => game.state());
}, 1000);

// A reload resumes the stored session.
if (net.hasSession()) {
    game = net;
    run(() => net.state());
}
