/*
 * A small stand-in for a Snapmaker machine, written for trying and testing this project on loopback
 * only: every socket it opens is bound to 127.0.0.1. It speaks the protocol of the snapmaker
 * package. A UDP "discover" datagram on port 20054 gets a reply in the form
 * SnapmakerDiscovery.parseReply reads, naming 127.0.0.1. The HTTP API on port 8080 issues a random
 * token on connect (or accepts a token it issued), answers status with 204 until the stand-in
 * approves the token itself after a configurable wait and with 200 afterwards, stores each
 * multipart upload byte for byte under the name it carries in the folder given at start and refuses
 * an unknown token with 403. A disconnect ends the session but leaves an approved token valid, so a
 * later connect with that token needs no new approval; tokens last until the stand-in stops. Start
 * it with
 *
 *   java -cp target/classes com.lanririx.cnc.stubs.SnapmakerStandIn --folder=DIR \
 *        [--approve-after-ms=N]
 *
 * and start the program with -Dcnc.snapmaker.discovery.addresses=127.0.0.1 so discovery asks it.
 */
package com.lanririx.cnc.stubs;

import com.lanririx.cnc.snapmaker.SnapmakerDiscovery;
import com.lanririx.cnc.snapmaker.SnapmakerHttpConnection;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in Snapmaker on 127.0.0.1, on the fixed ports the client uses
 * ({@link SnapmakerDiscovery#PORT} and {@link SnapmakerHttpConnection#PORT}).
 *
 * <p>Started from the command line by {@link #main}, or from a test by {@link #start} and stopped
 * by {@link #close}.
 */
public final class SnapmakerStandIn implements AutoCloseable {

    private static final String HOST = "127.0.0.1";
    private static final String NAME = "Snapmaker stand-in";
    private static final String MODEL = "Stand-in (HTTP)";
    private static final String STATUS = "IDLE";

    private static final Pattern BOUNDARY =
            Pattern.compile("(?i)multipart/form-data\\s*;.*boundary=\"?([^\";]+)\"?");
    private static final Pattern DISPOSITION =
            Pattern.compile("(?i);\\s*(name|filename)=\"([^\"]*)\"");
    private static final byte[] HEADERS_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    private record Reply(int code, String json) {}

    private record Part(String fileName, byte[] content) {}

    private static final Reply FORBIDDEN = error(403, "Unknown token");

    private final Path folder;
    private final long approveAfterNanos;
    /** Issued tokens, each with the System.nanoTime from which it counts as approved. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final DatagramSocket discovery;
    private final HttpServer http;
    /** One virtual thread per exchange, so heartbeats are answered while an upload is stored. */
    private final ExecutorService workers = Executors.newVirtualThreadPerTaskExecutor();

    private SnapmakerStandIn(Path folder, long approveAfterMs) throws IOException {
        this.folder = Files.createDirectories(folder).toAbsolutePath().normalize();
        this.approveAfterNanos = TimeUnit.MILLISECONDS.toNanos(approveAfterMs);
        discovery = new DatagramSocket(new InetSocketAddress(HOST, SnapmakerDiscovery.PORT));
        try {
            http = HttpServer.create(new InetSocketAddress(HOST, SnapmakerHttpConnection.PORT), 0);
        } catch (IOException ex) {
            discovery.close();
            throw ex;
        }
        http.createContext("/api/v1/", this::handle);
        http.setExecutor(workers);
        http.start();
        Thread.ofPlatform().daemon().name("snapmaker-stand-in-discovery")
                .start(this::answerDiscovery);
    }

    /**
     * Starts a stand-in on 127.0.0.1.
     *
     * @param folder         where uploads are stored; created when missing
     * @param approveAfterMs how long after connect a new token counts as approved (0: at once)
     */
    public static SnapmakerStandIn start(Path folder, long approveAfterMs) throws IOException {
        return new SnapmakerStandIn(folder, approveAfterMs);
    }

    /** Stops answering discovery and HTTP. */
    @Override
    public void close() {
        discovery.close();
        http.stop(0);
        workers.shutdownNow();
    }

    /** Options: {@code --folder=DIR} (required), {@code --approve-after-ms=N} (default 1500). */
    public static void main(String[] args) throws Exception {
        Path folder = null;
        long approveAfterMs = 1500;
        for (String arg : args) {
            if (arg.startsWith("--folder=")) {
                folder = Path.of(arg.substring("--folder=".length()));
            } else if (arg.startsWith("--approve-after-ms=")) {
                approveAfterMs = Long.parseLong(arg.substring("--approve-after-ms=".length()));
            } else {
                // An unknown option shows the usage.
                folder = null;
                break;
            }
        }
        if (folder == null) {
            System.err.println("Usage: SnapmakerStandIn --folder=DIR [--approve-after-ms=N]");
            System.exit(2);
        }
        SnapmakerStandIn standIn = start(folder, approveAfterMs);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
        log("listening on " + HOST + " (UDP " + SnapmakerDiscovery.PORT + ", HTTP "
                + SnapmakerHttpConnection.PORT + "), storing uploads in " + standIn.folder);
        Thread.currentThread().join();
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[1024];
        while (!discovery.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                discovery.receive(packet);
                String message = new String(packet.getData(), packet.getOffset(),
                        packet.getLength(), StandardCharsets.US_ASCII);
                if (!message.equals("discover")) continue;
                byte[] reply = (NAME + "@" + discovery.getLocalAddress().getHostAddress()
                        + "|model:" + MODEL + "|status:" + STATUS + "|SACP:0")
                        .getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException ex) {
                // Closing the socket ends the loop; a failed reply is dropped like a lost datagram.
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String form = new String(body, StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getRawQuery();
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            Reply reply;
            try {
                reply = switch (request) {
                    case "POST /api/v1/connect" -> connect(fields(form).get("token"));
                    case "GET /api/v1/status" -> status(fields(query).get("token"));
                    case "POST /api/v1/upload" ->
                            upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                    case "POST /api/v1/disconnect" -> disconnect(fields(form).get("token"));
                    default -> error(404, "Not found");
                };
            } catch (IllegalArgumentException ex) {
                reply = error(400, ex.getMessage());
            } catch (IOException ex) {
                reply = error(500, ex.getMessage());
            }
            // A 204 carries no body, which sendResponseHeaders expresses with a length of -1.
            byte[] json = reply.json() == null ? null
                    : reply.json().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.code(), json == null ? -1 : json.length);
            if (json != null) exchange.getResponseBody().write(json);
        }
    }

    private Reply connect(String token) {
        if (token == null || token.isEmpty()) {
            token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, System.nanoTime() + approveAfterNanos);
            long approveAfterMs = TimeUnit.NANOSECONDS.toMillis(approveAfterNanos);
            log("connect: issued token " + token + ", approved "
                    + (approveAfterMs <= 0 ? "at once" : "in " + approveAfterMs + " ms"));
        } else if (!tokens.containsKey(token)) {
            log("connect: refused unknown token " + token);
            return FORBIDDEN;
        }
        return new Reply(200, "{\"token\":" + quote(token) + "}");
    }

    private Reply status(String token) {
        Long approvedFrom = token == null ? null : tokens.get(token);
        if (approvedFrom == null) return FORBIDDEN;
        if (System.nanoTime() - approvedFrom < 0) return new Reply(204, null);
        return new Reply(200, "{\"status\":" + quote(STATUS) + "}");
    }

    private Reply upload(String contentType, byte[] body) throws IOException {
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) throw new IllegalArgumentException("Not multipart/form-data");
        Map<String, Part> parts = multipart(body, boundary.group(1));
        Part token = parts.get("token");
        Part file = parts.get("file");
        if (token == null || file == null || file.fileName() == null) {
            throw new IllegalArgumentException("The token and file parts are required");
        }
        Long approvedFrom = tokens.get(new String(token.content(), StandardCharsets.UTF_8));
        if (approvedFrom == null || System.nanoTime() - approvedFrom < 0) return FORBIDDEN;
        // Only a plain name directly inside the folder is stored: "", ".", ".." and names with a
        // separator resolve elsewhere.
        Path target = folder.resolve(file.fileName()).normalize();
        if (!folder.equals(target.getParent())) {
            throw new IllegalArgumentException("Invalid file name: " + file.fileName());
        }
        Files.write(target, file.content());
        log("upload: stored " + target + " (" + file.content().length + " bytes)");
        return new Reply(200, "{\"name\":" + quote(file.fileName()) + ",\"size\":"
                + file.content().length + "}");
    }

    private Reply disconnect(String token) {
        if (token == null || !tokens.containsKey(token)) return FORBIDDEN;
        log("disconnect: ended the session of token " + token + ", which stays valid");
        return new Reply(200, "{}");
    }

    /**
     * Splits a multipart/form-data body into its parts by name. Every delimiter but the first
     * follows a CRLF that belongs to it, so the body is searched with a CRLF put in front.
     */
    private static Map<String, Part> multipart(byte[] body, String boundary) {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            // "--" right after a delimiter closes the body.
            if (start + 2 > data.length || (data[start] == '-' && data[start + 1] == '-')) break;
            int headersEnd = indexOf(data, HEADERS_END, start);
            int contentStart = headersEnd + HEADERS_END.length;
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, contentStart);
            if (next < 0) throw new IllegalArgumentException("Truncated multipart body");
            Matcher parameter = DISPOSITION.matcher(
                    new String(data, start, headersEnd - start, StandardCharsets.UTF_8));
            String name = null;
            String fileName = null;
            while (parameter.find()) {
                if (parameter.group(1).equalsIgnoreCase("name")) name = parameter.group(2);
                else fileName = parameter.group(2);
            }
            if (name != null) {
                parts.put(name, new Part(fileName, Arrays.copyOfRange(data, contentStart, next)));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        search:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue search;
            }
            return i;
        }
        return -1;
    }

    /** Decodes {@code a=1&b} (a form body or a query) into a map; a bare key maps to "". */
    private static Map<String, String> fields(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null) return fields;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            fields.put(decode(equals < 0 ? pair : pair.substring(0, equals)),
                    equals < 0 ? "" : decode(pair.substring(equals + 1)));
        }
        return fields;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static Reply error(int code, String message) {
        return new Reply(code, "{\"error\":" + quote(String.valueOf(message)) + "}");
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void log(String message) {
        System.out.println("snapmaker stand-in: " + message);
    }
}
