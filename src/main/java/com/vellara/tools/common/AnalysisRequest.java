package com.vellara.tools.common;

import com.vellara.model.io.FindingFilter;
import com.vellara.tools.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes one analysis run.
 */
public class AnalysisRequest {
    /**
     * A mutable holder. Setters store values as given, not copied, so later changes to a list show
     * in the request.
     */
    private String outputDir;
    private File tempDir;
    private List<String> classpath;
    private List<String> libClasspath;
    private List<String> classesToAnalyse;
    private List<String> sourceDirs;
    private RuleProvider ruleProvider;
    private SourceResolver sourceResolver;
    private LineNumberResolver lineResolver;
    /**
     * Starts as an empty mutable list, so callers can add to getFilters without calling
     * setFilters. setFilters replaces the list.
     */
    private List<FindingFilter> filters = new ArrayList<FindingFilter>();
    /**
     * The monitor and logger start as default instances, so they are non-null unless set to null.
     */
    private AnalyserProgressMonitor progressMonitor = new AnalyserProgressMonitor();
    private Logger logger = new Logger();
    /**
     * False unless set.
     */
    private boolean outputBatchFiles;

    /**
     * Check that the request holds what a run needs.
     *
     * @return one message per problem, empty if there is none
     */
    public List<String> validate() {
        // Only the output directory and the classpath are required; every other field may be left
        // null. All problems are returned together instead of stopping at the first, so an empty
        // request gives two messages.
        List<String> errors = new ArrayList<String>();
        // Only null is rejected; an empty string passes.
        if (outputDir == null) {
            errors.add("No output directory");
        }
        // An empty list counts as missing. A list holding one empty string passes; splitting "" on
        // the path separator gives exactly that.
        if (classpath == null || classpath.isEmpty()) {
            errors.add("No classpath");
        }
        return errors;
    }

    /**
     * @return the directory that receives the findings and the run's files
     */
    public String getOutputDir() {
        return outputDir;
    }

    /**
     * @param outputDir the directory that receives the findings and the run's files
     */
    public void setOutputDir(String outputDir) {
        this.outputDir = outputDir;
    }

    /**
     * @return the directory in which jar bundles are extracted, or null for the system's
     */
    public File getTempDir() {
        return tempDir;
    }

    /**
     * @param tempDir the directory in which jar bundles are extracted, or null for the system's
     */
    public void setTempDir(File tempDir) {
        this.tempDir = tempDir;
    }

    /**
     * @return the classpath of the classes to analyse
     */
    public List<String> getClasspath() {
        return classpath;
    }

    /**
     * @param classpath the classpath of the classes to analyse
     */
    public void setClasspath(List<String> classpath) {
        this.classpath = classpath;
    }

    /**
     * @return the classpath of the libraries they use, or null
     */
    public List<String> getLibClasspath() {
        return libClasspath;
    }

    /**
     * @param libClasspath the classpath of the libraries they use, or null
     */
    public void setLibClasspath(List<String> libClasspath) {
        this.libClasspath = libClasspath;
    }

    /**
     * @return the names of the classes to analyse, or null to leave the scope to the analyser
     */
    public List<String> getClassesToAnalyse() {
        return classesToAnalyse;
    }

    /**
     * @param classesToAnalyse the names of the classes to analyse, or null to leave the scope to the analyser
     */
    public void setClassesToAnalyse(List<String> classesToAnalyse) {
        // null and a list of names are treated differently: null leaves the scope to the analyser.
        this.classesToAnalyse = classesToAnalyse;
    }

    /**
     * @return the source directories, or null
     */
    public List<String> getSourceDirs() {
        return sourceDirs;
    }

    /**
     * @param sourceDirs the source directories, or null
     */
    public void setSourceDirs(List<String> sourceDirs) {
        this.sourceDirs = sourceDirs;
    }

    /**
     * @return the rules to check in place of the defaults, or null
     */
    public RuleProvider getRuleProvider() {
        return ruleProvider;
    }

    /**
     * @param ruleProvider the rules to check in place of the defaults, or null
     */
    public void setRuleProvider(RuleProvider ruleProvider) {
        this.ruleProvider = ruleProvider;
    }

    /**
     * @return the source resolver, or null to use the source directories
     */
    public SourceResolver getSourceResolver() {
        return sourceResolver;
    }

    /**
     * @param sourceResolver the source resolver, or null to use the source directories
     */
    public void setSourceResolver(SourceResolver sourceResolver) {
        this.sourceResolver = sourceResolver;
    }

    /**
     * @return the line number resolver, or null to use the source directories
     */
    public LineNumberResolver getLineResolver() {
        return lineResolver;
    }

    /**
     * @param lineResolver the line number resolver, or null to use the source directories
     */
    public void setLineResolver(LineNumberResolver lineResolver) {
        this.lineResolver = lineResolver;
    }

    /**
     * @return the caller's filters, applied after the engine's own
     */
    public List<FindingFilter> getFilters() {
        return filters;
    }

    /**
     * @param filters the caller's filters, applied after the engine's own
     */
    public void setFilters(List<FindingFilter> filters) {
        this.filters = filters;
    }

    /**
     * @return the progress monitor
     */
    public AnalyserProgressMonitor getProgressMonitor() {
        return progressMonitor;
    }

    /**
     * @param progressMonitor the progress monitor
     */
    public void setProgressMonitor(AnalyserProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    /**
     * @return the logger
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * @param logger the logger
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * @return whether a script that repeats the analyser's invocation is written to the output directory
     */
    public boolean isOutputBatchFiles() {
        return outputBatchFiles;
    }

    /**
     * @param outputBatchFiles whether a script that repeats the analyser's invocation is written to the output directory
     */
    public void setOutputBatchFiles(boolean outputBatchFiles) {
        this.outputBatchFiles = outputBatchFiles;
    }
}
