/*
 * Console logger with three severities. Each message is printed as "[level] message", but only
 * when its level is at least the threshold set by setLevel.
 */
package com.norlania.speedx;

public class Debug {
    public static final int TRACE = 0;
    public static final int WARN = 1;
    public static final int ERROR = 2;

    public static void trace(String message) {
        doLog(TRACE, message);
    }

    public static void warn(String message) {
        doLog(WARN, message);
    }

    public static void error(String message) {
        doLog(ERROR, message);
    }

    /**
     * Logs the message and then the exception's own message as two error lines. The stack trace is
     * printed whatever the threshold.
     */
    public static void error(Exception ex, String message) {
        doLog(ERROR, message);
        doLog(ERROR, ex.getMessage());
        ex.printStackTrace();
    }

    public static void setLevel(int level) {
        Debug.level = level;
    }

    private static void doLog(int level, String message) {
        // Example: with the threshold at WARN (1), warn and error lines print and trace lines are
        // dropped.
        if (level >= Debug.level) {
            System.out.print('[');
            if (level == TRACE) {
                System.out.print("trace");
            } else if (level == WARN) {
                System.out.print("warn");
            } else if (level == ERROR) {
                System.out.print("error");
            }

            System.out.print(']');
            System.out.print(' ');
            System.out.print(message);
            System.out.println();
        }
    }

    // Above every level, so nothing is logged until setLevel is called
    private static int level = 3;
}
