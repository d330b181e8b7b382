/*
 * Drives the game through the real HTTP server with a clock that starts at 0 and is set by each
 * test. It covers join validation, session ownership, flight timing, type-chart catches,
 * captain-only kicks, catches surviving a restart, and ledger lines keyed by another token. The
 * expected numbers come from the jar's game data: Ann starts with dex 1 at harbor, where dex 3 is
 * wild in the first minute.
 */
package com.talnevex.stagplane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GameWorldTest
{
    /**
     * A fresh folder per test holds the log and its .game ledger.
     */
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private Path log;
    private TestServer room;

    @Before public void start() throws IOException
    {
        log = folder.getRoot().toPath().resolve("room.log");
        room = new TestServer(log);
    }

    @After public void stop()
    {
        room.server.stop();
    }

    /**
     * Asserts the join succeeded, printing the body on failure, and returns the session id.
     */
    private String join(String client, String person) throws IOException
    {
        TestServer.Answer joined = room.api("POST", "/api/game/join", client, "person=" + person);
        assertEquals(joined.body, 200, joined.status);
        return TestServer.session(joined.body);
    }

    /**
     * The session goes in the query and the action in the form body.
     */
    private TestServer.Answer act(String client, String session, String form) throws IOException
    {
        return room.api("POST", "/api/game/action?session=" + session, client, form);
    }

    @Test public void joinRefusesBadPersonThenAnswersState() throws IOException
    {
        TestServer.Answer refused = room.api("POST", "/api/game/join", "client-a", "person=");
        assertEquals(400, refused.status);
        assertEquals("{\"ok\":false,\"error\":\"invalid_person\"}", refused.body);
        String session = join("client-a", "Ann");
        // Checks the length of the generated id, not its contents.
        assertEquals(32, session.length());
        assertEquals("{\"ok\":true,\"session\":\"" + session + "\",\"person\":\"Ann\",\"captain\":false,\"now\":0,"
                + "\"place\":\"harbor\",\"flying\":null,\"wild\":3,\"dex\":[1],"
                + "\"players\":[{\"person\":\"Ann\",\"place\":\"harbor\"}]}",
                room.api("GET", "/api/game/state?session=" + session, "client-a", null).body);
        // The same session is resumed; another client cannot use it.
        assertEquals(session, TestServer.session(room.api("POST", "/api/game/join", "client-a",
                "person=Ann&session=" + session).body));
        // A session belongs to the client that joined, so the same id from client-b is 403.
        assertEquals(403, room.api("GET", "/api/game/state?session=" + session, "client-b", null).status);
    }

    @Test public void flightLandsAtItsArrivalTime() throws IOException
    {
        String session = join("client-a", "Ann");
        assertEquals(400, act("client-a", session, "do=fly&to=nowhere").status);
        // Flying to the current place is 409 already_there.
        assertEquals(409, act("client-a", session, "do=fly&to=harbor").status);
        // Harbor (0, 0) to meadow (30, 10): a distance of 31.62, so 3162 ms.
        assertTrue(act("client-a", session, "do=fly&to=meadow").body
                .contains("\"place\":\"harbor\",\"flying\":{\"to\":\"meadow\",\"arrives\":3162},\"wild\":null"));
        // A catch while in flight is refused with 409.
        assertEquals(409, act("client-a", session, "do=catch&with=1").status);
        // One ms before arrival the flight is still shown; at exactly 3162 it has landed, because
        // land() tests now >= arrives.
        room.now.set(3161);
        assertTrue(room.api("GET", "/api/game/state?session=" + session, "client-a", null).body
                .contains("\"flying\":{"));
        room.now.set(3162);
        assertTrue(room.api("GET", "/api/game/state?session=" + session, "client-a", null).body
                .contains("\"place\":\"meadow\",\"flying\":null,\"wild\":1"));
        // An unknown do value is 400.
        assertEquals(400, act("client-a", session, "do=dance").status);
    }

    @Test public void catchFollowsTheTypeChartAndOutlivesRestart() throws IOException
    {
        String session = join("client-a", "Ann");
        // Ember 10 against leaf 14 doubles to 20 and catches it.
        assertTrue(act("client-a", session, "do=catch&with=1").body.endsWith("\"dex\":[1,3],"
                + "\"players\":[{\"person\":\"Ann\",\"place\":\"harbor\"}],\"caught\":true}"));
        // Dex 3 is now caught, so catching it again is 409; dex 6 was never caught, so using it is
        // 400.
        assertEquals(409, act("client-a", session, "do=catch&with=3").status);
        assertEquals(400, act("client-a", session, "do=catch&with=6").status);
        // A minute later tide 8 is wild: ember halves to 5 and fails.
        room.now.set(60_000);
        assertTrue(act("client-a", session, "do=catch&with=1").body.endsWith("\"caught\":false}"));
        // The new server reads Ann's catches back from the ledger, and a different client joins as
        // her.
        room.restart();
        assertTrue(room.api("GET", "/api/game/state?session=" + join("client-b", "Ann"), "client-b", null).body
                .contains("\"dex\":[1,3]"));
    }

    @Test public void onlyTheCaptainKicks() throws IOException
    {
        String ann = join("client-a", "Ann");
        String bob = join("client-b", "Bob");
        // Without the captain parameter the kick is 403.
        assertEquals(403, act("client-a", ann, "do=kick&person=Bob").status);
        TestServer.Answer kicked = act("client-a", ann,
                "do=kick&person=Bob&captain=" + room.server.gameAdminCapability());
        assertTrue(kicked.body, kicked.body.endsWith("\"players\":[{\"person\":\"Ann\",\"place\":\"harbor\"}]}"));
        // Bob's session was removed, so his id no longer works.
        assertEquals(403, room.api("GET", "/api/game/state?session=" + bob, "client-b", null).status);
        // A second kick finds no session: 404.
        assertEquals(404, act("client-a", ann, "do=kick&person=Bob&captain="
                + room.server.gameAdminCapability()).status);
    }

    @Test public void ledgerLineWithWrongMacIsIgnored() throws IOException
    {
        // Writes a line for Ann to the same .game file, keyed with a different token.
        GameWorld.fileLedger(log, "another-token").append("Ann", 6);
        String session = join("client-a", "Ann");
        assertTrue(room.api("GET", "/api/game/state?session=" + session, "client-a", null).body
                .contains("\"dex\":[1]"));
    }
}
