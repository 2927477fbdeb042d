/*
 * Holds one machine's identity and reported state, whether from discovery or entered by hand. Null
 * and blank inputs are normalised so that name, model and status are never null. idle and
 * protocolLabel derive display decisions from those fields.
 */
package com.lanririx.cnc.snapmaker;

import java.util.Objects;

/**
 * A Snapmaker machine discovered on the local network (or filled in manually).
 *
 * @param name   the name broadcast by the machine (the host when blank)
 * @param host   IP address or host name on the local network
 * @param model  reported model (empty when unknown)
 * @param status reported status (empty when unknown)
 * @param sacp   {@code true} when the machine reports SACP support
 */
public record SnapmakerMachine(String name, String host, String model, String status, boolean sacp) {

    public SnapmakerMachine {
        Objects.requireNonNull(host, "host");
        name = name == null || name.isBlank() ? host : name;
        model = model == null ? "" : model;
        status = status == null ? "" : status;
    }

    /** A machine added by hand, with no discovery information. */
    public static SnapmakerMachine manual(String host) {
        return new SnapmakerMachine(host, host, "", "", false);
    }

    /** @return {@code true} when the machine reports no status or {@code IDLE} */
    public boolean idle() {
        // An unknown status counts as idle, so machines added by hand, whose status is empty,
        // always qualify.
        return status.isEmpty() || "IDLE".equalsIgnoreCase(status);
    }

    /** The wire protocol the machine speaks. */
    public String protocolLabel() {
        return sacp ? "SACP" : "HTTP";
    }
}
