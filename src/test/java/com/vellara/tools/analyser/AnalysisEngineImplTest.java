package com.vellara.tools.analyser;

import com.vellara.analysis.rules.RuleConfiguration;
import com.vellara.analysis.rules.RuleSpecification;
import com.vellara.model.finding.Finding;
import com.vellara.model.finding.Location;
import com.vellara.model.io.FilterChain;
import com.vellara.model.io.FindingFilter;
import com.vellara.tools.bundle.BundleFile;
import com.vellara.tools.bundle.BundleFilter;
import com.vellara.tools.bundle.BundleFinder;
import com.vellara.tools.bundle.BundleSet;
import com.vellara.tools.bundle.ClasspathBundleFinder;
import com.vellara.tools.common.AnalyserException;
import com.vellara.tools.common.AnalyserProgressMonitor;
import com.vellara.tools.common.AnalysisException;
import com.vellara.tools.common.AnalysisRequest;
import com.vellara.tools.common.InvalidRequestException;
import com.vellara.tools.common.LineNumberResolver;
import com.vellara.tools.common.RuleProvider;
import com.vellara.tools.util.JarUtils;
import com.vellara.tools.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The engine's jobs, run against the stand-in analyser in stubs/analyser on the fixture Counter.
 */
public class AnalysisEngineImplTest {

    /**
     * The class analysed by every request. Its count, limit and add members give the expected
     * findings.
     */
    private static final String COUNTER = "com.vellara.fixture.Counter";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void getRulesListsTheBundleRulesOrNoneWithoutABundle() {
        List<String> ids = new ArrayList<String>();
        // The default finder picks up the analyser bundle on the test classpath; its rules come
        // back in this order.
        for (RuleSpecification rule : new AnalysisEngineImpl().getRules().getRuleSpecifications()) {
            ids.add(rule.getId());
        }
        assertEquals(Arrays.asList("NON_FINAL_FIELD", "SYNCHRONIZED_METHOD"), ids);

        AnalysisEngineImpl engine = new AnalysisEngineImpl();
        // A finder that finds no bundles gives an empty rule list, not an error.
        engine.setBundleFinder(new BundleFinder() {
            @Override
            public BundleSet find(BundleFilter filter) {
                return new BundleSet(new ArrayList<BundleFile>());
            }
        });
        assertTrue(engine.getRules().getRuleSpecifications().isEmpty());
    }

    @Test
    public void runWritesConfigurationOptionsAndFindings() throws Exception {
        AnalysisRequest request = request();
        new AnalysisEngineImpl().run(request);

        // With no rule provider, every rule is written as enabled.
        assertTrue(read(request, "config.xml").contains("<rule id=\"SYNCHRONIZED_METHOD\" enabled=\"true\"/>"));
        String options = read(request, "ThreadSafe.cfg.txt");
        // The options begin with the command, the rules joined by commas, the classpath, then the
        // stub classpath.
        assertTrue(options, options.startsWith("run\n--rules=NON_FINAL_FIELD,SYNCHRONIZED_METHOD\n"
                + "--classpath=target/test-classes\n--stub-classpath="));
        // The options end with progress reporting, then the classes to analyse, one per line.
        assertTrue(options, options.endsWith("--report-progress\n" + COUNTER + "\n"));
        String findings = read(request, "findings.xml");
        assertTrue(findings, findings.contains("<finding type=\"NON_FINAL_FIELD\"><field class=\"" + COUNTER + "\" name=\"count\""));
        assertTrue(findings, findings.contains("<finding type=\"SYNCHRONIZED_METHOD\"><method class=\"" + COUNTER + "\" name=\"add\""));
    }

    @Test
    public void findingsCarrySourceLinesOrTheCallersResolution() throws Exception {
        AnalysisRequest request = request();
        new AnalysisEngineImpl().run(request);
        String findings = read(request, "findings.xml");
        // With source dirs set, lines come from the fixture's source: 8 for count and 16 for add.
        assertTrue(findings, findings.contains("name=\"count\" line=\"8\""));
        assertTrue(findings, findings.contains("name=\"add\" line=\"16\""));

        request = request();
        // A caller's resolver takes the place of the source lookup for every location.
        request.setLineResolver(new LineNumberResolver() {
            @Override
            public int lookup(Location location) {
                return 42;
            }
        });
        new AnalysisEngineImpl().run(request);
        assertTrue(read(request, "findings.xml").contains("name=\"count\" line=\"42\""));
    }

    @Test
    public void commentSuppressesTheFindingOnlyWithSources() throws Exception {
        AnalysisRequest request = request();
        new AnalysisEngineImpl().run(request);
        // The fixture's limit field carries a suppress comment, so its finding is dropped while
        // the source can be read.
        assertFalse(read(request, "findings.xml").contains("name=\"limit\""));

        request = request();
        request.setSourceDirs(null);
        new AnalysisEngineImpl().run(request);
        assertTrue(read(request, "findings.xml").contains("name=\"limit\" line=\"0\""));
    }

    @Test
    public void ruleProviderDisablesRulesAndRejectsUnknownOnes() throws Exception {
        AnalysisRequest request = request();
        // A disabled rule is still written to config.xml, as enabled="false", but it yields no
        // findings.
        request.setRuleProvider(rules(new RuleConfiguration("NON_FINAL_FIELD", true),
                new RuleConfiguration("SYNCHRONIZED_METHOD", false)));
        new AnalysisEngineImpl().run(request);
        assertFalse(read(request, "findings.xml").contains("SYNCHRONIZED_METHOD"));
        assertTrue(read(request, "config.xml").contains("<rule id=\"SYNCHRONIZED_METHOD\" enabled=\"false\"/>"));

        request = request();
        // A rule id that the bundle does not define fails the run, and the message names the id.
        request.setRuleProvider(rules(new RuleConfiguration("NO_SUCH_RULE", true)));
        try {
            new AnalysisEngineImpl().run(request);
            fail();
        } catch (AnalysisException expected) {
            assertTrue(expected.getMessage().contains("NO_SUCH_RULE"));
        }
    }

    @Test
    public void callersFilterSeesFindingsAndCanDropThem() throws Exception {
        final List<String> seen = new ArrayList<String>();
        AnalysisRequest request = request();
        // A caller's filter sees every finding before it is written. Not passing one on keeps it
        // out of findings.xml.
        request.getFilters().add(new FindingFilter() {
            @Override
            public void visitFinding(Finding finding, FilterChain chain) {
                seen.add(finding.getType());
                if (!finding.getType().equals("SYNCHRONIZED_METHOD")) {
                    chain.visitFinding(finding);
                }
            }
        });
        new AnalysisEngineImpl().run(request);
        assertEquals(Arrays.asList("NON_FINAL_FIELD", "SYNCHRONIZED_METHOD"), seen);
        String findings = read(request, "findings.xml");
        assertTrue(findings.contains("NON_FINAL_FIELD"));
        assertFalse(findings.contains("SYNCHRONIZED_METHOD"));
    }

    @Test
    public void monitorReceivesProgressAndCancelStopsTheRun() throws Exception {
        RecordingMonitor monitor = new RecordingMonitor();
        AnalysisRequest request = request();
        request.setProgressMonitor(monitor);
        new AnalysisEngineImpl().run(request);
        // The analyser reports a total of 1 and one unit of work.
        assertEquals("begin 1, worked 1, done", monitor.calls.toString());

        monitor.calls.setLength(0);
        // A fresh output dir, so the first run's findings.xml cannot satisfy the last assertion.
        request.setOutputDir(tmp.newFolder().getPath());
        // Cancelling before the run stops it. The monitor gets only the cancel message, and no
        // finding is written.
        request.getProgressMonitor().cancel();
        new AnalysisEngineImpl().run(request);
        assertEquals("Analysis Cancelled", monitor.calls.toString());
        assertFalse(read(request, "findings.xml").contains("<finding "));
    }

    @Test
    public void batchFileNamesTheExecutableAndOptionsFile() throws Exception {
        AnalysisRequest request = request();
        request.setOutputBatchFiles(true);
        new AnalysisEngineImpl().run(request);
        String script = read(request, "ThreadSafe.sh");
        // The script runs the bundle's executable with only the options file, given by absolute
        // path.
        assertTrue(script, script.contains("stubs/analyser/bin/threadsafe \\\n  --options-file="
                + new File(request.getOutputDir(), "ThreadSafe.cfg.txt").getAbsolutePath() + "\n"));
    }

    @Test
    public void jarBundleIsExtractedWithItsExecutableAndOldVersionsDeleted() throws Exception {
        File cache = tmp.newFolder();
        // An older version of the same bundle, which must be removed once 1.0.0 is in place.
        File old = new File(cache, "com.vellara.analyser.standin/0.9.0");
        assertTrue(old.mkdirs());
        // The jar carries no file modes, so canExecute below shows that extraction sets the
        // executable bit.
        File jar = jar(new File("stubs/analyser"), "bin/threadsafe", "definitions.xml");
        AnalysisRequest request = request();
        request.setTempDir(cache);
        // an extraction that breaks off leaves no bundle for the next run to take as whole
        File broken = new File(tmp.newFolder(), "broken.jar");
        byte[] bytes = Files.readAllBytes(jar.toPath());
        // Half of the bytes make a jar that fails partway through extraction.
        Files.write(broken.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        try {
            // The failure must surface as an IOException rather than leave a bundle that looks
            // whole.
            new BundleCache(cache).extractBundle(broken);
            fail();
        } catch (IOException expected) {
        }

        Analyser analyser = new Analyser(bundles(jar), bundles());
        File home = analyser.analyserHome(request);

        // The bundle is extracted to cache/<symbolic name>/<version>, taken from the jar's
        // manifest.
        assertEquals(new File(cache, "com.vellara.analyser.standin/1.0.0"), home);
        assertTrue(new File(home, "bin/threadsafe").canExecute());
        // Equal lengths show that definitions.xml was written whole.
        assertEquals(new File("stubs/analyser/definitions.xml").length(),
                new File(home, "definitions.xml").length());
        // Old versions are deleted off the calling thread, so poll for up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && old.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(old.exists());
    }

    @Test
    public void stubBundleFileIsOnTheStubClasspath() throws Exception {
        // A space in the path checks that stub paths are neither split nor escaped on the
        // classpath.
        File stubDir = new File(tmp.newFolder(), "my stubs");
        new File(stubDir, "lib").mkdirs();
        new File(stubDir, "lib/stubs.jar").createNewFile();
        write(new File(stubDir, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\n"
                + "Bundle-SymbolicName: test.stubs\nBundle-Version: 2.0\nContemplate-Stubs: lib/stubs.jar\n");
        // The same stub bundle as a jar and, on the next line, as a directory, so both forms are
        // covered.
        List<BundleFile> stubBundles = bundles(jar(stubDir, "lib/stubs.jar")).get();
        stubBundles.add(new BundleFile(stubDir, stubBundles.get(0).getHeaders()));
        final BundleSet stubs = new BundleSet(stubBundles);
        AnalysisRequest request = request();
        request.setTempDir(tmp.newFolder());
        AnalysisEngineImpl engine = new AnalysisEngineImpl();
        // Adds both stub bundles to the classpath finder's result, but only for a filter that
        // accepts them.
        engine.setBundleFinder(new BundleFinder() {
            @Override
            public BundleSet find(BundleFilter filter) {
                List<BundleFile> found = new ClasspathBundleFinder().find(filter).get();
                if (filter.matches(stubs.get().get(0))) {
                    found.addAll(stubs.get());
                }
                return new BundleSet(found);
            }
        });
        engine.run(request);

        // JDK stubs come first, then the jar bundle's stub extracted under tempDir/name/version,
        // then the directory bundle's stub in place, joined with the path separator.
        assertTrue(read(request, "ThreadSafe.cfg.txt").contains("jdk-stubs.jar" + File.pathSeparator
                + new File(request.getTempDir(), "test.stubs/2.0/lib/stubs.jar") + File.pathSeparator
                + new File(stubDir, "lib/stubs.jar") + "\n"));
    }

    @Test
    public void requestWithoutOutputDirOrClasspathIsRejected() throws Exception {
        AnalysisRequest request = request();
        // A missing output dir is rejected with a message that names it.
        request.setOutputDir(null);
        try {
            new AnalysisEngineImpl().run(request);
            fail();
        } catch (InvalidRequestException expected) {
            assertTrue(expected.getMessage().contains("output directory"));
        }

        request = request();
        File out = new File(request.getOutputDir(), "new");
        request.setOutputDir(out.getPath());
        // An empty classpath is rejected too, before the new output dir is created.
        request.setClasspath(Collections.<String>emptyList());
        try {
            new AnalysisEngineImpl().run(request);
            fail();
        } catch (InvalidRequestException expected) {
            assertTrue(expected.getMessage().contains("classpath"));
        }
        assertFalse(out.exists());
    }

    /**
     * The timeout catches a run that hangs on an analyser that keeps writing.
     */
    @Test(timeout = 60000)
    public void classTheAnalyserCannotLoadFailsWithItsError() throws Exception {
        AnalysisRequest request = request();
        // A class the analyser cannot load fails the run with the analyser's own message.
        request.setClassesToAnalyse(Arrays.asList("com.vellara.fixture.Missing"));
        try {
            new AnalysisEngineImpl().run(request);
            fail();
        } catch (AnalyserException expected) {
            assertTrue(expected.getMessage(),
                    expected.getMessage().contains("Could not load class com.vellara.fixture.Missing"));
        }

        // a failed analyser that printed no findings document still reports its exit and error
        try {
            // The message joins the exit code and the error output, as "exit code 3: out of
            // memory".
            new DefaultAnalysisInvoker(request(), null).invokeAnalyser("sh",
                    new ProcessBuilder("sh", "-c", "echo out of memory >&2; exit 3"));
            fail();
        } catch (AnalyserException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("exit code 3: out of memory"));
        }

        // unreadable findings end the run even while the analyser goes on writing
        try {
            // A megabyte of output after "<<" can outlast a pipe buffer, so a run that waited for
            // the process to exit would block until the timeout.
            new DefaultAnalysisInvoker(request(), null).invokeAnalyser("sh",
                    new ProcessBuilder("sh", "-c", "echo '<<'; head -c 1000000 /dev/zero"));
            fail();
        } catch (AnalysisException expected) {
            assertEquals("Error writing to results file", expected.getMessage());
        }
    }

    /** Records the calls that a progress monitor receives. */
    static class RecordingMonitor extends AnalyserProgressMonitor {
        final StringBuilder calls = new StringBuilder();

        @Override
        public void begin(int totalWork) {
            calls.append("begin ").append(totalWork);
        }

        @Override
        public void worked(int work) {
            calls.append(", worked ").append(work);
        }

        @Override
        public void done() {
            calls.append(", done");
        }

        @Override
        public void setMessage(String message) {
            calls.append(message);
        }
    }

    /**
     * Each call gets its own empty output folder, so no run sees earlier results.
     */
    private AnalysisRequest request() throws IOException {
        AnalysisRequest request = new AnalysisRequest();
        request.setOutputDir(tmp.newFolder().getPath());
        request.setClasspath(Arrays.asList("target/test-classes"));
        request.setSourceDirs(Arrays.asList("src/test/java"));
        request.setClassesToAnalyse(Arrays.asList(COUNTER));
        return request;
    }

    private static RuleProvider rules(RuleConfiguration... rules) {
        // A LinkedHashSet keeps the rules in the order given.
        final Set<RuleConfiguration> set = new LinkedHashSet<RuleConfiguration>(Arrays.asList(rules));
        return new RuleProvider() {
            @Override
            public Set<RuleConfiguration> getRules() {
                return set;
            }
        };
    }

    private static BundleSet bundles(File... jars) throws IOException {
        List<BundleFile> bundles = new ArrayList<BundleFile>();
        for (File jar : jars) {
            JarFile file = new JarFile(jar);
            // Only the manifest's main attributes become the bundle headers.
            bundles.add(new BundleFile(jar, JarUtils.mainAttributes(file.getManifest())));
            file.close();
        }
        return new BundleSet(bundles);
    }

    /** Packs a directory bundle's manifest and the given entries into a jar. */
    private File jar(File dir, String... entries) throws IOException {
        // A space in the file name checks that jar paths with spaces are handled.
        File jar = new File(tmp.newFolder(), "my bundle.jar");
        InputStream manifest = new FileInputStream(new File(dir, "META-INF/MANIFEST.MF"));
        // Passing the manifest to the constructor writes it as the first entry, where
        // JarInputStream looks for it.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), new Manifest(manifest));
        manifest.close();
        for (String entry : entries) {
            out.putNextEntry(new JarEntry(entry));
            InputStream in = new FileInputStream(new File(dir, entry));
            StreamUtils.copy(in, out);
            in.close();
        }
        out.close();
        return jar;
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private static String read(AnalysisRequest request, String name) throws IOException {
        InputStream in = new FileInputStream(new File(request.getOutputDir(), name));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtils.copy(in, out);
        in.close();
        // Output files are read as UTF-8.
        return out.toString("UTF-8");
    }
}
