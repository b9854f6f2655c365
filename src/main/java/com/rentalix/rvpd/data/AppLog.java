package com.rentalix.rvpd.data;

// Logging is a no-op in this build
public class AppLog {

    /**
     * Callers still evaluate the arguments; nothing is recorded.
     */
    public static synchronized void debug(String prefix, String message, Object... parameters) {
    }

    public static synchronized void error(String prefix, String message, Exception ex) {
    }
}
