/*
 * Writes info lines and errors to standard error; logError prints the exception text, then its
 * stack trace, also on System.err.
 */
package com.quabelix.io;

/**
 * Logs to standard error.
 *
 */
public final class LogManager {

    private LogManager() {
    }

    public static void logInfo(String message) {
        System.err.println("INFO: " + message);
    }

    public static void logError(Throwable throwable) {
        System.err.println("ERROR: " + throwable);
        throwable.printStackTrace();
    }
}
