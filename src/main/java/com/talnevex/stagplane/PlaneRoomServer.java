/*
 * Serves a small HTTP/1.1 protocol on a raw ServerSocket: fixed static assets, a token-guarded
 * event relay with long polling, and a game API handed to GameWorld. An accept thread passes each
 * connection to a bounded worker pool, and each worker reads one request, routes it, writes one
 * response marked Connection: close, and closes the socket. Accepted events live in a deque and an
 * id map guarded by eventLock; each is written durably to the log file before the poster gets an
 * answer, and notifyAll wakes waiting pollers. start() reloads the log before binding, and stop()
 * wakes pollers, closes every socket and the pool, and clears presence and rate state.
 */
package com.talnevex.stagplane;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class PlaneRoomServer
{
    /**
     * serveAsset turns a null result from load into a 404; an IOException travels up to
     * serveSocket, which drops the connection without writing a response.
     */
    public interface AssetProvider
    {
        Asset load(String relativePath) throws IOException;
    }

    public static final class Asset
    {
        public final byte[] bytes;
        public final String contentType;

        /**
         * Both fields are required; the byte array is kept as given, not copied.
         */
        public Asset(byte[] bytes, String contentType)
        {
            if (bytes == null || contentType == null) throw new IllegalArgumentException("Asset fields cannot be null");
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    /**
     * Caps both the request Content-Length and the decoded size of an event envelope.
     */
    private static final int MAX_BODY_BYTES = 32 * 1024;
    /**
     * readHeaders answers 431 once more than this many bytes are buffered without reaching the
     * blank line that ends the headers.
     */
    private static final int MAX_HEADER_BYTES = 16 * 1024;
    /**
     * The number of events kept in memory and in the compacted log; older events drop off the
     * front.
     */
    private static final int MAX_EVENTS = 1_000;
    /**
     * New clients beyond this count are served but not recorded, so activeClients never reports
     * more than 64.
     */
    private static final int MAX_PRESENCE = 64;
    /**
     * A client far behind gets the oldest 1000 newer events and can use the returned latest value
     * to see that more remain.
     */
    private static final int MAX_POLL_EVENTS = 1_000;
    private static final long POLL_TIMEOUT_MS = 20_000;
    /**
     * A client not seen for more than 30 seconds stops counting as active.
     */
    private static final long PRESENCE_TTL_MS = 30_000;
    /**
     * With the default bucket, an idle address can post 40 events at once and then about one every
     * 125 ms (8 per second).
     */
    private static final double RATE_CAPACITY = 40.0;
    private static final double RATE_PER_SECOND = 8.0;
    /**
     * A bucket unused for more than five minutes may be pruned when a new address needs a bucket.
     */
    private static final long RATE_BUCKET_TTL_NANOS = TimeUnit.MINUTES.toNanos(5);
    /**
     * Applies to each bucket map on its own; a new address is refused while 256 non-stale buckets
     * exist.
     */
    private static final int MAX_RATE_BUCKETS = 256;
    /**
     * The pool runs 24 threads and queues up to 64 more tasks, so 24 + 64 = 88 connections can be
     * held at once, and an 89th is answered 503 busy.
     */
    private static final int MAX_WORKERS = 24;
    /**
     * Event ids are 8 to 128 URL-safe characters, so they can hold no tab or newline and never
     * break the log's line format.
     */
    private static final Pattern EVENT_ID = Pattern.compile("[A-Za-z0-9_-]{8,128}");
    /**
     * 43691 base64 characters decode to at most 32768 bytes (43688 / 4 × 3 = 32766, plus 2 for the
     * last three characters), which equals MAX_BODY_BYTES.
     */
    private static final Pattern BASE64_URL = Pattern.compile("[A-Za-z0-9_-]{1,43691}");

    /**
     * One accepted event; line() is its log record: sequence, id and payload separated by tabs and
     * ended by a newline, which loadLog splits back into exactly three fields.
     */
    private static final class Event
    {
        final long sequence;
        final String id;
        final String payload;
        Event(long sequence, String id, String payload)
        {
            this.sequence = sequence;
            this.id = id;
            this.payload = payload;
        }
        String line()
        {
            return sequence + "\t" + id + "\t" + payload + "\n";
        }
    }

    /**
     * A token bucket for one remote address; take and isStale are synchronized because concurrent
     * requests from the same address share one bucket.
     */
    private static final class RateBucket
    {
        private final double capacity;
        private final double rate;
        private double tokens;
        private long lastNanos;

        RateBucket(long nanosNow)
        {
            this(nanosNow, RATE_CAPACITY, RATE_PER_SECOND);
        }

        RateBucket(long nanosNow, double capacity, double rate)
        {
            this.capacity = capacity;
            this.rate = rate;
            tokens = capacity;
            lastNanos = nanosNow;
        }

        /**
         * Refills in proportion to the time since the last call, up to capacity, then spends one
         * token. For example, an empty default bucket holds 0.5 s × 8 = 4 tokens half a second
         * later. An earlier nanoTime passed in by a racing caller adds nothing, because elapsed
         * time is clamped at zero.
         */
        synchronized boolean take(long nanosNow)
        {
            double elapsed = Math.max(0L, nanosNow - lastNanos) / 1_000_000_000.0;
            tokens = Math.min(capacity, tokens + elapsed * rate);
            lastNanos = nanosNow;
            if (tokens < 1.0) return false;
            tokens -= 1.0;
            return true;
        }

        /**
         * Staleness is measured from the last take, not from creation.
         */
        synchronized boolean isStale(long nanosNow)
        {
            return nanosNow - lastNanos > RATE_BUCKET_TTL_NANOS;
        }
    }

    /**
     * Guards events, eventsById and latestSequence, and is the monitor that pollers wait on and
     * posters notify.
     */
    private final Object eventLock = new Object();
    private final ArrayDeque<Event> events = new ArrayDeque<Event>();
    /**
     * Holds only retained ids, so an id whose event was trimmed away is accepted again as a new
     * event.
     */
    private final Map<String, Event> eventsById = new HashMap<String, Event>();
    /**
     * Client id to last-seen wall-clock milliseconds.
     */
    private final ConcurrentHashMap<String, Long> presence = new ConcurrentHashMap<String, Long>();
    private final ConcurrentHashMap<String, RateBucket> rateBuckets = new ConcurrentHashMap<String, RateBucket>();
    /**
     * Tracked so stop() can close connections that are still being served.
     */
    private final Set<Socket> openSockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private final String token;
    /**
     * Precomputed for the byte comparison in tokenMatches.
     */
    private final byte[] tokenBytes;
    private final Path logFile;
    private final AssetProvider assets;
    private final GameWorld.Clock gameClock;
    /**
     * A per-instance secret that a loopback caller must present to act as captain in the game API.
     */
    private final String gameAdminCapability;
    private final ConcurrentHashMap<String, RateBucket> gameRateBuckets =
            new ConcurrentHashMap<String, RateBucket>();
    private final int requestedPort;
    private volatile ServerSocket serverSocket;
    private volatile Thread acceptThread;
    private volatile ThreadPoolExecutor workers;
    private volatile boolean running;
    private volatile int boundPort;
    /**
     * The highest sequence accepted or loaded, guarded by eventLock; it keeps rising while old
     * events are trimmed, so sequences are never reused except when a failed persist is rolled
     * back.
     */
    private long latestSequence;
    /**
     * Created lazily under the instance monitor by gameWorld().
     */
    private GameWorld game;

    /**
     * Port 0 is allowed and binds an ephemeral port, which getPort() reports after start().
     */
    public PlaneRoomServer(int port, String token, Path logFile, AssetProvider assets,
                           GameWorld.Clock gameClock)
    {
        if (port < 0 || port > 65_535) throw new IllegalArgumentException("Invalid port");
        if (token == null || token.isEmpty()) throw new IllegalArgumentException("Token is required");
        if (logFile == null || assets == null || gameClock == null)
            throw new IllegalArgumentException("Log, assets and game clock are required");
        requestedPort = port;
        this.token = token;
        tokenBytes = token.getBytes(StandardCharsets.UTF_8);
        this.logFile = logFile;
        this.assets = assets;
        this.gameClock = gameClock;
        // A new capability is drawn for each construction, so every instance has its own.
        gameAdminCapability = newGameCapability();
    }

    public String gameAdminCapability()
    {
        return gameAdminCapability;
    }

    /**
     * 24 random bytes encode to 32 URL-safe base64 characters without padding.
     */
    static String newGameCapability()
    {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Synchronized on the instance, the same monitor that start and stop use, so concurrent game
     * requests create only one GameWorld. If construction throws, game stays null, the next call
     * tries again, and handleGame answers 503.
     */
    private synchronized GameWorld gameWorld() throws IOException
    {
        if (game == null)
            game = new GameWorld(assets, GameWorld.fileLedger(logFile, token), gameClock);
        return game;
    }

    /**
     * Uses wall-clock time as the game clock.
     */
    public PlaneRoomServer(int port, String token, Path logFile, AssetProvider assets)
    {
        this(port, token, logFile, assets, new GameWorld.Clock()
        {
            @Override public long now() { return System.currentTimeMillis(); }
        });
    }

    /**
     * Does nothing while already running. The log is loaded before binding, so the first poll
     * already sees the stored history.
     */
    public synchronized void start() throws IOException
    {
        if (running) return;
        loadLog();
        final ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        try
        {
            // Backlog of 64 pending connections.
            listener.bind(new InetSocketAddress(requestedPort), 64);
        }
        catch (IOException failure)
        {
            // A failed bind, such as a port in use, must not leak the new socket.
            listener.close();
            throw failure;
        }
        boundPort = listener.getLocalPort();
        serverSocket = listener;
        // AbortPolicy throws RejectedExecutionException when all 24 threads are busy and the
        // 64-slot queue is full, and acceptLoop turns that into a 503 busy reply.
        workers = new ThreadPoolExecutor(MAX_WORKERS, MAX_WORKERS, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(64), daemonFactory("plane-room-worker"),
                new ThreadPoolExecutor.AbortPolicy());
        // Idle threads, core ones included, exit after 30 seconds.
        workers.allowCoreThreadTimeOut(true);
        // Set before the accept thread starts, so its loop condition holds from its first pass.
        running = true;
        acceptThread = daemonFactory("plane-room-accept").newThread(new Runnable()
        {
            @Override public void run() { acceptLoop(listener); }
        });
        acceptThread.start();
    }

    /**
     * The order matters: clearing running and calling notifyAll wakes long polls, closing the
     * listener ends acceptLoop, closing open sockets breaks blocked reads, shutdownNow interrupts
     * workers, and only then is shared client state cleared. Retained events stay in memory, but
     * the next start() reloads them from the log.
     */
    public synchronized void stop()
    {
        // Returns early only when neither the running flag nor a listener is left.
        if (!running && serverSocket == null) return;
        running = false;
        synchronized (eventLock) { eventLock.notifyAll(); }
        ServerSocket listener = serverSocket;
        serverSocket = null;
        if (listener != null) try { listener.close(); } catch (IOException ignored) { }
        for (Socket socket : openSockets)
        {
            try { socket.close(); } catch (IOException ignored) { }
        }
        openSockets.clear();
        ThreadPoolExecutor pool = workers;
        workers = null;
        if (pool != null)
        {
            pool.shutdownNow();
            try { pool.awaitTermination(2, TimeUnit.SECONDS); }
            catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        Thread acceptor = acceptThread;
        acceptThread = null;
        // Skips the join when stop() runs on the accept thread itself, which would otherwise wait
        // on its own thread for two seconds.
        if (acceptor != null && acceptor != Thread.currentThread())
        {
            try { acceptor.join(2_000); }
            catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        presence.clear();
        rateBuckets.clear();
        gameRateBuckets.clear();
        if (game != null) game.disconnectAll();
        boundPort = 0;
    }

    public int getPort() { return boundPort; }

    /**
     * Prunes expired entries first, so the count covers clients seen in the last 30 seconds.
     */
    public int activeClients()
    {
        prunePresence(System.currentTimeMillis());
        return presence.size();
    }

    private void acceptLoop(ServerSocket listener)
    {
        while (running)
        {
            try
            {
                // Blocks until a connection arrives or the listener is closed.
                final Socket socket = listener.accept();
                try
                {
                    // A client that stalls while sending its request times out after 25 seconds
                    // and frees its worker; the long-poll wait is not a read, so this timeout does
                    // not cut it short.
                    socket.setSoTimeout(25_000);
                    socket.setTcpNoDelay(true);
                }
                catch (SocketException reset)
                {
                    // A peer that reset at once is closed here rather than leaked.
                    try { socket.close(); } catch (IOException ignored) { }
                    continue;
                }
                // Registered before being queued, so stop() can close a connection that is still
                // waiting for a worker.
                openSockets.add(socket);
                try
                {
                    ThreadPoolExecutor pool = workers;
                    // A missing pool, after stop(), is treated like a full one.
                    if (pool == null) throw new RejectedExecutionException();
                    pool.execute(new Runnable()
                    {
                        @Override public void run() { serveSocket(socket); }
                    });
                }
                catch (RejectedExecutionException busy)
                {
                    writeBusyAndClose(socket);
                }
            }
            catch (SocketException expected)
            {
                // Closing the listener in stop() makes accept throw SocketException, which ends
                // this loop; any other SocketException, such as running out of descriptors, must
                // not stop the listener.
                if (listener.isClosed()) running = false;
            }
            catch (IOException failure)
            {
                // A failed accept must not stop the listener.
            }
        }
    }

    /**
     * Serves exactly one request per connection. An HttpError raised while parsing or routing
     * becomes a JSON error reply; any other IOException, a read timeout included, closes the
     * connection with no reply. The finally block always unregisters and closes the socket.
     */
    private void serveSocket(Socket socket)
    {
        try
        {
            InputStream input = new BufferedInputStream(socket.getInputStream());
            OutputStream output = new BufferedOutputStream(socket.getOutputStream());
            // A null request means the peer closed before sending any byte.
            Request request = readRequest(input, socket);
            if (request != null) route(request, output);
            output.flush();
        }
        catch (HttpError failure)
        {
            try
            {
                OutputStream output = new BufferedOutputStream(socket.getOutputStream());
                sendJson(output, failure.status, "{\"ok\":false,\"error\":\""
                        + json(failure.getMessage()) + "\"}", null);
                output.flush();
            }
            catch (IOException ignored) { }
        }
        catch (IOException ignored) { }
        finally
        {
            openSockets.remove(socket);
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Header bytes are decoded as ISO-8859-1, so each byte maps to one char. The request line must
     * have exactly three space-separated parts, for example "GET /api/poll?after=5 HTTP/1.1".
     * Header names are lower-cased, and a repeated header keeps its last value. Transfer-Encoding
     * is refused, so only Content-Length frames a body; a POST without it gets 411, and a GET
     * without it has an empty body.
     */
    private Request readRequest(InputStream input, Socket socket) throws IOException, HttpError
    {
        byte[] rawHeaders = readHeaders(input);
        if (rawHeaders == null) return null;
        String header = new String(rawHeaders, StandardCharsets.ISO_8859_1);
        // Trailing empty strings are dropped by split, so input made only of line breaks yields no
        // lines and a 400.
        String[] lines = header.split("\\r\\n");
        if (lines.length == 0) throw new HttpError(400, "bad_request");
        String[] first = lines[0].split(" ");
        if (first.length != 3 || !first[2].startsWith("HTTP/1.")) throw new HttpError(400, "bad_request");

        Map<String, String> headers = new HashMap<String, String>();
        for (int index = 1; index < lines.length; index++)
        {
            if (lines[index].isEmpty()) continue;
            int colon = lines[index].indexOf(':');
            // A line with no colon, or a colon in first place, has no header name.
            if (colon <= 0) throw new HttpError(400, "bad_header");
            headers.put(lines[index].substring(0, colon).trim().toLowerCase(Locale.US),
                    lines[index].substring(colon + 1).trim());
        }
        if (headers.containsKey("transfer-encoding")) throw new HttpError(400, "transfer_encoding_not_supported");

        int bodyLength = 0;
        if (headers.containsKey("content-length"))
        {
            try { bodyLength = Integer.parseInt(headers.get("content-length")); }
            catch (NumberFormatException ignored) { throw new HttpError(400, "bad_content_length"); }
            if (bodyLength < 0) throw new HttpError(400, "bad_content_length");
            if (bodyLength > MAX_BODY_BYTES) throw new HttpError(413, "body_too_large");
        }
        else if ("POST".equals(first[0]))
        {
            throw new HttpError(411, "length_required");
        }

        // The body is read until it is complete; a peer that closes early raises EOFException, and
        // the connection is dropped.
        byte[] body = new byte[bodyLength];
        int offset = 0;
        while (offset < bodyLength)
        {
            int read = input.read(body, offset, bodyLength - offset);
            if (read < 0) throw new EOFException("Truncated request body");
            offset += read;
        }
        // This address string is the key for both rate-bucket maps and for the loopback check on
        // captain requests.
        String remote = socket.getInetAddress() == null ? "unknown" : socket.getInetAddress().getHostAddress();
        return new Request(first[0], first[1], body, remote, headers.get("origin"),
                headers.get("x-game-captain"));
    }

    /**
     * Reads one byte at a time, so body bytes stay in the stream for readRequest. state counts
     * progress through CR LF CR LF: 1 after CR, 2 after CR LF, 3 after CR LF CR, 4 when complete.
     * Any other byte resets to 0, and a stray CR restarts at 1; for example, "\r\r\n\r\n" moves
     * through 1, 1, 2, 3, 4. At end of stream it returns null if nothing was read, and otherwise
     * the partial header, which readRequest parses as it is.
     */
    private static byte[] readHeaders(InputStream input) throws IOException, HttpError
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int state = 0;
        // The check runs before each byte, so up to 16385 bytes can be buffered before the 431.
        while (output.size() <= MAX_HEADER_BYTES)
        {
            int value = input.read();
            if (value < 0) return output.size() == 0 ? null : output.toByteArray();
            output.write(value);
            state = (state == 0 || state == 2) && value == '\r' ? state + 1
                  : (state == 1 || state == 3) && value == '\n' ? state + 1
                  : value == '\r' ? 1 : 0;
            if (state == 4) return output.toByteArray();
        }
        throw new HttpError(431, "headers_too_large");
    }

    /**
     * API requests are checked in a fixed order: method, then token, then client id. The client is
     * marked present before endpoint dispatch, so even a 404 or 405 on an API path counts it as
     * active. The path is already URL-decoded here. All other paths are static assets and accept
     * only GET.
     */
    private void route(Request request, OutputStream output) throws IOException, HttpError
    {
        ParsedTarget target = parseTarget(request.target);
        if (target.path.startsWith("/api/"))
        {
            if (!"GET".equals(request.method) && !"POST".equals(request.method))
            {
                sendJson(output, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}", "GET, POST");
                return;
            }
            if (!tokenMatches(target.query.get("token")))
            {
                sendJson(output, 401, "{\"ok\":false,\"error\":\"unauthorized\"}", null);
                return;
            }
            String client = target.query.get("client");
            if (!validClient(client))
            {
                sendJson(output, 400, "{\"ok\":false,\"error\":\"invalid_client\"}", null);
                return;
            }
            markPresent(client);

            if (target.path.startsWith("/api/game/")) { handleGame(request, target, client, output); return; }
            if ("/api/health".equals(target.path))
            {
                if (!"GET".equals(request.method))
                    sendJson(output, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}", "GET");
                else
                    sendJson(output, 200, statusJson(), null);
            }
            else if ("/api/poll".equals(target.path))
            {
                if (!"GET".equals(request.method))
                    sendJson(output, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}", "GET");
                else
                    handlePoll(target, output);
            }
            else if ("/api/event".equals(target.path))
            {
                if (!"POST".equals(request.method))
                    sendJson(output, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}", "POST");
                else
                    handleEvent(request, target, client, output);
            }
            else
            {
                sendJson(output, 404, "{\"ok\":false,\"error\":\"not_found\"}", null);
            }
            return;
        }
        if (!"GET".equals(request.method))
        {
            sendPlain(output, 405, "text/plain; charset=utf-8",
                    "Method Not Allowed".getBytes(StandardCharsets.UTF_8), "no-cache", "GET");
            return;
        }
        serveAsset(target.path, output);
    }

    /**
     * A missing after value means 0, which returns every retained event. The wait ends when a
     * newer sequence exists, 20 seconds pass, stop() runs or the thread is interrupted; a timeout
     * still answers 200 with an empty list. For example, with after=5 and latest 5, the request
     * waits until event 6 is posted and notifyAll returns [6].
     */
    private void handlePoll(ParsedTarget target, OutputStream output) throws IOException
    {
        String afterText = valueOr(target.query.get("after"), "0");
        long after;
        try { after = Long.parseLong(afterText); }
        catch (NumberFormatException ignored)
        {
            sendJson(output, 400, "{\"ok\":false,\"error\":\"invalid_after\"}", null);
            return;
        }
        if (after < 0)
        {
            sendJson(output, 400, "{\"ok\":false,\"error\":\"invalid_after\"}", null);
            return;
        }
        long deadline = System.currentTimeMillis() + POLL_TIMEOUT_MS;
        List<Event> matches;
        synchronized (eventLock)
        {
            while (running && latestSequence <= after)
            {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) break;
                // wait releases eventLock, which lets handleEvent append and notify meanwhile.
                try { eventLock.wait(remaining); }
                catch (InterruptedException failure)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Collected under the lock, so the deque is not changing during the scan; the JSON is
            // built after the lock is released.
            matches = eventsAfter(after);
        }
        sendJson(output, 200, pollJson(matches), null);
    }

    /**
     * Id and payload are checked before any locking. A repeated id returns the original sequence
     * with duplicate true and spends no rate token. A new event is given the next sequence,
     * appended, and written to disk while eventLock is held, so pollers and other posters wait for
     * the fsync. For example, a first post answers seq N with duplicate false, and a retry answers
     * seq N with duplicate true.
     */
    private void handleEvent(Request request, ParsedTarget target, String client, OutputStream output)
            throws IOException
    {
        String id = target.query.get("id");
        if (id == null || !EVENT_ID.matcher(id).matches())
        {
            sendJson(output, 400, "{\"ok\":false,\"error\":\"invalid_id\"}", null);
            return;
        }
        // Each non-ASCII byte decodes to a replacement character, which fails the base64 pattern
        // in validEnvelope.
        String payload = new String(request.body, StandardCharsets.US_ASCII);
        if (!validEnvelope(payload))
        {
            sendJson(output, 400, "{\"ok\":false,\"error\":\"invalid_payload\"}", null);
            return;
        }

        Event accepted;
        boolean duplicate;
        synchronized (eventLock)
        {
            accepted = eventsById.get(id);
            duplicate = accepted != null;
            if (!duplicate)
            {
                if (!takeRateToken(request.remoteAddress))
                {
                    sendJson(output, 429, "{\"ok\":false,\"error\":\"rate_limited\"}", null);
                    return;
                }
                // The pre-increment gives the first event on an empty log sequence 1.
                accepted = new Event(++latestSequence, id, payload);
                events.addLast(accepted);
                eventsById.put(id, accepted);
                // Persisting runs before trimming, so persistAccepted sees MAX_EVENTS + 1 entries
                // on overflow and knows to compact the file.
                try { persistAccepted(accepted); }
                catch (IOException fatal)
                {
                    // Undoes the append, the id entry and the sequence bump, so the failed event
                    // leaves no trace and its sequence is issued again.
                    events.removeLast();
                    eventsById.remove(id);
                    latestSequence--;
                    sendJson(output, 500, "{\"ok\":false,\"error\":\"persistence_failed\"}", null);
                    return;
                }
                while (events.size() > MAX_EVENTS)
                {
                    Event expired = events.removeFirst();
                    eventsById.remove(expired.id);
                }
                eventLock.notifyAll();
            }
        }
        // activeClients() is called after the lock is released.
        sendJson(output, 200, "{\"ok\":true,\"seq\":" + accepted.sequence + ",\"duplicate\":"
                + duplicate + ",\"active\":" + activeClients() + "}", null);
    }

    /**
     * Maps a fixed set of request paths to provider-relative names, with "/" becoming index.html;
     * any other path gets a 404 without calling the provider, so only these names and the matching
     * model paths ever reach load.
     */
    private void serveAsset(String path, OutputStream output) throws IOException
    {
        String relative;
        if ("/".equals(path)) relative = "index.html";
        else if ("/app.js".equals(path)) relative = "app.js";
        else if ("/style.css".equals(path)) relative = "style.css";
        else if ("/nacl-fast.min.js".equals(path)) relative = "nacl-fast.min.js";
        else if ("/game".equals(path) || "/game/".equals(path)) relative = "game/index.html";
        else if (gameAsset(path)) relative = path.substring(1);
        else
        {
            sendPlain(output, 404, "text/plain; charset=utf-8",
                    "Not Found".getBytes(StandardCharsets.UTF_8), "no-cache", null);
            return;
        }
        Asset asset = assets.load(relative);
        if (asset == null)
        {
            sendPlain(output, 404, "text/plain; charset=utf-8",
                    "Not Found".getBytes(StandardCharsets.UTF_8), "no-cache", null);
            return;
        }
        sendPlain(output, 200, asset.contentType, asset.bytes, "no-cache", null);
    }

    /**
     * The model pattern accepts only three-digit names from 001 to 151, for example 007 and 150,
     * but not 000, 7 or 152.
     */
    private static boolean gameAsset(String path)
    {
        if (path.matches("/game/assets/dex/(00[1-9]|0[1-9][0-9]|1[0-4][0-9]|150|151)\\.glb"))
            return true;
        return Arrays.asList("/game/index.html", "/game/flight.css", "/game/flight.js",
                "/game/net.js", "/game/practice.js", "/game/render.js", "/game/data/species.json",
                "/game/data/species.tsv", "/game/data/world.json", "/game/data/world.tsv",
                "/game/data/type-chart.json", "/game/data/type-chart.tsv", "/game/assets/trainers.glb",
                "/game/vendor/three.module.js", "/game/vendor/GLTFLoader.js",
                "/game/vendor/utils/BufferGeometryUtils.js", "/game/vendor/THREE-LICENSE.txt")
                .contains(path);
    }

    /**
     * Only join, state and action exist; state needs GET and the other two need POST. A POST body
     * must be a form in which every item has a non-empty name before '='; an empty body splits to
     * one empty item and gets invalid_form, and a repeated name gets duplicate_field. Game calls
     * have their own rate map with a 300-token burst refilling at 240 per second. GameError keeps
     * its own status, while an IOException from creating or calling the world becomes 503.
     */
    private void handleGame(Request request, ParsedTarget target, String client, OutputStream output)
            throws IOException, HttpError
    {
        String endpoint = target.path.substring("/api/game/".length());
        if (!endpoint.equals("join") && !endpoint.equals("state") && !endpoint.equals("action"))
        {
            sendJson(output, 404, "{\"ok\":false,\"error\":\"not_found\"}", null);
            return;
        }
        String requiredMethod = endpoint.equals("state") ? "GET" : "POST";
        if (!requiredMethod.equals(request.method))
        {
            sendJson(output, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}", requiredMethod);
            return;
        }
        Map<String, String> form = new LinkedHashMap<String, String>();
        if (!endpoint.equals("state"))
        {
            String text = new String(request.body, StandardCharsets.UTF_8);
            for (String item : text.split("&"))
            {
                int equals = item.indexOf('=');
                if (equals < 1) throw new HttpError(400, "invalid_form");
                String name = decode(item.substring(0, equals));
                if (form.containsKey(name)) throw new HttpError(400, "duplicate_field");
                form.put(name, decode(item.substring(equals + 1)));
            }
        }
        // Follows the same prune, cap and putIfAbsent steps as takeRateToken, but refuses with 429
        // instead of returning false.
        RateBucket bucket = gameRateBuckets.get(request.remoteAddress);
        if (bucket == null)
        {
            long now = System.nanoTime();
            for (Map.Entry<String, RateBucket> entry : gameRateBuckets.entrySet())
                if (entry.getValue().isStale(now)) gameRateBuckets.remove(entry.getKey(), entry.getValue());
            if (gameRateBuckets.size() >= MAX_RATE_BUCKETS)
                throw new HttpError(429, "game_rate_limited");
            RateBucket created = new RateBucket(now, 300, 240);
            RateBucket previous = gameRateBuckets.putIfAbsent(request.remoteAddress, created);
            bucket = previous == null ? created : previous;
        }
        if (!bucket.take(System.nanoTime()))
            throw new HttpError(429, "game_rate_limited");
        // Removed from the form so GameWorld never sees it, and so join's field check allows only
        // person and session; a form value takes precedence over the X-Game-Captain header.
        String suppliedCaptain = form.remove("captain");
        if (suppliedCaptain == null) suppliedCaptain = request.gameCaptain;
        // Captain rights need all four: a loopback peer, a missing or local Origin on the bound
        // port, a supplied capability, and a byte-for-byte match with gameAdminCapability.
        boolean captain = InetAddress.getByName(request.remoteAddress).isLoopbackAddress()
                && captainOrigin(request.origin)
                && suppliedCaptain != null
                && MessageDigest.isEqual(
                        gameAdminCapability.getBytes(StandardCharsets.UTF_8),
                        suppliedCaptain.getBytes(StandardCharsets.UTF_8));
        try
        {
            String body;
            GameWorld world = gameWorld();
            if (endpoint.equals("join"))
            {
                for (String name : form.keySet())
                    if (!name.equals("person") && !name.equals("session"))
                        throw new HttpError(400, "unexpected_field");
                body = world.join(client, form.get("person"), form.get("session"), captain);
            }
            else if (endpoint.equals("state"))
            {
                body = world.state(client, target.query.get("session"), captain);
            }
            else
            {
                body = world.action(client, target.query.get("session"), form, captain);
            }
            sendJson(output, 200, body, null);
        }
        catch (GameWorld.GameError failure)
        {
            sendJson(output, failure.status, "{\"ok\":false,\"error\":\""
                    + json(failure.getMessage()) + "\"}", null);
        }
        catch (IOException failure)
        {
            sendJson(output, 503, "{\"ok\":false,\"error\":\"game_unavailable\"}", null);
        }
    }

    private boolean captainOrigin(String origin)
    {
        return origin == null
                || origin.equals("http://127.0.0.1:" + boundPort)
                || origin.equals("http://localhost:" + boundPort)
                || origin.equals("http://[::1]:" + boundPort);
    }

    /**
     * Called under eventLock after the new event is appended but before trimming. While at most
     * 1000 events are held, it appends one line. Once there are 1001, it writes the newest 1000 to
     * a ".tmp" sibling, forces it to disk, and moves it over the log, so the file always matches
     * what is retained; from then on every new event rewrites the whole file.
     */
    private void persistAccepted(Event event) throws IOException
    {
        Path parent = logFile.getParent();
        if (parent != null) Files.createDirectories(parent);
        if (events.size() <= MAX_EVENTS)
        {
            appendDurably(logFile, event.line().getBytes(StandardCharsets.US_ASCII));
            return;
        }

        Path temporary = logFile.resolveSibling(logFile.getFileName().toString() + ".tmp");
        FileChannel channel = FileChannel.open(temporary, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        try
        {
            // For example, with 1001 events writeFrom is 1, so the oldest entry, which is about to
            // be trimmed, is skipped.
            int writeFrom = events.size() - MAX_EVENTS;
            int position = 0;
            for (Event retained : events)
            {
                if (position++ < writeFrom) continue;
                ByteBuffer buffer = ByteBuffer.wrap(retained.line().getBytes(StandardCharsets.US_ASCII));
                while (buffer.hasRemaining()) channel.write(buffer);
            }
            channel.force(true);
        }
        finally { channel.close(); }
        try
        {
            // An atomic replace is tried first; file systems without it fall back to a plain
            // replacing move.
            Files.move(temporary, logFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (AtomicMoveNotSupportedException ignored)
        {
            Files.move(temporary, logFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Creates the file if missing and writes the whole line before forcing it to disk.
     */
    static void appendDurably(Path file, byte[] line) throws IOException
    {
        FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        try
        {
            ByteBuffer buffer = ByteBuffer.wrap(line);
            while (buffer.hasRemaining()) channel.write(buffer);
            // force(true) makes the line durable before the client is told it was accepted.
            channel.force(true);
        }
        finally { channel.close(); }
    }

    /**
     * Rebuilds memory from the log and skips blank lines, lines without three fields, unparsable
     * or non-increasing sequences, and invalid ids or payloads, keeping the last 1000. For
     * example, sequences 1, 2, 2, 5 load as 1, 2, 5, and latestSequence becomes 5, so new events
     * go on from 6.
     */
    private void loadLog() throws IOException
    {
        synchronized (eventLock)
        {
            events.clear();
            eventsById.clear();
            latestSequence = 0;
            if (!Files.exists(logFile)) return;
            List<String> lines = Files.readAllLines(logFile, StandardCharsets.US_ASCII);
            for (String line : lines)
            {
                if (line.isEmpty()) continue;
                String[] fields = line.split("\\t", -1);
                if (fields.length != 3) continue;
                long sequence;
                try { sequence = Long.parseLong(fields[0]); }
                catch (NumberFormatException ignored) { continue; }
                if (sequence <= latestSequence || !EVENT_ID.matcher(fields[1]).matches()
                        || !validEnvelope(fields[2])) continue;
                Event event = new Event(sequence, fields[1], fields[2]);
                events.addLast(event);
                eventsById.put(event.id, event);
                latestSequence = sequence;
                while (events.size() > MAX_EVENTS)
                {
                    Event expired = events.removeFirst();
                    eventsById.remove(expired.id);
                }
            }
        }
    }

    /**
     * The caller must hold eventLock. Events are in ascending sequence order, so the result is
     * too, capped at MAX_POLL_EVENTS.
     */
    private List<Event> eventsAfter(long after)
    {
        ArrayList<Event> result = new ArrayList<Event>();
        for (Event event : events)
        {
            if (event.sequence <= after) continue;
            result.add(event);
            if (result.size() == MAX_POLL_EVENTS) break;
        }
        return result;
    }

    private String statusJson()
    {
        long latest;
        synchronized (eventLock) { latest = latestSequence; }
        // latest is copied under the lock, and the presence count is read outside it.
        return "{\"ok\":true,\"latest\":" + latest + ",\"active\":" + activeClients() + "}";
    }

    /**
     * latest is re-read here, so it can exceed the last sequence in matches if an event arrived
     * after the wait ended.
     */
    private String pollJson(List<Event> matches)
    {
        StringBuilder builder = new StringBuilder(128 + matches.size() * 96);
        long latestSnapshot;
        synchronized (eventLock) { latestSnapshot = latestSequence; }
        builder.append("{\"ok\":true,\"latest\":").append(latestSnapshot);
        builder.append(",\"active\":").append(activeClients()).append(",\"events\":[");
        for (int index = 0; index < matches.size(); index++)
        {
            if (index > 0) builder.append(',');
            Event event = matches.get(index);
            builder.append("{\"seq\":").append(event.sequence)
                    .append(",\"id\":\"").append(json(event.id))
                    .append("\",\"payload\":\"").append(json(event.payload)).append("\"}");
        }
        return builder.append("]}").toString();
    }

    /**
     * A new address first prunes stale buckets and is refused when 256 remain. putIfAbsent settles
     * a race in which two requests from one address create buckets at the same time, so both use
     * the same bucket.
     */
    private boolean takeRateToken(String remoteAddress)
    {
        long now = System.nanoTime();
        RateBucket bucket = rateBuckets.get(remoteAddress);
        if (bucket == null)
        {
            pruneRateBuckets(now);
            if (rateBuckets.size() >= MAX_RATE_BUCKETS) return false;
            RateBucket fresh = new RateBucket(now);
            RateBucket previous = rateBuckets.putIfAbsent(remoteAddress, fresh);
            bucket = previous == null ? fresh : previous;
        }
        return bucket.take(now);
    }

    private void pruneRateBuckets(long now)
    {
        for (Map.Entry<String, RateBucket> entry : rateBuckets.entrySet())
            if (entry.getValue().isStale(now)) rateBuckets.remove(entry.getKey(), entry.getValue());
    }

    /**
     * A known client is always refreshed; a new one is added only while fewer than 64 clients are
     * present after pruning.
     */
    private void markPresent(String client)
    {
        long now = System.currentTimeMillis();
        prunePresence(now);
        if (!presence.containsKey(client) && presence.size() >= MAX_PRESENCE) return;
        presence.put(client, now);
    }

    /**
     * The two-argument remove deletes an entry only if it still holds the time that was checked,
     * so a client refreshed meanwhile is kept.
     */
    private void prunePresence(long now)
    {
        for (Map.Entry<String, Long> entry : presence.entrySet())
            if (now - entry.getValue() > PRESENCE_TTL_MS) presence.remove(entry.getKey(), entry.getValue());
    }

    /**
     * MessageDigest.isEqual compares the full arrays, and its time does not depend on where the
     * first differing byte lies.
     */
    private boolean tokenMatches(String supplied)
    {
        if (supplied == null) return false;
        return MessageDigest.isEqual(tokenBytes, supplied.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 3 to 128 letters, digits, '_' or '-'.
     */
    private static boolean validClient(String client)
    {
        return client != null && client.length() >= 3 && client.length() <= 128
                && client.matches("[A-Za-z0-9_-]+");
    }

    /**
     * The pattern limits the alphabet and length, and the decoder rejects lengths it cannot
     * decode, such as a single character, which cannot form a byte. The decoded bytes must number
     * between 1 and MAX_BODY_BYTES.
     */
    private static boolean validEnvelope(String payload)
    {
        if (payload == null || !BASE64_URL.matcher(payload).matches()) return false;
        try
        {
            byte[] decoded = Base64.getUrlDecoder().decode(payload);
            return decoded.length > 0 && decoded.length <= MAX_BODY_BYTES;
        }
        catch (IllegalArgumentException ignored) { return false; }
    }

    /**
     * Splits at the first '?' and URL-decodes the path, so "%2F" becomes '/', and URLDecoder also
     * turns '+' into a space. For a repeated query name the first value wins, and a name without
     * '=' gets an empty value.
     */
    private static ParsedTarget parseTarget(String target) throws HttpError
    {
        int question = target.indexOf('?');
        String encodedPath = question < 0 ? target : target.substring(0, question);
        String query = question < 0 ? "" : target.substring(question + 1);
        String path = decode(encodedPath);
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (!query.isEmpty())
        {
            for (String item : query.split("&"))
            {
                int equals = item.indexOf('=');
                String name = decode(equals < 0 ? item : item.substring(0, equals));
                String value = decode(equals < 0 ? "" : item.substring(equals + 1));
                if (!values.containsKey(name)) values.put(name, value);
            }
        }
        return new ParsedTarget(path, values);
    }

    /**
     * Malformed percent escapes and other decoding failures become a 400 bad_url.
     */
    private static String decode(String value) throws HttpError
    {
        try { return URLDecoder.decode(value, "UTF-8"); }
        catch (Exception failure) { throw new HttpError(400, "bad_url"); }
    }

    static String json(String value)
    {
        StringBuilder builder = new StringBuilder(value.length() + 8);
        for (int index = 0; index < value.length(); index++)
        {
            char character = value.charAt(index);
            switch (character)
            {
                case '\\': builder.append("\\\\"); break;
                case '"': builder.append("\\\""); break;
                case '\b': builder.append("\\b"); break;
                case '\f': builder.append("\\f"); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '\t': builder.append("\\t"); break;
                default:
                    if (character < 0x20) builder.append(String.format(Locale.US, "\\u%04x", (int) character));
                    else builder.append(character);
            }
        }
        return builder.toString();
    }

    private static void sendJson(OutputStream output, int status, String json, String allow)
            throws IOException
    {
        sendPlain(output, status, "application/json; charset=utf-8",
                json.getBytes(StandardCharsets.UTF_8), "no-store", allow);
    }

    /**
     * Writes a complete HTTP/1.1 response with the body length in bytes and Connection: close,
     * matching one request per connection. A status missing from the table is given the reason
     * phrase "Error".
     */
    private static void sendPlain(OutputStream output, int status, String contentType,
                                  byte[] body, String cacheControl, String allow)
            throws IOException
    {
        String reason;
        switch (status)
        {
            case 200: reason = "OK"; break;
            case 400: reason = "Bad Request"; break;
            case 401: reason = "Unauthorized"; break;
            case 403: reason = "Forbidden"; break;
            case 404: reason = "Not Found"; break;
            case 405: reason = "Method Not Allowed"; break;
            case 409: reason = "Conflict"; break;
            case 411: reason = "Length Required"; break;
            case 413: reason = "Payload Too Large"; break;
            case 429: reason = "Too Many Requests"; break;
            case 431: reason = "Request Header Fields Too Large"; break;
            case 503: reason = "Service Unavailable"; break;
            case 500: reason = "Internal Server Error"; break;
            default: reason = "Error";
        }
        StringBuilder header = new StringBuilder();
        header.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        header.append("Content-Type: ").append(contentType).append("\r\n");
        header.append("Content-Length: ").append(body.length).append("\r\n");
        header.append("Cache-Control: ").append(cacheControl).append("\r\n");
        header.append("X-Content-Type-Options: nosniff\r\n");
        header.append("Referrer-Policy: no-referrer\r\n");
        header.append("Connection: close\r\n");
        if (allow != null) header.append("Allow: ").append(allow).append("\r\n");
        header.append("\r\n");
        output.write(header.toString().getBytes(StandardCharsets.US_ASCII));
        output.write(body);
    }

    /**
     * Daemon threads do not keep the JVM alive; the counter is synchronized so names stay unique
     * when threads are created concurrently.
     */
    private static ThreadFactory daemonFactory(final String name)
    {
        return new ThreadFactory()
        {
            private int number;
            @Override public synchronized Thread newThread(Runnable runnable)
            {
                Thread thread = new Thread(runnable, name + "-" + (++number));
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    private static String valueOr(String value, String fallback)
    {
        return value == null ? fallback : value;
    }

    /**
     * Runs on the accept thread, so a slow peer here delays the next accept.
     */
    private void writeBusyAndClose(Socket socket)
    {
        try
        {
            OutputStream output = new BufferedOutputStream(socket.getOutputStream());
            sendJson(output, 503, "{\"ok\":false,\"error\":\"busy\"}", null);
            output.flush();
        }
        catch (IOException ignored) { }
        finally
        {
            openSockets.remove(socket);
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * The parsed request line and body, plus the peer address and the only two headers routing
     * uses: Origin and X-Game-Captain.
     */
    private static final class Request
    {
        final String method;
        final String target;
        final byte[] body;
        final String remoteAddress;
        final String origin;
        final String gameCaptain;

        Request(String method, String target, byte[] body, String remoteAddress, String origin,
                String gameCaptain)
        {
            this.method = method;
            this.target = target;
            this.body = body;
            this.remoteAddress = remoteAddress;
            this.origin = origin;
            this.gameCaptain = gameCaptain;
        }
    }

    /**
     * The decoded path and the first value of each query name, in order of first appearance.
     */
    private static final class ParsedTarget
    {
        final String path;
        final Map<String, String> query;
        ParsedTarget(String path, Map<String, String> query)
        {
            this.path = path;
            this.query = query;
        }
    }

    /**
     * status becomes the HTTP status, and the message becomes the JSON error field in serveSocket.
     */
    private static final class HttpError extends Exception
    {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message)
        {
            super(message);
            this.status = status;
        }
    }
}
