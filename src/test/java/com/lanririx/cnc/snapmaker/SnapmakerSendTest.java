/*
 * Sends a file through SnapmakerHttpConnection to the stand-in machine started on 127.0.0.1, finds
 * that stand-in with SnapmakerDiscovery pointed at 127.0.0.1, and checks the rules the send job
 * rests on: an approved token is reused after a disconnect, a reply without a model is dropped, a
 * refused kept token is retried once without it, and a file name with a slash is refused. Nothing leaves the loopback interface.
 */
package com.lanririx.cnc.snapmaker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanririx.cnc.stubs.SnapmakerStandIn;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapmakerSendTest {
    private static final String HOST = "127.0.0.1";

    @TempDir
    Path folder;

    @Test
    void sendsFilesToTheStandInFoundByDiscovery() throws Exception {
        // More than one 64 KiB chunk, with CRLFs and dashes that a careless multipart parser
        // would trip over.
        byte[] gcode = new byte[150_000];
        new Random(42).nextBytes(gcode);
        byte[] marker = "\r\n------mekabits\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(marker, 0, gcode, 70_000, marker.length);
        try (SnapmakerStandIn standIn = SnapmakerStandIn.start(folder, 1000)) {
            System.setProperty("cnc.snapmaker.discovery.addresses", HOST);
            List<SnapmakerMachine> found;
            try {
                found = SnapmakerDiscovery.discover(Duration.ofMillis(800));
            } finally {
                System.clearProperty("cnc.snapmaker.discovery.addresses");
            }
            assertEquals(1, found.size());
            assertEquals(HOST, found.get(0).host());
            assertFalse(found.get(0).model().isEmpty());
            assertFalse(found.get(0).sacp());

            AtomicInteger prompts = new AtomicInteger();
            String token;
            try (SnapmakerHttpConnection connection = new SnapmakerHttpConnection(HOST, "")) {
                connection.connect(prompts::incrementAndGet, Duration.ofSeconds(20), null);
                // The stand-in approves after 1000 ms, so the first status probe saw a 204.
                assertEquals(1, prompts.get());
                assertEquals(200, connection.status());
                connection.upload("part 1.nc", gcode, null);
                connection.upload("empty.nc", new byte[0], null);
                token = connection.token();
                assertNotNull(token);
            }
            assertArrayEquals(gcode, Files.readAllBytes(folder.resolve("part 1.nc")));
            assertEquals(0, Files.size(folder.resolve("empty.nc")));
            // close() ended the session only: a later send connects with the kept token and asks
            // for no approval.
            try (SnapmakerHttpConnection again = new SnapmakerHttpConnection(HOST, token)) {
                again.connect(prompts::incrementAndGet, Duration.ofSeconds(10), null);
                assertEquals(token, again.token());
                assertEquals(1, prompts.get());
                assertEquals(200, again.status());
            }
        }
    }

    @Test
    void aRefusedKeptTokenIsReplacedByANewOne() throws Exception {
        try (SnapmakerStandIn standIn = SnapmakerStandIn.start(folder, 0)) {
            try (SnapmakerHttpConnection connection =
                         new SnapmakerHttpConnection(HOST, "forgotten")) {
                // connect gets 403 for the kept token and asks once more without one.
                connection.connect(null, Duration.ofSeconds(10), null);
                assertNotEquals("forgotten", connection.token());
                connection.upload("kept.nc", new byte[] {'G', '0'}, null);
            }
            assertArrayEquals(new byte[] {'G', '0'}, Files.readAllBytes(folder.resolve("kept.nc")));
        }
    }

    @Test
    void aReplyWithoutAModelIsDropped() {
        assertTrue(SnapmakerDiscovery.parseReply("Shop@192.0.2.7|status:IDLE|SACP:0").isEmpty());
        SnapmakerMachine machine = SnapmakerDiscovery
                .parseReply("Shop@192.0.2.7|model:A350|status:IDLE|SACP:1").orElseThrow();
        assertEquals("192.0.2.7", machine.host());
        assertTrue(machine.sacp());
    }

    @Test
    void aFileNameWithASlashIsRefused() {
        // Refused before any request is made, so no machine needs to listen.
        SnapmakerHttpConnection connection = new SnapmakerHttpConnection(HOST, "token");
        for (String name : List.of("dir/part.nc", "dir\\part.nc")) {
            assertThrows(IllegalArgumentException.class,
                    () -> connection.upload(name, new byte[1], null));
        }
    }
}
