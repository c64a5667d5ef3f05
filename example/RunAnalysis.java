import com.vellara.analysis.rules.RuleSpecification;
import com.vellara.tools.analyser.AnalysisEngineImpl;
import com.vellara.tools.common.AnalyserProgressMonitor;
import com.vellara.tools.common.AnalysisRequest;
import com.vellara.tools.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

/**
 * Example caller of the library: runs one analysis and prints its findings.
 *
 * <p>Arguments: output directory, classpath (entries joined with the path separator), source
 * directory, and optionally the names of the classes to analyse.
 */
public class RunAnalysis {

    /**
     * @param args the arguments
     * @throws Exception if the analysis fails
     */
    public static void main(String[] args) throws Exception {
        AnalysisRequest request = new AnalysisRequest();
        request.setOutputDir(args[0]);
        // File.pathSeparator is ":" on Unix and ";" on Windows, so "a.jar:b.jar" gives two entries
        // on Unix and one on Windows.
        request.setClasspath(Arrays.asList(args[1].split(File.pathSeparator)));
        request.setSourceDirs(Collections.singletonList(args[2]));
        if (args.length > 3) {
            // Every argument from index 3 on is a class name; with 5 arguments that is two names.
            // With 3 arguments the list stays null and the analyser picks the scope.
            request.setClassesToAnalyse(Arrays.asList(args).subList(3, args.length));
        }
        // Prints a running count against the total given to begin, since worked reports only the
        // work done since its last call.
        request.setProgressMonitor(new AnalyserProgressMonitor() {
            private int total;
            private int done;

            @Override
            public void begin(int totalWork) {
                total = totalWork;
                System.out.println("Analysing " + totalWork + " classes");
            }

            @Override
            public void worked(int work) {
                done += work;
                System.out.println("Progress: " + done + "/" + total);
            }

            @Override
            public void done() {
                System.out.println("Analysis done");
            }
        });

        AnalysisEngineImpl engine = new AnalysisEngineImpl();
        for (RuleSpecification rule : engine.getRules().getRuleSpecifications()) {
            System.out.println("Rule: " + rule.getId());
        }
        engine.run(request);

        // Reads the findings that run wrote as findings.xml into the output directory given as the
        // first argument.
        InputStream findings = new FileInputStream(new File(args[0], "findings.xml"));
        try {
            StreamUtils.copy(findings, System.out);
        } finally {
            // Called whether or not the copy throws.
            StreamUtils.closeQuietly(findings);
        }
    }
}
