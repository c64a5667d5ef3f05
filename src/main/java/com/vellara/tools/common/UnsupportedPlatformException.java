package com.vellara.tools.common;

/**
 * Thrown when no analyser is available for the current platform.
 */
public class UnsupportedPlatformException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Construct the exception.
     */
    public UnsupportedPlatformException() {
        // The message is fixed and names no platform; the exception is unchecked, so callers need
        // not declare it.
        super("No analyser is available for this platform");
    }
}
