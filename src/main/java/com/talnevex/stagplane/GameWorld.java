/*
 * Loads species, type matchups and places from tab-separated game data once at construction, then
 * runs each player's flights and catch attempts against an injected clock and a ledger of catches.
 * Every entry point is synchronized. state() and action() first resolve the caller's Session by
 * client id and session id, then call land(), so flights that are due have settled before anything
 * reads a place. Catches live in memory as per-person sorted sets seeded from the ledger, and a
 * new catch reaches memory only after the ledger append returns. stateJson renders every answer as
 * one JSON object: the caller's view plus every session's place.
 */
package com.talnevex.stagplane;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The game behind /api/game/: places to fly between, a wild species at each place, and every
 * person's catches, kept in a ledger beside the event log. The server's workers call it at once,
 * so every call holds this object's lock.
 */
public final class GameWorld
{
    /**
     * Injected time source, so flight arrivals and the wild rotation can be stepped by setting a
     * value instead of waiting.
     */
    public interface Clock
    {
        /**
         * Milliseconds.
         */
        long now();
    }

    /**
     * Persistence of catches: read once when the world is built, then appended to for each starter
     * and each successful catch, never rewritten.
     */
    interface Ledger
    {
        /**
         * Every recorded catch, by person, in ascending dex order.
         */
        Map<String, TreeSet<Integer>> readCatches() throws IOException;

        /**
         * Callers add the catch to memory only after this returns without throwing.
         */
        void append(String person, int dex) throws IOException;
    }

    /**
     * A refusal carrying an HTTP-style status (400, 403, 404 or 409) and a short error code as its
     * message.
     */
    static final class GameError extends Exception
    {
        private static final long serialVersionUID = 1L;
        final int status;

        GameError(int status, String message)
        {
            super(message);
            this.status = status;
        }
    }

    /**
     * One to 24 letters, digits, spaces, underscores or hyphens. That excludes tabs and newlines,
     * which separate ledger fields and lines, and also quotes and backslashes.
     */
    private static final Pattern PERSON = Pattern.compile("[A-Za-z0-9 _-]{1,24}");
    /**
     * The wild species at a place rotates each minute; see wild().
     */
    private static final long WILD_PERIOD_MS = 60_000;
    /**
     * A distance of 31.62 map units therefore takes 3162 ms.
     */
    private static final long FLIGHT_MS_PER_UNIT = 100;

    private static final class Species
    {
        final String type;
        final int power;
        Species(String type, int power)
        {
            this.type = type;
            this.power = power;
        }
    }

    /**
     * species holds dex numbers that the constructor has checked against the species map.
     */
    private static final class Place
    {
        final double x;
        final double z;
        final int[] species;
        Place(double x, double z, int[] species)
        {
            this.x = x;
            this.z = z;
            this.species = species;
        }
    }

    /**
     * place is where the player stands; flyingTo is non-null only while in flight, and arrives is
     * then the clock time of landing.
     */
    private static final class Session
    {
        final String id;
        final String person;
        String place;
        String flyingTo;
        long arrives;
        Session(String id, String person, String place)
        {
            this.id = id;
            this.person = person;
            this.place = place;
        }
    }

    /**
     * Keyed by dex in file order, so the first row is the starter every new person receives.
     */
    private final Map<Integer, Species> species = new LinkedHashMap<Integer, Species>();
    /**
     * Attack factor keyed by attacker type, a tab, then defender type; a pair not listed counts as
     * 1.0 in a catch.
     */
    private final Map<String, Double> factors = new HashMap<String, Double>();
    /**
     * In file order, so the first row is where every new session begins.
     */
    private final Map<String, Place> places = new LinkedHashMap<String, Place>();
    private final int firstSpecies;
    private final String firstPlace;
    private final Ledger ledger;
    private final Clock clock;
    /**
     * Person to caught dex numbers, loaded from the ledger. Sets grow only after a successful
     * ledger append.
     */
    private final Map<String, TreeSet<Integer>> catches;
    /**
     * One session per client id.
     */
    private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();

    /**
     * Parses all three data files, checking field counts, numbers and species references, before
     * it loads catches. Any malformed input surfaces as an IOException, so no half-loaded world is
     * ever returned.
     */
    GameWorld(PlaneRoomServer.AssetProvider assets, Ledger ledger, Clock clock) throws IOException
    {
        this.ledger = ledger;
        this.clock = clock;
        try
        {
            // species.tsv columns: dex, a column that is not read, type, power.
            for (String[] row : rows(assets, "species.tsv", 4))
                species.put(Integer.valueOf(row[0]), new Species(row[2], Integer.parseInt(row[3])));
            // type-chart.tsv columns: attacker type, defender type, factor.
            for (String[] row : rows(assets, "type-chart.tsv", 3))
                factors.put(row[0] + "\t" + row[1], Double.valueOf(row[2]));
            // world.tsv columns: place id, a column that is not read, x, z, then a comma-separated
            // dex list.
            for (String[] row : rows(assets, "world.tsv", 5))
            {
                // "3, 1" yields [3, 1] after trimming, while an empty list item fails parseInt and
                // becomes the IOException below.
                String[] names = row[4].split(",");
                int[] found = new int[names.length];
                for (int index = 0; index < names.length; index++)
                {
                    found[index] = Integer.parseInt(names[index].trim());
                    // catch looks every wild species up, so an unknown one would fail only later.
                    if (!species.containsKey(found[index])) throw new IOException("Unknown species in world.tsv");
                }
                places.put(row[0], new Place(Double.parseDouble(row[2]), Double.parseDouble(row[3]), found));
            }
        }
        catch (NumberFormatException failure)
        {
            throw new IOException("Bad number in game data", failure);
        }
        // Guards the iterator().next() calls below, which would throw on an empty map.
        if (species.isEmpty() || places.isEmpty()) throw new IOException("Game data has no rows");
        firstSpecies = species.keySet().iterator().next();
        firstPlace = places.keySet().iterator().next();
        catches = ledger.readCatches();
    }

    /**
     * Loads game/data/<name>, splits it on LF or CRLF, skips the header line and blank lines, and
     * splits each row on tabs with limit -1. Trailing empty fields therefore still count, so a row
     * of the wrong width fails instead of shifting columns.
     */
    private static List<String[]> rows(PlaneRoomServer.AssetProvider assets, String name, int fields)
            throws IOException
    {
        PlaneRoomServer.Asset asset = assets.load("game/data/" + name);
        if (asset == null) throw new IOException("Missing game/data/" + name);
        String[] lines = new String(asset.bytes, StandardCharsets.UTF_8).split("\\r?\\n");
        List<String[]> result = new ArrayList<String[]>();
        // The first line is the header.
        for (int index = 1; index < lines.length; index++)
        {
            if (lines[index].isEmpty()) continue;
            String[] row = lines[index].split("\\t", -1);
            if (row.length != fields) throw new IOException("Bad row in " + name + ": " + lines[index]);
            result.add(row);
        }
        return result;
    }

    /**
     * Validates the name and gives a first-time person the starter. It keeps the client's session
     * only if both the supplied id and the person match; otherwise it replaces it with a fresh one
     * at the first place, which also drops any flight in progress.
     */
    synchronized String join(String client, String person, String session, boolean captain)
            throws GameError, IOException
    {
        if (person == null || !PERSON.matcher(person).matches()) throw new GameError(400, "invalid_person");
        // The starter is recorded before the session changes, so a ledger failure changes nothing.
        if (!catches.containsKey(person))
        {
            ledger.append(person, firstSpecies);
            TreeSet<Integer> dex = new TreeSet<Integer>();
            dex.add(firstSpecies);
            catches.put(person, dex);
        }
        Session current = sessions.get(client);
        // Ann rejoining with her current id keeps her session; Bob joining from the same client,
        // or Ann with no id, gets a new one.
        if (current == null || !current.id.equals(session) || !current.person.equals(person))
        {
            current = new Session(PlaneRoomServer.newGameCapability(), person, firstPlace);
            sessions.put(client, current);
        }
        return stateJson(current, captain, land(), "");
    }

    /**
     * Read-only apart from landing due flights; throws 403 for an unknown client or a mismatched
     * session id.
     */
    synchronized String state(String client, String session, boolean captain) throws GameError
    {
        Session player = session(client, session);
        return stateJson(player, captain, land(), "");
    }

    /**
     * Dispatches on the form field do: fly, catch or kick; anything else is 400 unknown_action.
     */
    synchronized String action(String client, String session, Map<String, String> form, boolean captain)
            throws GameError, IOException
    {
        Session player = session(client, session);
        // Landing first means a flight arriving exactly now counts as arrived for the checks
        // below.
        long now = land();
        String action = form.get("do");
        if ("fly".equals(action))
        {
            String to = form.get("to");
            // A missing to parameter is treated like an unknown place.
            Place target = to == null ? null : places.get(to);
            if (target == null) throw new GameError(400, "unknown_place");
            if (player.flyingTo != null) throw new GameError(409, "in_flight");
            if (to.equals(player.place)) throw new GameError(409, "already_there");
            Place from = places.get(player.place);
            player.flyingTo = to;
            // Duration is Euclidean distance times 100 ms, rounded: harbor (0, 0) to meadow (30,
            // 10) is sqrt(1000) = 31.62, so arrives = now + 3162.
            player.arrives = now + Math.round(Math.hypot(target.x - from.x, target.z - from.z) * FLIGHT_MS_PER_UNIT);
            return stateJson(player, captain, now, "");
        }
        if ("catch".equals(action))
        {
            if (player.flyingTo != null) throw new GameError(409, "in_flight");
            // Never null: only join creates sessions, and it does so after the person's set
            // exists.
            TreeSet<Integer> dex = catches.get(player.person);
            Integer with;
            // Integer.valueOf throws NumberFormatException for a missing value as well, so both
            // cases end in not_in_team.
            try { with = Integer.valueOf(form.get("with")); }
            catch (NumberFormatException ignored) { with = null; }
            if (with == null || !dex.contains(with)) throw new GameError(400, "not_in_team");
            // The wild species is fixed by the same now used for landing.
            int wild = wild(player, now);
            if (dex.contains(wild)) throw new GameError(409, "already_caught");
            Species attacker = species.get(with);
            Species defender = species.get(wild);
            Double factor = factors.get(attacker.type + "\t" + defender.type);
            // Power times factor must reach the defender's power. Ember 10 doubled against leaf 14
            // gives 20 >= 14 and catches; ember halved against tide 8 gives 5 < 8 and fails.
            boolean caught = attacker.power * (factor == null ? 1.0 : factor) >= defender.power;
            if (caught)
            {
                // Kept in memory only once it is on disk, so a failed append loses nothing.
                ledger.append(player.person, wild);
                dex.add(wild);
            }
            // extra begins with a comma, so it slots in after the players array.
            return stateJson(player, captain, now, ",\"caught\":" + caught);
        }
        // Removes every session of the named person across all clients, so their next call gets
        // 403 until they join again.
        if ("kick".equals(action))
        {
            if (!captain) throw new GameError(403, "captain_only");
            String person = form.get("person");
            boolean found = false;
            for (Iterator<Session> iterator = sessions.values().iterator(); iterator.hasNext(); )
            {
                if (iterator.next().person.equals(person))
                {
                    iterator.remove();
                    found = true;
                }
            }
            // Also 404 when a person who was already kicked is kicked again.
            if (!found) throw new GameError(404, "unknown_person");
            return stateJson(player, captain, now, "");
        }
        throw new GameError(400, "unknown_action");
    }

    /**
     * Catches are untouched, so people keep their dex when they join again.
     */
    synchronized void disconnectAll()
    {
        sessions.clear();
    }

    /**
     * Matches only client and id; the person is taken from the stored session.
     */
    private Session session(String client, String session) throws GameError
    {
        Session current = sessions.get(client);
        if (current == null || !current.id.equals(session)) throw new GameError(403, "invalid_session");
        return current;
    }

    /**
     * Lands every flight whose arrival time has come, and answers the time it used.
     */
    private long land()
    {
        // One clock reading per request, so every check and the answer use the same time.
        long now = clock.now();
        for (Session player : sessions.values())
        {
            if (player.flyingTo != null && now >= player.arrives)
            {
                player.place = player.flyingTo;
                player.flyingTo = null;
            }
        }
        return now;
    }

    private int wild(Session player, long now)
    {
        int[] found = places.get(player.place).species;
        // (now / 60000) mod count: a place listing [3, 8] shows 3 from 0 ms and 8 from 60000 ms.
        return found[(int) ((now / WILD_PERIOD_MS) % found.length)];
    }

    /**
     * Builds JSON by hand; names and place ids pass through PlaneRoomServer.json before being
     * quoted.
     */
    private String stateJson(Session player, boolean captain, long now, String extra)
    {
        StringBuilder builder = new StringBuilder(256);
        builder.append("{\"ok\":true,\"session\":\"").append(player.id)
                .append("\",\"person\":\"").append(PlaneRoomServer.json(player.person))
                .append("\",\"captain\":").append(captain)
                .append(",\"now\":").append(now)
                .append(",\"place\":\"").append(PlaneRoomServer.json(player.place)).append("\",\"flying\":");
        // While flying, wild is null and the landing time is given; otherwise wild is the current
        // dex.
        if (player.flyingTo == null) builder.append("null,\"wild\":").append(wild(player, now));
        else builder.append("{\"to\":\"").append(PlaneRoomServer.json(player.flyingTo))
                .append("\",\"arrives\":").append(player.arrives).append("},\"wild\":null");
        builder.append(",\"dex\":[");
        String separator = "";
        // TreeSet iteration keeps dex ascending.
        for (Integer dex : catches.get(player.person))
        {
            builder.append(separator).append(dex);
            separator = ",";
        }
        builder.append("],\"players\":[");
        separator = "";
        // Every session in insertion order; a person joined from two clients appears twice.
        for (Session other : sessions.values())
        {
            builder.append(separator).append("{\"person\":\"").append(PlaneRoomServer.json(other.person))
                    .append("\",\"place\":\"").append(PlaneRoomServer.json(other.place)).append("\"}");
            separator = ",";
        }
        return builder.append("]").append(extra).append("}").toString();
    }

    /**
     * The catches beside the event log, one line each: person, dex and the HMAC-SHA256 of both
     * keyed by the room token, so a line not written under this token is skipped.
     */
    static Ledger fileLedger(Path logFile, String token)
    {
        // room.log becomes room.log.game in the same directory.
        final Path file = logFile.resolveSibling(logFile.getFileName().toString() + ".game");
        // The room token's UTF-8 bytes are the HMAC key, so changing the token hides all earlier
        // lines.
        final byte[] key = token.getBytes(StandardCharsets.UTF_8);
        return new Ledger()
        {
            @Override public Map<String, TreeSet<Integer>> readCatches() throws IOException
            {
                Map<String, TreeSet<Integer>> result = new HashMap<String, TreeSet<Integer>>();
                // No file yet means no catches.
                if (!Files.exists(file)) return result;
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
                {
                    String[] fields = line.split("\\t", -1);
                    // Lines with the wrong field count, or whose MAC does not match, are skipped
                    // without error; MessageDigest.isEqual compares the full byte arrays.
                    if (fields.length != 3 || !MessageDigest.isEqual(
                            mac(fields[0] + "\t" + fields[1]).getBytes(StandardCharsets.US_ASCII),
                            fields[2].getBytes(StandardCharsets.UTF_8))) continue;
                    int dex;
                    // A line with a valid MAC but a non-numeric dex is skipped too.
                    try { dex = Integer.parseInt(fields[1]); }
                    catch (NumberFormatException ignored) { continue; }
                    TreeSet<Integer> found = result.get(fields[0]);
                    // Repeated lines for the same catch collapse into one set entry.
                    if (found == null) result.put(fields[0], found = new TreeSet<Integer>());
                    found.add(dex);
                }
                return result;
            }

            @Override public void append(String person, int dex) throws IOException
            {
                // The MAC covers exactly "person<TAB>dex", the same string readCatches rebuilds.
                String entry = person + "\t" + dex;
                Path parent = file.getParent();
                if (parent != null) Files.createDirectories(parent);
                // The whole line, newline included, goes to disk in a single write.
                PlaneRoomServer.appendDurably(file, (entry + "\t" + mac(entry) + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }

            private String mac(String entry) throws IOException
            {
                try
                {
                    // A fresh Mac per call, so nothing is shared between calls.
                    Mac hmac = Mac.getInstance("HmacSHA256");
                    hmac.init(new SecretKeySpec(key, "HmacSHA256"));
                    // URL-safe Base64 without padding: 32 bytes become 43 ASCII characters, which
                    // is why the comparison above reads the stored field as bytes.
                    return Base64.getUrlEncoder().withoutPadding()
                            .encodeToString(hmac.doFinal(entry.getBytes(StandardCharsets.UTF_8)));
                }
                catch (GeneralSecurityException failure) { throw new IOException(failure); }
            }
        };
    }
}
