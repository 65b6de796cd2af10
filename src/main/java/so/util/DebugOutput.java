package so.util;

/**
 * Messages for whoever runs the client.
 */
public final class DebugOutput {
    private DebugOutput() {
    }

    public static void error(String message) {
        System.err.println(message);
    }
}
