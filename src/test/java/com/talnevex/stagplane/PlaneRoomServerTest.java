/*
 * Exercises the server's HTTP front over raw sockets. It checks token and client validation on
 * health, once-only event posting by id, polling after a sequence number, persistence of events
 * across a restart, and which jar files are served and with what content type.
 */
package com.talnevex.stagplane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlaneRoomServerTest
{
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private TestServer room;

    @Before public void start() throws IOException
    {
        room = new TestServer(folder.getRoot().toPath().resolve("room.log"));
    }

    @After public void stop()
    {
        room.server.stop();
    }

    @Test public void healthChecksTokenAndClient() throws IOException
    {
        // call adds no token of its own, so this wrong one is refused with 401.
        assertEquals(401, room.call("GET", "/api/health?token=wrong&client=abcdef", null).status);
        // A client value such as a! is refused with 400.
        assertEquals(400, room.api("GET", "/api/health", "a!", null).status);
        // Health accepts only GET.
        assertEquals(405, room.api("POST", "/api/health", "abcdef", "").status);
        TestServer.Answer health = room.api("GET", "/api/health", "abcdef", null);
        assertEquals(200, health.status);
        // latest is 0 because nothing has been posted; active is 1 with a single client calling.
        assertEquals("{\"ok\":true,\"latest\":0,\"active\":1}", health.body);
    }

    @Test public void eventIsPostedOnceAndPolledBack() throws IOException
    {
        // The first event posted gets sequence 1.
        TestServer.Answer posted = room.api("POST", "/api/event?id=event-0001", "abcdef", "c2VhbGVk");
        assertTrue(posted.body, posted.body.startsWith("{\"ok\":true,\"seq\":1,\"duplicate\":false"));
        // Posting the same id again returns the same sequence, marked duplicate.
        TestServer.Answer again = room.api("POST", "/api/event?id=event-0001", "abcdef", "c2VhbGVk");
        assertTrue(again.body, again.body.startsWith("{\"ok\":true,\"seq\":1,\"duplicate\":true"));
        // A body that is not Base64 is refused, as is an id like bad.
        assertEquals(400, room.api("POST", "/api/event?id=event-0002", "abcdef", "not base64!").status);
        assertEquals(400, room.api("POST", "/api/event?id=bad", "abcdef", "c2VhbGVk").status);
        // Polling after 0 returns the one stored event with its id and payload unchanged.
        assertTrue(room.api("GET", "/api/poll?after=0", "abcdef", null).body
                .endsWith("\"events\":[{\"seq\":1,\"id\":\"event-0001\",\"payload\":\"c2VhbGVk\"}]}"));
    }

    @Test public void eventsOutliveRestart() throws IOException
    {
        room.api("POST", "/api/event?id=event-0001", "abcdef", "Zmlyc3Q");
        room.api("POST", "/api/event?id=event-0002", "abcdef", "c2Vjb25k");
        // After a restart, polling after 1 returns only the second event from the log.
        room.restart();
        assertTrue(room.api("GET", "/api/poll?after=1", "abcdef", null).body
                .endsWith("\"events\":[{\"seq\":2,\"id\":\"event-0002\",\"payload\":\"c2Vjb25k\"}]}"));
    }

    @Test public void onlyListedFilesInTheJarAreServed() throws IOException
    {
        // Files are served by list: 001.glb exists but 151.glb and pom.xml are 404.
        assertEquals(404, room.call("GET", "/game/assets/dex/151.glb", null).status);
        assertEquals(404, room.call("GET", "/pom.xml", null).status);
        // Pages accept only GET.
        assertEquals(405, room.call("POST", "/", "").status);
        assertEquals("model/gltf-binary", room.call("GET", "/game/assets/dex/001.glb", null).contentType);
    }

    @Test public void roomPageComesFromTheJar() throws IOException
    {
        TestServer.Answer page = room.call("GET", "/", null);
        assertEquals(200, page.status);
        assertEquals("text/html; charset=utf-8", page.contentType);
        assertEquals("text/javascript; charset=utf-8", room.call("GET", "/app.js", null).contentType);
    }

    @Test public void gamePageComesFromTheJar() throws IOException
    {
        // /game and /game/ both serve the game page.
        assertTrue(room.call("GET", "/game", null).body.contains("/game/flight.js"));
        assertEquals("text/html; charset=utf-8", room.call("GET", "/game/", null).contentType);
        TestServer.Answer three = room.call("GET", "/game/vendor/three.module.js", null);
        assertEquals(200, three.status);
        assertEquals("text/javascript; charset=utf-8", three.contentType);
    }
}
