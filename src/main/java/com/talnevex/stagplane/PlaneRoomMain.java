/*
 * Starts the room server from command-line arguments, serving web/ files out of the jar's
 * resources. It prints the room and captain links, then parks the main thread until shutdown, when
 * a hook stops the server.
 */
package com.talnevex.stagplane;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The start: java -jar plane-room.jar [port] [token] [log file].
 */
public final class PlaneRoomMain
{
    /**
     * Serves the files under web/ in the jar's own resources.
     */
    static final class JarAssets implements PlaneRoomServer.AssetProvider
    {
        /**
         * Returns null for a resource that is not there; otherwise reads it fully into memory.
         */
        @Override public PlaneRoomServer.Asset load(String relativePath) throws IOException
        {
            InputStream input = PlaneRoomMain.class.getClassLoader().getResourceAsStream("web/" + relativePath);
            if (input == null) return null;
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read reports end of stream.
                for (int read; (read = input.read(buffer)) > 0; ) bytes.write(buffer, 0, read);
                return new PlaneRoomServer.Asset(bytes.toByteArray(), contentType(relativePath));
            }
            finally { input.close(); }
        }

        /**
         * Chooses by the text after the last dot, case-sensitively. A path with no dot compares
         * the whole path, and anything unmatched is octet-stream.
         */
        private static String contentType(String path)
        {
            String extension = path.substring(path.lastIndexOf('.') + 1);
            if (extension.equals("html")) return "text/html; charset=utf-8";
            if (extension.equals("js")) return "text/javascript; charset=utf-8";
            if (extension.equals("css")) return "text/css; charset=utf-8";
            if (extension.equals("json")) return "application/json; charset=utf-8";
            if (extension.equals("tsv")) return "text/tab-separated-values; charset=utf-8";
            if (extension.equals("glb")) return "model/gltf-binary";
            if (extension.equals("txt")) return "text/plain; charset=utf-8";
            return "application/octet-stream";
        }
    }

    private PlaneRoomMain() { }

    public static void main(String[] args) throws Exception
    {
        // A non-numeric port argument throws here, before anything starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // Without a token argument a fresh one is generated; it is only visible in the links
        // printed below.
        String token = args.length > 1 ? args[1] : PlaneRoomServer.newGameCapability();
        Path log = Paths.get(args.length > 2 ? args[2] : "plane-room.log");
        final PlaneRoomServer server = new PlaneRoomServer(port, token, log, new JarAssets());
        server.start();
        // Stops the server on Ctrl-C or a normal exit.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
        {
            @Override public void run() { server.stop(); }
        }));
        // getPort reports the bound port, which matters when port 0 was requested.
        String base = "http://127.0.0.1:" + server.getPort();
        System.out.println("Room: " + base + "/#token=" + token);
        // The captain link adds the admin capability in the fragment, next to the room token.
        System.out.println("Captain's game: " + base + "/game#token=" + token + "&captain="
                + server.gameAdminCapability());
        System.out.flush();
        // The server's threads are daemons, so this thread keeps the program alive until Ctrl-C.
        Thread.currentThread().join();
    }
}
