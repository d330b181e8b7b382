/*
 * Runs a real PlaneRoomServer on a port chosen by the OS over a given log, with jar assets and a
 * clock read from the now field. Each call speaks minimal HTTP/1.1 over a fresh socket and splits
 * the reply into status, content type and body.
 */
package com.talnevex.stagplane;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The real server on port 0 over a test's log, with the start's AssetProvider and a clock the test
 * sets, called over plain HTTP as curl would.
 */
final class TestServer
{
    /**
     * Sent by api on every call; tests that must fail on the token use call directly.
     */
    static final String TOKEN = "test-token";

    static final class Answer
    {
        final int status;
        final String contentType;
        final String body;
        Answer(int status, String contentType, String body)
        {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /**
     * Starts at 0; tests set it to move flights and the wild rotation.
     */
    final AtomicLong now = new AtomicLong();
    private final Path log;
    /**
     * Replaced on restart, so tests must read it after restarting.
     */
    PlaneRoomServer server;

    TestServer(Path log) throws IOException
    {
        this.log = log;
        start();
    }

    /**
     * A new server on the same log, as after a restart of the program.
     */
    void restart() throws IOException
    {
        // The old server stops before the new one opens the same log and ledger.
        server.stop();
        start();
    }

    private void start() throws IOException
    {
        // Port 0 lets the OS pick a free port, which the test reads back through getPort.
        server = new PlaneRoomServer(0, TOKEN, log, new PlaneRoomMain.JarAssets(), new GameWorld.Clock()
        {
            @Override public long now() { return now.get(); }
        });
        server.start();
    }

    Answer api(String method, String route, String client, String body) throws IOException
    {
        // Appends token and client with & or ?, depending on whether the route already has a
        // query.
        return call(method, route + (route.contains("?") ? "&" : "?") + "token=" + TOKEN + "&client=" + client, body);
    }

    Answer call(String method, String target, String body) throws IOException
    {
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        Socket socket = new Socket("127.0.0.1", server.getPort());
        try
        {
            OutputStream output = socket.getOutputStream();
            // Content-Length is always sent, as 0 for a request without a body.
            output.write((method + " " + target + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: "
                    + content.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            output.write(content);
            output.flush();
            // The server closes the connection after each answer.
            InputStream input = socket.getInputStream();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until the server closes the connection.
            for (int read; (read = input.read(buffer)) > 0; ) received.write(buffer, 0, read);
            String text = new String(received.toByteArray(), StandardCharsets.UTF_8);
            int split = text.indexOf("\r\n\r\n");
            String head = text.substring(0, split);
            int type = head.indexOf("Content-Type: ");
            // In "HTTP/1.1 200 OK" the status sits at characters 9 to 11. The content type runs
            // from after the 14-character "Content-Type: " to the end of that line.
            return new Answer(Integer.parseInt(head.substring(9, 12)),
                    head.substring(type + 14, head.indexOf("\r\n", type)), text.substring(split + 4));
        }
        finally { socket.close(); }
    }

    static String session(String json)
    {
        // Pulls the session value out with a regex; if there is none, the input comes back
        // unchanged.
        return json.replaceFirst(".*\"session\":\"([^\"]+)\".*", "$1");
    }
}
