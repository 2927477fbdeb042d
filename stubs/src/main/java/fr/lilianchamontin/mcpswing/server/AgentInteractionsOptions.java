/*
 * Small stand-in for the agent library fr.lilianchamontin.mcpswing, written for this project
 * because that library is not available from any registry. It reads the agent options from the
 * program's command line and ignores every other argument, which the application checks itself.
 */
package fr.lilianchamontin.mcpswing.server;

/**
 * Agent options: whether the agent server starts, its port (0 lets the system pick a free one,
 * which the server reports when it starts) and an optional log file (null logs to stderr).
 */
public record AgentInteractionsOptions(boolean enabled, int port, String logFilePath) {

    private static final String ENABLE = "--enable-agent-interactions";
    private static final String PORT = "--agent-interactions-port=";
    private static final String LOG_FILE = "--agent-interactions-log-file=";

    /**
     * Reads the agent options; a repeated option keeps its last value. A port that is not a whole
     * number throws IllegalArgumentException; its range is left to the caller.
     */
    public static AgentInteractionsOptions parse(String[] args) {
        boolean enabled = false;
        int port = 0;
        String logFile = null;
        for (String argument : args) {
            if (argument.equals(ENABLE)) {
                enabled = true;
            } else if (argument.startsWith(PORT)) {
                String value = argument.substring(PORT.length());
                try {
                    port = Integer.parseInt(value.strip());
                } catch (NumberFormatException failure) {
                    throw new IllegalArgumentException(PORT + " requires a number: " + value, failure);
                }
            } else if (argument.startsWith(LOG_FILE)) {
                String value = argument.substring(LOG_FILE.length());
                logFile = value.isBlank() ? null : value;
            }
        }
        return new AgentInteractionsOptions(enabled, port, logFile);
    }
}
