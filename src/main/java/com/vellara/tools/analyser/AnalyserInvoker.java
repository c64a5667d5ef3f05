package com.vellara.tools.analyser;

import com.vellara.tools.common.AnalysisException;
import com.vellara.tools.common.AnalysisResponse;

/**
 * An implementation of this interface may be used to run the analyser.
 */
interface AnalyserInvoker
{
    /**
     * Called when the analyser is started.
     *
     * @param name the name of the analyser
     * @param pb the invocation arguments
     * @return an analysis response
     */
    AnalysisResponse invokeAnalyser(String name, ProcessBuilder pb)
            throws AnalysisException, InterruptedException;
}
