package com.vellara.tools.common;

/**
 * Thrown when the analyser executable ends with a non-zero exit code.
 */
public class AnalyserException extends AnalysisException {

    private static final long serialVersionUID = 1L;

    /**
     * @param exitCode the analyser's exit code
     * @param command the command line that started it
     * @param error what the analyser wrote to standard error
     * @param label the analyser's name
     */
    public AnalyserException(int exitCode, String command, String error, String label) {
        // Label X, code 2, error "bad\n" and command "run" give "X analyser failed with exit code
        // 2: bad\nCommand: run"; no separator is added before Command.
        super(label + " analyser failed with exit code " + exitCode + ": " + error
                + "Command: " + command);
    }
}
