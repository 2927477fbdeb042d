/*
 * Finds machines on the local network by sending a fixed ASCII datagram to broadcast addresses and
 * parsing the replies that arrive before a deadline. The timeout-only overload collects broadcast
 * addresses from all active, non-loopback interfaces, or takes the addresses named by the
 * cnc.snapmaker.discovery.addresses property instead, and delegates to the general overload. That
 * overload sends, listens and keeps one machine per host. Reply parsing is static and separate, so
 * it works on any payload; replies without a model field are dropped.
 */
package com.lanririx.cnc.snapmaker;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * UDP-broadcast discovery of Snapmakers on the local network.
 *
 * <p>The machine is queried on port 20054; every reachable Snapmaker answers with a single line of
 * the form {@code "<name>@<ip>|model:<model>|status:<status>|SACP:<0|1>"}.
 */
public final class SnapmakerDiscovery {

    /** UDP port the machines answer discovery on. */
    public static final int PORT = 20054;

    /** Default time to wait for replies. */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(4);

    private static final byte[] MESSAGE = "discover".getBytes(StandardCharsets.US_ASCII);

    private SnapmakerDiscovery() {
    }

    /**
     * Parses one discovery reply.
     *
     * @param reply the raw datagram payload
     * @return the described machine when the reply belongs to a Snapmaker
     */
    public static Optional<SnapmakerMachine> parseReply(String reply) {
        if (reply == null) return Optional.empty();
        // The first field holds name@host and the rest are key:value pairs. lastIndexOf lets a
        // name contain '@': a@b@host1|model:X gives name a@b and host host1.
        String[] parts = reply.trim().split("\\|");
        int at = parts[0].lastIndexOf('@');
        if (at < 0) return Optional.empty();
        String name = parts[0].substring(0, at).trim();
        String host = parts[0].substring(at + 1).trim();
        if (host.isEmpty()) return Optional.empty();
        String model = null;
        String status = "";
        boolean sacp = false;
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int colon = part.indexOf(':');
            // Fields without a colon are skipped and unknown keys ignored; keys match
            // case-insensitively, and a repeated key keeps its last value.
            if (colon < 0) continue;
            String key = part.substring(0, colon).trim();
            String value = part.substring(colon + 1).trim();
            if (key.equalsIgnoreCase("model")) model = value;
            else if (key.equalsIgnoreCase("status")) status = value;
            else if (key.equalsIgnoreCase("SACP")) sacp = value.equals("1");
        }
        // The model field is what makes a reply count as a machine. Status defaults to empty, and
        // an empty name is later replaced by the host in the record.
        if (model == null) return Optional.empty();
        return Optional.of(new SnapmakerMachine(name, host, model, status, sacp));
    }

    /**
     * Broadcasts the discovery message and collects the replies. The system property
     * {@code cnc.snapmaker.discovery.addresses}, a comma-separated list, names the addresses to ask
     * instead of the broadcast ones.
     *
     * @param timeout how long to keep listening
     * @return the machines that answered, without duplicates
     * @throws IOException when no broadcast address can be used at all
     */
    public static List<SnapmakerMachine> discover(Duration timeout) throws IOException {
        // A blank or absent property keeps the broadcast; 127.0.0.1, for example, asks only a
        // stand-in on this computer. Blank entries between commas are skipped.
        String override = System.getProperty("cnc.snapmaker.discovery.addresses");
        if (override == null || override.isBlank()) {
            return discover(broadcastAddresses(), PORT, timeout);
        }
        List<InetAddress> targets = new ArrayList<>();
        for (String address : override.split(",")) {
            if (!address.isBlank()) targets.add(InetAddress.getByName(address.trim()));
        }
        return discover(targets, PORT, timeout);
    }

    /**
     * Sends the discovery message to the given addresses and collects the replies.
     */
    public static List<SnapmakerMachine> discover(Collection<InetAddress> targets, int port,
                                                  Duration timeout) throws IOException {
        Map<String, SnapmakerMachine> machines = new LinkedHashMap<>();
        // The socket that sends the probes also receives the replies, so answers must come back to
        // its ephemeral port.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            IOException lastFailure = null;
            int sent = 0;
            for (InetAddress target : targets) {
                try {
                    socket.send(new DatagramPacket(MESSAGE, MESSAGE.length, target, port));
                    sent++;
                } catch (IOException ex) {
                    lastFailure = ex;
                }
            }
            // A send failure on some targets is tolerated; the last failure is rethrown only when
            // every send failed. With an empty target list nothing is thrown, and listening still
            // runs until the deadline.
            if (sent == 0 && lastFailure != null) throw lastFailure;
            long deadline = System.nanoTime() + timeout.toNanos();
            // A reply longer than 1024 bytes is cut to that size when it is received into this
            // packet.
            byte[] buffer = new byte[1024];
            while (true) {
                // The socket timeout is recomputed from the time left before each receive, so a
                // steady flow of replies cannot stretch listening past the deadline. For example,
                // with a 4 s timeout and a reply after 1.5 s, the next wait is about 2500 ms. Less
                // than a millisecond left ends the loop.
                long remainingMs = (deadline - System.nanoTime()) / 1_000_000L;
                if (remainingMs <= 0) break;
                socket.setSoTimeout((int) Math.min(Integer.MAX_VALUE, remainingMs));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException ex) {
                    break;
                }
                String reply = new String(packet.getData(), packet.getOffset(), packet.getLength(),
                        StandardCharsets.UTF_8);
                // putIfAbsent keyed on host keeps the first reply per host in arrival order, so a
                // machine that answers on several interfaces appears once.
                parseReply(reply).ifPresent(machine -> machines.putIfAbsent(machine.host(), machine));
            }
        }
        return List.copyOf(machines.values());
    }

    /** Every broadcast address of the active local interfaces. */
    static List<InetAddress> broadcastAddresses() throws SocketException {
        Set<InetAddress> addresses = new LinkedHashSet<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            // Interfaces that are down or loopback are skipped. Addresses without a broadcast,
            // such as IPv6 ones, return null and are left out.
            if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
            for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                if (address.getBroadcast() != null) addresses.add(address.getBroadcast());
            }
        }
        // When no interface offers a broadcast address, the limited broadcast address is the last
        // resort. The set keeps interface order and drops duplicates.
        if (addresses.isEmpty()) {
            try {
                addresses.add(InetAddress.getByName("255.255.255.255"));
            } catch (IOException ex) {
                throw new SocketException("No broadcast address available");
            }
        }
        return new ArrayList<>(addresses);
    }
}
