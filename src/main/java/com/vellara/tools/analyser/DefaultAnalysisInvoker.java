/*
 * Runs an external analyser process and sends its findings through a filter chain. The process's
 * standard output is parsed as a findings XML document on one pool thread, while standard error is
 * read on a second thread: lines starting with "PROGRESS: " go to the progress monitor and the
 * rest are kept as error text. Before the process starts, its command can be written as a batch
 * file into the request's output directory. After the exit code arrives, the error text is
 * collected, a non-zero exit becomes an AnalyserException, and only then is the output reader
 * joined. Findings reach the caller through the chain, while the returned response is empty.
 */
package com.vellara.tools.analyser;

import com.vellara.model.io.FilterChain;
import com.vellara.model.xml.FindingXmlReader;
import com.vellara.tools.common.AnalyserException;
import com.vellara.tools.common.AnalyserProgressMonitor;
import com.vellara.tools.common.AnalysisException;
import com.vellara.tools.common.AnalysisRequest;
import com.vellara.tools.common.AnalysisResponse;
import com.vellara.tools.util.Logger;
import com.vellara.tools.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Invokes an analyser and marshals its analysis responses
 */
class DefaultAnalysisInvoker
            implements AnalyserInvoker {
    /**
     * Shared by two failures: a reader thread that failed, such as a broken findings parse, and an
     * IOException from starting the process.
     */
    private static final String RESULTS_ERROR_MESSAGE = "Error writing to results file";
    private static final String ANALYSIS_INTERRUPTED_MESSAGE = "Analysis was interrupted";
    
    private final Logger logger;
    private final AnalyserProgressMonitor monitor;
    private final FilterChain chain;
    /**
     * Null when the request does not ask for batch files, in which case writeBatchFile returns
     * without writing.
     */
    private final File outputDir;

    public DefaultAnalysisInvoker(AnalysisRequest request, FilterChain chain) {
        this.logger = request.getLogger();
        this.monitor = request.getProgressMonitor();
        this.chain = chain;
        this.outputDir = request.isOutputBatchFiles()
                ? new File(request.getOutputDir())
                : null;
    }

    @Override
    public AnalysisResponse invokeAnalyser(String label, ProcessBuilder pb)
                throws AnalysisException, InterruptedException {
        // The batch text is rendered even when no file will be written, and a failed write only
        // logs a warning, so analysis still goes ahead.
        writeBatchFile(label, toBatchFile(pb));
        Process process = null;
        try {
            // Create Inputstream and Errorstream
            process = pb.start();
            InputStream is = process.getInputStream();
            InputStream es = process.getErrorStream();

            // Create Callable<void> to read inputstream
            ExecutorService executor = Executors.newFixedThreadPool(2);
            Future<Void> inFuture = executor.submit(outputStreamHandler(is, chain));

            // Create Callable<String> to read errorstream
            ProgressHandler progress = new ProgressHandler(monitor);
            ErrorStreamHandler errorHandler = new ErrorStreamHandler(es, progress);
            Future<String> errFuture = executor.submit(errorHandler);
            // The two submitted tasks still run to completion, but the pool takes no new work, so
            // its threads end once both streams close.
            executor.shutdown();

            // Wait for analyser to complete
            int exitCode = process.waitFor();
            
            // wait for threads to complete reading streams
            // Joining the stderr reader after waitFor makes sure all stderr text is collected
            // before the exit code is acted on; a failed analyser is reported before its findings
            // are, since it may have printed none.
            String error = errFuture.get();
            if (exitCode != 0) {
                // The command list is joined with single spaces for the exception, e.g. [analyser,
                // -x, in] becomes "analyser -x in".
                String cmd = StringUtils.join(pb.command(), ' ');
                throw new AnalyserException(exitCode, cmd, error, label);
            }
            // A parse failure on the output thread comes back here as an ExecutionException and is
            // reported with the results-error message.
            inFuture.get();
            
            return new AnalysisResponse();
        } catch (InterruptedException e) {
            // An interrupt while waiting kills the process, which closes its streams so that both
            // reader threads can end.
            process.destroy();
            throw new AnalysisException(ANALYSIS_INTERRUPTED_MESSAGE);
        } catch (ExecutionException e) {
            throw new AnalysisException(RESULTS_ERROR_MESSAGE, e.getCause());
        } catch (IOException e) {
            throw new AnalysisException(RESULTS_ERROR_MESSAGE, e);
        }
    }

    /**
     * Renders the command through the default BatchFileWriter into memory, and rethrows any
     * IOException unchecked.
     */
    private String toBatchFile(ProcessBuilder pb) {
        try {
            StringWriter writer = new StringWriter();
            BatchFileWriter.getDefault().write(pb, writer);
            return writer.toString();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    private void writeBatchFile(String label, String command) {
        if (outputDir == null) {
            return;
        }

        // The file is named after the label plus the writer's extension and is overwritten on each
        // run.
        String filename = label + BatchFileWriter.getFileExtension();
        File file = new File(outputDir, filename);

        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            writer.write(command);
        } catch (IOException e) {
            logger.warn("Could not write batch file for " + filename);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    logger.error("Could not close analyser batch file", e);
                }
            }
        }
    }

    /**
     * Reads the whole output stream as one findings document and pushes each finding into the
     * chain, which starts with the rule filter.
     */
    private Callable<Void> outputStreamHandler(final InputStream is, final FilterChain output)
                throws IOException {
        return new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    new FindingXmlReader(is).accept( output );
                } catch (Exception ex) {
                    // What a failed parse left unread is drained, so the analyser never blocks on
                    // a full pipe and waitFor returns.
                    byte[] rest = new byte[8192];
                    while (is.read(rest) != -1) {
                        // dropped: only a complete findings document is read
                    }
                    throw ex;
                }
                return null;
            }
        };
    }

    /**
     * Collects the analyser's error output and routes progress lines to the handler instead of the
     * error text.
     */
    static class ErrorStreamHandler implements Callable<String> {
        private static final String NEWLINE = System.getProperty("line.separator");
        private ProgressHandler progress;
        private final InputStream is;

        public ErrorStreamHandler(InputStream is, ProgressHandler progress) {
            this.is = is;
            this.progress = progress;
        }

        /**
         * Reads until end of stream and ends each kept line with the platform separator, so an
         * empty or progress-only stream yields "".
         */
        public String call() throws Exception {
            InputStreamReader isr = new InputStreamReader( is );
            BufferedReader br = new BufferedReader( isr );
            StringBuilder output = new StringBuilder();
            String line;
            while ( (line=br.readLine()) != null ) {
                if ( progress.isApplicable(line) ) {
                    progress.update(line);
                } else {
                    output.append( line ).append( NEWLINE );
                }
            }
            return output.toString();
        }
    }
}
