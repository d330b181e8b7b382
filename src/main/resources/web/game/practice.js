// The game played in the page alone, by GameWorld's rules, from the data files: one person, the
// page's clock, nothing kept. It answers join, state and action as net.js does.
import { GameError } from '/game/net.js';

export function createPractice(species, world, chart) {
    const byDex = new Map(species.map((row) => [row.dex, row]));
    const places = new Map(world.map((row) => [row.place, row]));
    let player = null;

    // Lands a flight whose arrival time has come, and answers the time it used.
    function land() {
        if (!player) throw new GameError(403, 'invalid_session');
        const now = Date.now();
        if (player.flying && now >= player.flying.arrives) {
            player.place = player.flying.to;
            player.flying = null;
        }
        return now;
    }

    function wild(now) {
        const found = places.get(player.place).species;
        return player.flying ? null : found[Math.floor(now / 60000) % found.length];
    }

    function state(now, extra) {
        return Object.assign({
            ok: true, session: 'practice', person: player.person, captain: false, now,
            place: player.place, flying: player.flying, wild: wild(now),
            dex: [...player.dex].sort((a, b) => a - b),
            players: [{ person: player.person, place: player.place }]
        }, extra);
    }

    function fly(to, now) {
        const target = places.get(to);
        if (!target) throw new GameError(400, 'unknown_place');
        if (player.flying) throw new GameError(409, 'in_flight');
        if (to === player.place) throw new GameError(409, 'already_there');
        const from = places.get(player.place);
        player.flying = { to, arrives: now + Math.round(Math.hypot(target.x - from.x, target.z - from.z) * 100) };
        return state(now);
    }

    function attempt(withDex, now) {
        if (player.flying) throw new GameError(409, 'in_flight');
        if (!player.dex.has(withDex)) throw new GameError(400, 'not_in_team');
        const target = wild(now);
        if (player.dex.has(target)) throw new GameError(409, 'already_caught');
        const attacker = byDex.get(withDex);
        const defender = byDex.get(target);
        const row = chart.find((entry) => entry.attack === attacker.type && entry.defend === defender.type);
        const caught = attacker.power * (row ? row.factor : 1) >= defender.power;
        if (caught) player.dex.add(target);
        return state(now, { caught });
    }

    return {
        async join(person) {
            if (!/^[A-Za-z0-9 _-]{1,24}$/.test(person || '')) throw new GameError(400, 'invalid_person');
            player = { person, place: world[0].place, flying: null, dex: new Set([species[0].dex]) };
            return state(land());
        },
        async state() {
            return state(land());
        },
        async action(form) {
            const now = land();
            if (form.do === 'fly') return fly(form.to, now);
            if (form.do === 'catch') return attempt(Number(form.with), now);
            if (form.do === 'kick') throw new GameError(403, 'captain_only');
            throw new GameError(400, 'unknown_action');
        }
    };
}
