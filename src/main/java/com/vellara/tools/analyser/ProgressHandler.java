/*
 * Turns "PROGRESS: " lines from the analyser into calls on a progress monitor. Reported steps are
 * rescaled to the total work announced by START, and the amount already reported is tracked so
 * that only positive increments are sent.
 */
package com.vellara.tools.analyser;

import com.vellara.tools.common.AnalyserProgressMonitor;

class ProgressHandler {
    private static final String PROGRESS = "PROGRESS: ";
    private final AnalyserProgressMonitor monitor;
    private int totalWork;
    /**
     * Running total passed to the monitor since the last START, and used by END to top up the
     * remainder.
     */
    private int workReported;

    public ProgressHandler(AnalyserProgressMonitor monitor) {
        this.monitor = monitor;
    }

    public boolean isApplicable(String progress) {
        return progress.startsWith( PROGRESS );
    }

    /**
     * Parses commands of the form:
     * <ul>
     * <li>PROGRESS: START <x></li>
     * <li>PROGRESS: STEP <x>/<y></li>
     * <li>PROGRESS: END</li>
     * </ul>
     */
    public void update(String progress) {
        int offset = PROGRESS.length();
        // The word after the prefix is the command and the rest of the line is its argument, e.g.
        // "PROGRESS: STEP 3/10" gives STEP and "3/10". Unknown commands are ignored.
        int spaceIdx = progress.indexOf(' ', offset);
        String cmd;
        String rem;
        if (spaceIdx < 0) {
            cmd = progress.substring(offset);
            rem = null;
        } else {
            cmd = progress.substring(offset, spaceIdx);
            rem = progress.substring(spaceIdx + 1);
        }
        if (cmd.equals( "START" )) {
            start(rem);
        } else if(cmd.equals("END")) {
            end();
        } else if(cmd.equals("STEP")) {
            step(rem);
        }
    }

    private void start(String progress) {
        int work = Integer.parseInt( progress );
        this.totalWork = work;
        monitor.begin( work );
        // Reset here so that a later START begins counting from zero again.
        this.workReported = 0;
    }

    private void end() {
        // END reports whatever work the steps never covered, so the monitor reaches the full total
        // before done.
        int remaining = totalWork - workReported;
        if (remaining > 0) {
            monitor.worked( remaining );
        }
        monitor.done();
    }
    
    private void step(String progress) {
        int slashIdx = progress.lastIndexOf('/');
        String stepsStr = progress.substring(0, slashIdx);
        String totalStr = progress.substring(slashIdx + 1);
        int steps = Integer.parseInt(stepsStr);
        int total = Integer.parseInt(totalStr);
        // Scales the step to the announced work, e.g. totalWork 200 and "3/10" gives 60. A step
        // that does not raise the total reports nothing.
        int workComplete = (steps * totalWork) / total;
        if (workComplete > workReported) {
            monitor.worked(workComplete - workReported);
            this.workReported = workComplete;
        }
    }
}
