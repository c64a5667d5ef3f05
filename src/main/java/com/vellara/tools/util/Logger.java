package com.vellara.tools.util;

/**
 * Writes messages to standard error; a caller may subclass it to send them elsewhere.
 */
public class Logger {

    /**
     * Log an informational message.
     *
     * @param message the message
     */
    public void info(String message) {
        // Messages go to standard error, so they stay out of anything written to standard output.
        System.err.println("INFO: " + message);
    }

    /**
     * Log a warning.
     *
     * @param message the message
     */
    public void warn(String message) {
        System.err.println("WARNING: " + message);
    }

    /**
     * Log an error and its cause.
     *
     * @param message the message
     * @param cause the cause
     */
    public void error(String message, Throwable cause) {
        System.err.println("ERROR: " + message);
        // The stack trace also goes to standard error, after the message. The cause must not be
        // null.
        cause.printStackTrace();
    }
}
