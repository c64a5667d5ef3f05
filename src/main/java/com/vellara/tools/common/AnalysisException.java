package com.vellara.tools.common;

/**
 * Thrown when an analysis cannot be configured or run.
 */
public class AnalysisException extends Exception {

    /**
     * Fixed so the serialized form of this Serializable exception does not change as the class
     * changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public AnalysisException(String message) {
        super(message);
    }

    /**
     * @param message what went wrong
     * @param cause the underlying failure
     */
    public AnalysisException(String message, Throwable cause) {
        // The cause is kept for the stack trace.
        super(message, cause);
    }
}
