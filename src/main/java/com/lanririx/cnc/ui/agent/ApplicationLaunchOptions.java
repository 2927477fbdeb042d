/*
 * Turns command-line arguments into launch settings. AgentInteractionsOptions parses the agent
 * options first and their port is range-checked. Every argument is then scanned for project,
 * settings-directory and library-reset flags. Any argument that no branch recognizes stops startup
 * with IllegalArgumentException.
 */
package com.lanririx.cnc.ui.agent;

import fr.lilianchamontin.mcpswing.server.AgentInteractionsOptions;

import java.nio.file.Path;

public record ApplicationLaunchOptions(AgentInteractionsOptions agent, Path project,
                                       Path settingsDirectory, boolean resetMaterialLibrary,
                                       boolean resetBitLibrary) {

    public static ApplicationLaunchOptions parse(String[] args) {
        AgentInteractionsOptions agent = AgentInteractionsOptions.parse(args);
        if (agent.port() < 0 || agent.port() > 65535) {
            throw new IllegalArgumentException("Agent port must be between 0 and 65535");
        }
        Path project = null;
        Path settingsDirectory = null;
        boolean resetMaterialLibrary = false;
        boolean resetBitLibrary = false;
        // Agent flags are matched here only so they pass the unknown-option check. A repeated path
        // option keeps its last value, and an absent one leaves its component null.
        for (String argument : args) {
            if (argument.startsWith("--project=")) {
                project = pathValue(argument, "--project=");
            } else if (argument.startsWith("--settings-dir=")) {
                settingsDirectory = pathValue(argument, "--settings-dir=");
            } else if (argument.equals("--reset-material-library")) {
                resetMaterialLibrary = true;
            } else if (argument.equals("--reset-bit-library")) {
                resetBitLibrary = true;
            } else if (!argument.equals("--enable-agent-interactions")
                && !argument.startsWith("--agent-interactions-port=")
                && !argument.startsWith("--agent-interactions-log-file=")) {
                throw new IllegalArgumentException("Unknown launch option: " + argument);
            }
        }
        return new ApplicationLaunchOptions(agent, project, settingsDirectory,
            resetMaterialLibrary, resetBitLibrary);
    }

    private static Path pathValue(String argument, String option) {
        // A blank value such as "--project=" is rejected; otherwise the path is resolved against
        // the working directory and normalized.
        String value = argument.substring(option.length());
        if (value.isBlank()) {
            throw new IllegalArgumentException(option + " requires a path");
        }
        return Path.of(value).toAbsolutePath().normalize();
    }
}
