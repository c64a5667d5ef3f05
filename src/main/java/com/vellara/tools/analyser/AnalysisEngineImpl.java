package com.vellara.tools.analyser;

import com.vellara.analysis.rules.SpecificationProvider;
import com.vellara.analysis.rules.xml.XmlDefinitions;
import com.vellara.model.io.FilterChain;
import com.vellara.model.xml.FindingXmlWriter;
import com.vellara.tools.bundle.BundleFile;
import com.vellara.tools.bundle.BundleFilter;
import com.vellara.tools.bundle.BundleFinder;
import com.vellara.tools.bundle.BundleSet;
import com.vellara.tools.bundle.ClasspathBundleFinder;
import com.vellara.tools.common.AnalysisEngine;
import com.vellara.tools.common.AnalysisException;
import com.vellara.tools.common.AnalysisRequest;
import com.vellara.tools.common.InvalidRequestException;
import com.vellara.tools.common.UnsupportedPlatformException;
import com.vellara.tools.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Runs analysis and writes the findings.
 */
public class AnalysisEngineImpl extends AnalysisEngine
{
    /**
     * The only analyser instance.
     */
    private Analyser analyser;
    
    /**
     * The handle to the analysis bundles.
     */
    private BundleFinder bundleFinder;
    
    /**
     * Construct the engine.
     */
    public AnalysisEngineImpl()
    {
        // The engine sets the superclass flag to true at construction.
        super(true);

        // Find bundles on the classpath by default
        bundleFinder = new ClasspathBundleFinder();
    }

    /**
     * Set the bundle finder.
     *
     * @param finder the new bundle finder
     */
    public void setBundleFinder(BundleFinder finder)
    {
        bundleFinder = finder;
    }

    //--------------------------------------------------------------------------
    // AnalysisEngine
    //--------------------------------------------------------------------------
    
    private Analyser getAnalyser() {
        if (analyser== null) {
            // The analyser is created lazily and kept; this is not synchronized, so concurrent
            // first calls may each build one.
            analyser = createAnalyser();
        }
        
        return analyser;
    }
    
    private Analyser createAnalyser() {
        BundleSet analysers = bundleFinder.find(Analyser.analyserBundleFilter());
        BundleSet stubs = bundleFinder.find(new BundleFilter() {
            @Override
            public boolean matches(BundleFile bundle) {
                // Any bundle carrying a Contemplate-Stubs header counts as a stub bundle, whatever
                // platform it targets.
                return bundle.getHeaders().containsKey("Contemplate-Stubs");
            }
        });
        
        return new Analyser(analysers, stubs);
    }
    
    @Override
    public SpecificationProvider getRules() {
        try {
            return getAnalyser().getRules();
        } catch (UnsupportedPlatformException ex) {
            // don't worry about the exception, just return empty definitions
            return new XmlDefinitions();
        }
    }
    
    /**
     * Run the analyser with the supplied request and write the findings.
     *
     * @param request the analysis request
     * @throws AnalysisException if the request is invalid or analysis fails
     */
    @Override
    public void run(AnalysisRequest request) throws AnalysisException
    {
        // Validation happens before anything touches the file system, so an invalid request leaves
        // no output behind.
        List<String> errors = request.validate();
        if (!errors.isEmpty()) {
            throw new InvalidRequestException(errors);
        }

        mkdir(new File(request.getOutputDir()));

        FilterChainBuilder chainBuilder = new FilterChainBuilder(getAnalyser(), request);
        // The findings file is opened before analysis, so findings.xml is created, and truncated,
        // even if the run then fails.
        OutputStream os = openFindingsStream(request);

        try {
            FindingXmlWriter visitor = new FindingXmlWriter(os);
            // Begin and end are written around the run; if run throws, visitEnd is skipped and the
            // XML is left unterminated.
            visitor.visitBegin();

            FilterChain chain = chainBuilder.filters(visitor);
              
            getAnalyser().run(request, chain);
            visitor.visitEnd();
        } finally {
            StreamUtils.closeQuietly(os);
        }
    }
    
    private OutputStream openFindingsStream(AnalysisRequest request) throws AnalysisException {
        File file = new File(request.getOutputDir(), "findings.xml");
        
        try {
            return new FileOutputStream(file);
        } catch (IOException ex) {
            throw new AnalysisException("Could not create " + file, ex);
        }
    }

    /**
     * Create the output directory if necessary.
     * @param outputDirectory the output directory
     * @throws AnalysisException if the directory could not be created
     */
    static void mkdir(File outputDirectory)
            throws AnalysisException
    {
        // An already existing path is accepted without checking that it is a directory.
        if (!outputDirectory.exists()) {
            boolean outputCreated = outputDirectory.mkdirs();
            if (!outputCreated) {
                throw new AnalysisException("Could not create output directory: " +
                        outputDirectory);
            }
        }
    }
}
