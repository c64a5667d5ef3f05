package com.vellara.tools.common;

/**
 * Receives the progress of an analysis run and holds its cancelled state. The progress methods
 * do nothing here; a caller overrides those it wants.
 */
public class AnalyserProgressMonitor {

    /**
     * volatile so a cancel made on another thread is seen by the thread that runs the analysis.
     */
    private volatile boolean cancelled;

    /**
     * Ask for the run to be cancelled.
     */
    public void cancel() {
        // Only ever set, never cleared, so once cancelled the monitor stays cancelled.
        cancelled = true;
    }

    /**
     * @return true once the run has been cancelled
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Called when the work starts.
     *
     * @param totalWork the amount of work to be done
     */
    public void begin(int totalWork) {
    }

    /**
     * Called as work is done.
     *
     * @param work the amount of work done since the last call
     */
    public void worked(int work) {
    }

    /**
     * Called when the work is finished.
     */
    public void done() {
    }

    /**
     * Called with a message about the run.
     *
     * @param message the message
     */
    public void setMessage(String message) {
    }
}
