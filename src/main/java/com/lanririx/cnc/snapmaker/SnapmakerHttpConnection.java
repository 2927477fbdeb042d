/*
 * Talks to a machine's HTTP API over plain sockets, with one connection per request, and manages a
 * token-based session. connect gets or reuses a token, polls the status endpoint until the user
 * approves on the touchscreen, then starts a background heartbeat that keeps probing status.
 * upload and status depend on that token, and close stops the heartbeat and sends a disconnect.
 * Every request goes through exchange, which writes the request line, headers and body and passes
 * the socket input to read.
 */
package com.lanririx.cnc.snapmaker;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP (wifi) connection to a Snapmaker machine.
 *
 * <p>A small client on a raw socket: every request opens its own connection, sends a
 * {@code Connection: close} header and a manually computed {@code Content-Length}, and reads one
 * response.
 */
public final class SnapmakerHttpConnection implements AutoCloseable {

    /** The Snapmaker HTTP server listens on this port. */
    public static final int PORT = 8080;

    /** Default interval between approval polls and between heartbeat probes. */
    static final Duration KEEP_ALIVE = Duration.ofMillis(500);

    /** How long a status probe is held open once the approval prompt has been reported. */
    static final Duration APPROVAL_HOLD = Duration.ofSeconds(30);

    /** Read timeout while waiting for the answer to an upload. */
    static final Duration UPLOAD_RESPONSE_TIMEOUT = Duration.ofMinutes(2);

    /** Thrown when the machine does not confirm or declines the connection. */
    public static final class AccessDeniedException extends IOException {
        public AccessDeniedException(String message) {
            super(message);
        }
    }

    private static final int CHUNK = 64 * 1024;
    /**
     * Extracts the token value from the connect reply with a pattern instead of a JSON parser;
     * {"token": "abc"} yields abc.
     */
    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"");

    private record Response(int code, String body) {}

    private final URI base;
    private final Duration requestTimeout;
    private final Duration pollInterval;
    private final Duration heartbeatInterval;
    private final Duration approvalHold;
    /**
     * Null means no session. connect sets this field and the rejection paths clear it, while the
     * heartbeat thread reads it, hence volatile.
     */
    private volatile String token;
    /**
     * Accessed only through the synchronized start and stop methods; null while no heartbeat runs.
     */
    private ScheduledExecutorService heartbeat;

    public SnapmakerHttpConnection(String host, String token) {
        this(URI.create("http://" + host + ":" + PORT + "/api/v1/"), token, Duration.ofSeconds(5),
                KEEP_ALIVE, KEEP_ALIVE, APPROVAL_HOLD);
    }

    public SnapmakerHttpConnection(URI base, String token) {
        this(base, token, Duration.ofSeconds(5), KEEP_ALIVE, KEEP_ALIVE, APPROVAL_HOLD);
    }

    SnapmakerHttpConnection(URI base, String token, Duration requestTimeout, Duration pollInterval,
                            Duration heartbeatInterval, Duration approvalHold) {
        this.base = base;
        // A blank token is treated as none, so connect asks for a fresh session instead of sending
        // an empty value.
        this.token = blankToNull(token);
        this.requestTimeout = requestTimeout;
        this.pollInterval = pollInterval;
        this.heartbeatInterval = heartbeatInterval;
        this.approvalHold = approvalHold;
    }

    /** @return the session token (null when none could be obtained) */
    public String token() {
        return token;
    }

    /**
     * Opens the session and waits until it is approved on the touchscreen, then starts the
     * heartbeat.
     *
     * @param awaitingApproval called once when the machine first reports that approval is pending
     * @param approvalTimeout  give up after that much time without approval
     * @param cancelled        checked before every poll; may be null
     * @throws InterruptedException when {@code cancelled} reports the request as cancelled while
     *                              waiting for approval
     */
    public void connect(Runnable awaitingApproval, Duration approvalTimeout,
                        BooleanSupplier cancelled) throws IOException, InterruptedException {
        Response response = post("connect", token);
        // A 403 while holding a token means that token was refused, so one retry without a token
        // asks for a new one. A 403 with no token falls through to the refusal below.
        if (response.code() == 403 && token != null) {
            // the kept token was rejected: retry as a new connection
            token = null;
            response = post("connect", null);
        }
        if (response.code() != 200) {
            throw new IOException("Snapmaker refused the connection (HTTP " + response.code() + ")");
        }
        Matcher matcher = TOKEN.matcher(response.body());
        // A token in the reply replaces the one sent. If the reply has none, a token already held
        // stays in use, and connect fails only when there is none at all.
        if (matcher.find() && !matcher.group(1).isBlank()) token = matcher.group(1);
        if (token == null) {
            throw new IOException("Snapmaker did not return a session token");
        }
        // poll the status until the session is approved (200); 204 means approval is still pending,
        // anything else is confirmed with another connect
        long deadline = System.nanoTime() + approvalTimeout.toNanos();
        boolean notified = false;
        while (true) {
            // Cancellation and the deadline are checked at the start of every round, including
            // right after a probe timed out.
            if (cancelled != null && cancelled.getAsBoolean()) {
                throw new InterruptedException("Connection cancelled");
            }
            if (System.nanoTime() > deadline) {
                throw new IOException("No approval on the Snapmaker touchscreen before the timeout");
            }
            int status;
            try {
                // After the prompt has been reported, probes use the longer hold timeout. A read
                // timeout is then taken as approval still pending, and the loop continues.
                status = status(notified ? approvalHold : requestTimeout);
            } catch (SocketTimeoutException stillShown) {
                continue; // approval still pending
            }
            if (status == 200) break;
            if (status == 204) {
                // The callback runs once, on the first 204, and that same switch makes later
                // probes use the hold timeout.
                if (!notified) {
                    notified = true;
                    if (awaitingApproval != null) awaitingApproval.run();
                }
                Thread.sleep(pollInterval.toMillis());
                continue;
            }
            // Any other status gets one reconfirming connect with the current token, then a single
            // probe. A 200 ends the wait, a 204 resumes polling, and anything else clears the
            // token and throws AccessDeniedException.
            Response again = post("connect", token);
            if (again.code() != 200) {
                token = null;
                throw new AccessDeniedException("Connection not confirmed on the Snapmaker touchscreen "
                        + "(HTTP " + again.code() + ")");
            }
            status = status(requestTimeout);
            if (status == 200) break;
            if (status != 204) {
                token = null;
                throw new AccessDeniedException("Connection declined by the Snapmaker (HTTP " + status + ")");
            }
        }
        // The heartbeat is started only once the session has been approved here.
        startHeartbeat();
    }

    /**
     * A status probe on the connected session, also used as keep-alive. Returns the HTTP code.
     */
    public int status() throws IOException, InterruptedException {
        return status(requestTimeout);
    }

    private int status(Duration timeout) throws IOException, InterruptedException {
        // The current millisecond time is appended as a bare query parameter, so every probe URL
        // differs. A null token leaves the token parameter empty.
        return exchange("GET", "status?token=" + encode(token) + "&" + System.currentTimeMillis(), null,
                0, out -> { }, timeout).code;
    }

    /** Uploads one file under the given name. */
    public void upload(String fileName, byte[] content, LongConsumer progress)
            throws IOException, InterruptedException {
        // A token must already exist, from connect or the constructor. A name containing a quote,
        // CR, LF or either kind of slash is refused because it goes verbatim into the quoted
        // filename of the part header.
        if (token == null) throw new IllegalStateException("Connect before uploading");
        if (fileName == null || fileName.isBlank() || fileName.matches(".*[\"\\r\\n/\\\\].*")) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        // A random boundary makes a clash with the file bytes unlikely. The body is the token
        // part, the file part header, the raw content and the closing boundary.
        String boundary = "----mekabits" + UUID.randomUUID().toString().replace("-", "");
        byte[] head = ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"token\"\r\n\r\n" + token + "\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // The exact body size is computed beforehand for Content-Length. A 100000-byte file is
        // written in two pieces, of 65536 and 34464 bytes.
        long length = (long) head.length + content.length + tail.length;
        Response response = exchange("POST", "upload",
                "multipart/form-data; boundary=" + boundary, length, out -> {
            out.write(head);
            for (int offset = 0; offset < content.length; offset += CHUNK) {
                // Interruption is checked between chunks. The InterruptedIOException it raises is
                // turned into an InterruptedException by exchange.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Upload cancelled");
                }
                int count = Math.min(CHUNK, content.length - offset);
                out.write(content, offset, count);
                // progress receives the running count of content bytes handed to the buffered
                // stream, for example 65536 then 100000, excluding the multipart framing.
                if (progress != null) progress.accept(offset + count);
            }
            out.write(tail);
        }, UPLOAD_RESPONSE_TIMEOUT);
        if (response.code != 200) {
            throw new IOException("Upload of " + fileName + " failed (HTTP " + response.code + ")");
        }
    }

    private synchronized void startHeartbeat() {
        // A second connect on the same object keeps the heartbeat that is already running.
        if (heartbeat != null) return;
        // A daemon thread keeps the heartbeat from holding the JVM open when close is never
        // called.
        heartbeat = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "snapmaker-heartbeat");
            thread.setDaemon(true);
            return thread;
        });
        // With a fixed delay, each probe starts one interval after the previous one finished, so
        // probes never overlap. Failures are caught because an exception escaping the task would
        // stop all later runs.
        heartbeat.scheduleWithFixedDelay(() -> {
            try {
                status();
            } catch (IOException ignored) {
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }, heartbeatInterval.toMillis(), heartbeatInterval.toMillis(), TimeUnit.MILLISECONDS);
    }

    private synchronized void stopHeartbeat() {
        // Setting the field back to null lets a later connect start a new heartbeat.
        if (heartbeat != null) heartbeat.shutdownNow();
        heartbeat = null;
    }

    /** Stops the ping thread and ends the session on the machine. */
    @Override
    public void close() {
        stopHeartbeat();
        // Without a token there is no session to end. A failed disconnect is ignored, so close
        // never throws.
        if (token == null) return;
        try {
            post("disconnect", token);
        } catch (IOException ignored) {
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private Response post(String path, String formToken) throws IOException, InterruptedException {
        // Every form post carries only the URL-encoded token; a null token sends an empty value.
        byte[] form = ("token=" + encode(formToken)).getBytes(StandardCharsets.UTF_8);
        return exchange("POST", path, "application/x-www-form-urlencoded", form.length,
                out -> out.write(form), requestTimeout);
    }

    private Response exchange(String method, String path, String contentType, long length,
                              BodyWriter body, Duration responseTimeout)
            throws IOException, InterruptedException {
        // The base must end with a slash for the path to be appended: .../api/v1/ resolved with
        // status gives .../api/v1/status.
        URI uri = base.resolve(path);
        // A base without an explicit port falls back to 80; the public constructors taking a host
        // always give 8080.
        int port = uri.getPort() < 0 ? 80 : uri.getPort();
        try (Socket socket = new Socket()) {
            // Connecting is always bounded by the request timeout, while reads use the timeout
            // passed for this call.
            socket.connect(new InetSocketAddress(uri.getHost(), port), (int) requestTimeout.toMillis());
            socket.setSoTimeout((int) responseTimeout.toMillis());
            // With a 64 KiB buffer, a small request goes out in a single write at flush.
            OutputStream out = new BufferedOutputStream(socket.getOutputStream(), CHUNK);
            StringBuilder header = new StringBuilder()
                    .append(method).append(' ').append(uri.getRawPath())
                    .append(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                    .append(" HTTP/1.1\r\n")
                    .append("Host: ").append(uri.getHost()).append(':').append(port).append("\r\n")
                    .append("Connection: close\r\n");
            // Content-Type and Content-Length are sent only with a body; status probes pass a null
            // type and a writer that writes nothing.
            if (contentType != null) {
                header.append("Content-Type: ").append(contentType).append("\r\n")
                        .append("Content-Length: ").append(length).append("\r\n");
            }
            // ISO-8859-1 maps each header character to exactly one byte.
            out.write(header.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            body.write(out);
            out.flush();
            return read(socket.getInputStream());
        } catch (InterruptedIOException ex) {
            // a timeout stays a timeout; any other interruption means the exchange was cancelled
            if (ex instanceof SocketTimeoutException) {
                throw new SocketTimeoutException("The Snapmaker stopped answering");
            }
            throw new InterruptedException(ex.getMessage());
        }
    }

    /** Reads the status line, the headers and the body of one HTTP response. */
    private static Response read(InputStream in) throws IOException {
        String statusLine = line(in);
        String[] parts = statusLine.split(" ", 3);
        // The status line must start with HTTP/ and have a code. The reason phrase is optional, so
        // HTTP/1.1 204 also parses.
        if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
            throw new IOException("Unexpected answer: " + statusLine);
        }
        int code;
        try {
            code = Integer.parseInt(parts[1]);
        } catch (NumberFormatException ex) {
            throw new IOException("Unexpected answer: " + statusLine);
        }
        long contentLength = -1;
        boolean chunked = false;
        String header = line(in);
        while (!header.isEmpty()) {
            int colon = header.indexOf(':');
            if (colon >= 0) {
                String name = header.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = header.substring(colon + 1).trim();
                // Header names compare case-insensitively, and a repeated header overwrites the
                // earlier value.
                if (name.equals("content-length")) contentLength = Long.parseLong(value);
                if (name.equals("transfer-encoding")
                        && value.toLowerCase(Locale.ROOT).contains("chunked")) chunked = true;
            }
            header = line(in);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // 204, 304 and 1xx responses carry no body, so nothing more is read for them.
        if (code != 204 && code != 304 && code / 100 != 1) {
            if (chunked) {
                // Chunk sizes are hexadecimal, with optional extensions after a semicolon, so
                // 1a;x=1 means 26 bytes. A zero-size chunk ends the loop, and any trailer lines
                // stay unread because the socket is closed right after.
                int size = Integer.parseInt(line(in).split(";")[0].trim(), 16);
                while (size > 0) {
                    body.write(in.readNBytes(size));
                    line(in); // the CRLF ending the chunk
                    size = Integer.parseInt(line(in).split(";")[0].trim(), 16);
                }
            } else if (contentLength >= 0) {
                // A body with a declared length is capped at 1 MiB. Without any length, the body
                // is read until the server closes the connection, also capped at 1 MiB.
                body.write(in.readNBytes((int) Math.min(contentLength, 1 << 20)));
            } else {
                body.write(in.readNBytes(1 << 20));
            }
        }
        return new Response(code, body.toString(StandardCharsets.UTF_8));
    }

    /**
     * Reads one line byte by byte and drops every CR. End of stream before any byte is an error;
     * after partial data, the partial line is returned.
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int value = in.read();
        while (value != '\n') {
            if (value < 0) {
                if (line.size() == 0) throw new IOException("The Snapmaker closed the connection");
                break;
            }
            if (value != '\r') line.write(value);
            value = in.read();
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static String encode(String value) {
        // Null becomes an empty string, so a missing token is sent as token= with no value.
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * Lets each caller stream its own body to the socket after exchange has written the headers.
     */
    private interface BodyWriter {
        void write(OutputStream out) throws IOException;
    }
}
