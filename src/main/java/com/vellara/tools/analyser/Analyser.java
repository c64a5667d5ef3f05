package com.vellara.tools.analyser;

import com.vellara.analysis.analyser.AnalyserConfiguration;
import com.vellara.analysis.analyser.AnalyserConfigurationFactory;
import com.vellara.analysis.analyser.DefinitionLoader;
import com.vellara.analysis.rules.RuleConfiguration;
import com.vellara.analysis.rules.SpecificationProvider;
import com.vellara.analysis.rules.io.RuleConfigurationWriter;
import com.vellara.model.io.FilterChain;
import com.vellara.tools.bundle.BundleFile;
import com.vellara.tools.bundle.BundleFilter;
import com.vellara.tools.bundle.BundleSet;
import com.vellara.tools.common.AnalyserProgressMonitor;
import com.vellara.tools.common.AnalysisException;
import com.vellara.tools.common.AnalysisRequest;
import com.vellara.tools.common.RuleProvider;
import com.vellara.tools.common.UnsupportedPlatformException;
import com.vellara.tools.util.JarUtils;
import com.vellara.tools.util.StreamUtils;
import com.vellara.tools.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface to analyser worker executables.
 */
class Analyser {

    /**
     * The tag name for the ThreadSafe analyser
     */
    private static final String NAME = "ThreadSafe";

    /**
     * Bundle containing the platform-specific analyser executables.
     */
    private final BundleFile analyser;

    /**
     * Stub bundles.
     */
    private final BundleSet stubs;
    
    /**
     * The specification provider.
     */
    private final SpecificationProvider rules;

    /**
     * Construct an analyser instance.
     * @param analyser selects the analyser executable for the current platform
     * @param stubs selects the stub jars
     */
    public Analyser(BundleSet analyser, BundleSet stubs) {
        // Only the first matching bundle is used, so if several bundles match this platform, which
        // one wins depends on the order the bundle set returns them in.
        List<BundleFile> analysers = analyser.get();

        // Check we have an analyser we can use on the current platform
        if (analysers.isEmpty()) {
            throw new UnsupportedPlatformException();
        }

        this.analyser = analysers.get(0);
        this.stubs = stubs;
        // Rules are loaded eagerly from the chosen bundle, so a bundle lacking definitions.xml
        // fails construction rather than a later run.
        rules = loadRules();
    }

    /**
     * Accepts only bundles that declare an Analyser-Arch header and whose declared platform
     * matches the running system; bundles without the header never match.
     */
    public static BundleFilter analyserBundleFilter() {
        return new BundleFilter() {
            @Override
            public boolean matches(BundleFile bundle) {
                Map<String, String> headers = bundle.getHeaders();
                if (!headers.containsKey("Analyser-Arch")) {
                    return false;
                }

                Platform system = Platform.ofSystem();
                Platform analyser = Platform.fromAnalyser(headers);

                return system.matches(analyser);
            }
        };
    }
    
    private SpecificationProvider loadRules() {
        InputStream is = null;

        try {
            is = analyser.getResource("definitions.xml").openStream();
            return DefinitionLoader.loadDefinitions(is);
        } catch (IOException ex) {
            // Unreadable definitions are treated as unrecoverable and surface unchecked from the
            // constructor.
            throw new RuntimeException(ex);
        } finally {
            StreamUtils.closeQuietly(is);
        }
    }

    /**
     * Get the analyser's specification provider.
     * @return the specification provider
     */
    public SpecificationProvider getRules() {
        return rules;
    }

    /**
     * Run the analyser.
     *
     * @param request the analysis request
     * @param output the output handler
     * @throws AnalysisException if analysis fails
     */
    public void run(AnalysisRequest request, FilterChain output) throws AnalysisException {
        AnalyserConfiguration configuration = loadConfiguration(request);
        // The configuration file is written before the cancellation check, so config.xml exists in
        // the output directory even for a cancelled run.
        writeConfiguration(request, configuration);
        final AnalyserProgressMonitor progressMonitor = request.getProgressMonitor();
        final AnalyserInvoker invoker = new DefaultAnalysisInvoker(request, output);
        
        // Cancellation is checked once, before the external process is started; a cancel after
        // this point is left to the invoker.
        if (progressMonitor.isCancelled()) {
            progressMonitor.setMessage("Analysis Cancelled");
            return;
        }

        runInternal(invoker, request, configuration);
    }
    
    private void writeConfiguration(AnalysisRequest request, AnalyserConfiguration configuration)
            throws AnalysisException {
        File configFile = new File(request.getOutputDir(), "config.xml");
        // Creates the output directory on demand so the writer does not fail when the request's
        // output directory is missing.
        configFile.getParentFile().mkdirs();
        
        Writer writer = null;
        try {
            writer = new FileWriter(configFile);
            Set<RuleConfiguration> ruleConfigurations = configuration.getRuleConfigurations();
            RuleConfigurationWriter ruleConfigurationWriter = new RuleConfigurationWriter();
            ruleConfigurationWriter.writeConfiguration(ruleConfigurations, writer);
        } catch (IOException e) {
            throw new AnalysisException("Unable to write configuration file", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // A failure to close is only logged, so the run carries on with a possibly
                    // incomplete config.xml.
                    request.getLogger().info("Could not close configuration file: "
                            + configFile.getPath());
                }
            }
        }
    }
    
    /**
     * Create the analyser configuration from the requested or default rules.
     * 
     * @return a configuration object
     * @throws AnalysisException if the configuration cannot be created
     */
    private AnalyserConfiguration loadConfiguration(AnalysisRequest request) throws AnalysisException {
        AnalyserConfigurationFactory configFactory = new AnalyserConfigurationFactory(rules);
        
        RuleProvider provider = request.getRuleProvider();
        Set<RuleConfiguration> ruleConfigurations = null;
        
        if (provider != null) {
            // A supplied rule provider fully replaces the defaults rather than adding to them.
            ruleConfigurations = provider.getRules();
        } else {
            ruleConfigurations = configFactory.getDefaultRules();
        }
        
        return configFactory.createConfiguration(ruleConfigurations);
    }

    private void runInternal(AnalyserInvoker invoker, AnalysisRequest req, AnalyserConfiguration configuration) throws AnalysisException {
        File analyserHome = analyserHome(req);
        List<String> args = new ArrayList<String>();
        // The executable path must be the first argument; everything else reaches the analyser
        // through the options file.
        args.add(getExecutable(analyserHome).toString());
        
        List<String> options = analysisOptions(analyserHome, req, configuration);
        String optionsPath = outputPath(req, NAME, ".cfg.txt");
        // Options go through a file instead of the command line, so long classpaths and class
        // lists do not hit command-length limits.
        writeOptionsFile(new File(optionsPath), options);
        args.add("--options-file=".concat(optionsPath));
        
        ProcessBuilder process = new ProcessBuilder(args);
        Map<String, String> env = process.environment();
        
        // Point the analyser at the current JRE
        env.put("JAVA_HOME", System.getProperty("java.home"));

        try {
            invoker.invokeAnalyser(NAME, process);
        } catch (InterruptedException ex) {
            // Interruption is turned into a cancel on the progress monitor instead of an error, so
            // run returns normally.
            req.getProgressMonitor().cancel();
        }
    }

    private List<String> analysisOptions(File analyserHome, AnalysisRequest req, AnalyserConfiguration configuration) {
        List<String> args = new ArrayList<String>();
        // The "run" subcommand must come first; the class names are appended last, after all
        // options.
        args.add("run");
        
        // add "--key=value" type arguments which configure the runtime behaviour of the analyser
        args.addAll(configuration.getArguments());
        args.add("--classpath=" + pathString(req.getClasspath()));
        
        // optional lib-classpath
        List<String> libClasspath = req.getLibClasspath();
        // A null or empty lib classpath omits the option entirely rather than passing an empty
        // value.
        if (libClasspath != null && !libClasspath.isEmpty()) {
            args.add("--lib-classpath=" + pathString(libClasspath));
        }

        // the stub path
        args.add("--stub-classpath=" + createStubClassPath(req, analyserHome));

        // log file
        args.add("--logfile=" + outputPath(req, NAME, ".log.txt"));

        // enable progress tracking
        args.add("--report-progress");

        List<String> classes = req.getClassesToAnalyse();
        // With no classes requested, no class names are passed and the analyser decides the scope.
        if (classes != null) {
            args.addAll(classes);
        }
        return args;
    }

    /**
     * Build the formatted absolute path of a file in the output directory.
     *
     * @param req The analysis request
     * @param name The name to use for the file
     * @param suffix The suffix to use for the file
     * @return the formatted path
     */
    private String outputPath(AnalysisRequest req, String name, String suffix) {
        File file = new File(req.getOutputDir(), name.concat(suffix));
        return formatPath(file.getAbsolutePath());
    }

    /**
     * Join a path (list of files) with the platform separator and process the result for sanity
     *
     * @param path the path to combine
     * @return The combined path
     */
    private String pathString(List<String> path) {
        return formatPath(StringUtils.join(path, File.pathSeparatorChar));
    }

    /**
     * Format a path string to sanitize it
     *
     * @param path The path to format
     * @return The formatted path
     */
    private String formatPath(String path) {
        // On Windows backslashes become forward slashes; elsewhere each backslash is doubled, as
        // is needed when backslash is an escape character. Newlines and carriage returns are
        // escaped so each option stays on one line of the options file, e.g. "a\nb" becomes a\\nb.
        return path.replace("\\", File.separatorChar == '\\' ? "/" : "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Writes a file to {@code file} containing {@code options}.
     *
     * @param file the file to write to
     * @param options the lines to be written
     * @throws AnalysisException when the file could not be created
     */
    private void writeOptionsFile(File file, List<String> options) throws AnalysisException {
        String separator = System.getProperty("line.separator");

        String content = StringUtils.join(options, separator);
        // Uses the platform default charset, so non-ASCII paths are encoded however the platform
        // defaults.
        InputStream is = new ByteArrayInputStream(content.getBytes());

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            StreamUtils.copy(is, os);
            // A trailing separator is written after the last option so the file ends with a
            // complete line.
            os.write(separator.getBytes());
        } catch (IOException ex) {
            throw new AnalysisException("Could not write options file", ex);
        } finally {
            StreamUtils.closeQuietly(is);
            StreamUtils.closeQuietly(os);
        }
    }

    /**
     * Get the path to the analyser executable for the current platform.
     * @return a file reference
     */
    private static File getExecutable(File home) {
        String executable = NAME.toLowerCase();
        // On Windows the file name becomes threadsafe.exe; elsewhere it is plain threadsafe under
        // bin.
        if (Platform.ofSystem().isWindows()) {
            executable = executable + ".exe";
        }

        return new File(new File(home, "bin"), executable);
    }

    /**
     * Get the path to a directory containing the analyser executables
     * for the current platform.
     *
     * <p> If the bundle is a jar, its contents are unpacked and the unpacked
     * directory is returned. If the bundle is a non-jar directory, this is
     * simply returned.
     *
     * @param req the analysis request
     * @return a directory
     * @throws AnalysisException if the bundle could not be unpacked
     */
    File analyserHome(AnalysisRequest req) throws AnalysisException {
        File analyser = this.analyser.getFile();

        // A directory bundle is used in place; only jar bundles are extracted into the cache.
        if (analyser.isDirectory()) {
            return analyser;
        }

        try {
            File cacheDir = bundleCache(req);
            BundleCache cache = new BundleCache(cacheDir);
            return cache.extractBundle(analyser);
        } catch (IOException ex) {
            throw new AnalysisException("Could not unpack analyser bundle", ex);
        }
    }

    private File bundleCache(AnalysisRequest req) {
        File dir = req.getTempDir();
        // Without a request temp dir, every run shares java.io.tmpdir/threadsafe as its cache.
        if (dir == null) {
            File tmp = new File(System.getProperty("java.io.tmpdir"));
            dir = new File(tmp, "threadsafe");
        }

        return dir;
    }

    private String createStubClassPath(AnalysisRequest req, File analyserHome) {
        List<String> stubs = new ArrayList<String>();

        // The JDK stubs shipped with the analyser always come first on the stub path, ahead of
        // stubs from other bundles.
        stubs.add(new File(analyserHome, "jdk-stubs.jar").toString());

        // add any stub libraries from bundles
        BundleCache cache = new BundleCache(bundleCache(req));
        stubs.addAll(findStubs(cache));

        return pathString(stubs);
    }

    private List<String> findStubs(BundleCache cache) {
        List<String> stubPaths = new ArrayList<String>();
        try {
            for (BundleFile bundle : stubs.get()) {
                Map<String, String> headers = bundle.getHeaders();

                // Bundles were selected by having this header, so it is present here; the value
                // names a resource inside the bundle.
                String stubPath = headers.get("Contemplate-Stubs").trim();
                URL stubsUrl = bundle.getResource(stubPath);

                File stubFile = null;
                // File URLs are used directly; jar URLs need their containing jar extracted first,
                // since the analyser needs a real file path.
                if (stubsUrl.getProtocol().equals("file")) {
                    stubFile = new File(stubsUrl.toURI());
                } else if (stubsUrl.getProtocol().equals("jar")) {
                    URL jar = JarUtils.urlOfJarThatContains(stubsUrl);
                    File jarFile = new File(jar.toURI());

                    File unpacked = cache.extractBundle(jarFile);
                    stubFile = new File(unpacked, stubPath);
                }

                // Stub resources under any other URL protocol are silently left off the stub path.
                if (stubFile != null) {
                    stubPaths.add(stubFile.toString());
                }
            }

            return stubPaths;
        } catch (IOException | URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
    }
}
