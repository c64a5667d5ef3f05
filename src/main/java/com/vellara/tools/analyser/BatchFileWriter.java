package com.vellara.tools.analyser;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes a script to execute an analysis run.
 */
class BatchFileWriter {

    /**
     * The format of a Windows environment variable.
     */
    private static final MessageFormat WINDOWS_ENV_TEMPLATE
            = new MessageFormat("set {0}={1}\r\n");
    /**
     * The format of a Linux environment variable.
     */
    private static final MessageFormat LINUX_ENV_TEMPLATE
            = new MessageFormat("export {0}={1}\n");
    /**
     * The indentation string.
     */
    private static final String INDENT = "  ";
    /**
     * The format of an environment variable.
     */
    private final MessageFormat envTemplate;
    /**
     * The header to print.
     */
    private final String header;
    /**
     * The new line character(s).
     */
    private final String newLine;
    /**
     * The line continuation character.
     */
    private final char lineContinuation;
    /**
     * Pattern to search for variables.
     */
    private final Pattern variable;
    /**
     * Variable replacement string.
     */
    private final String variableReplacement;

    /**
     * Windows uses caret continuation and doubles percent signs; sh uses backslash continuation
     * and escapes dollar signs, e.g. $HOME becomes \$HOME. Windows gets no header line.
     */
    BatchFileWriter(boolean windows) {
        if (windows) {
            envTemplate = WINDOWS_ENV_TEMPLATE;
            header = null;
            newLine = "\r\n";
            lineContinuation = '^';
            variable = Pattern.compile("%");
            variableReplacement = "%%";
        } else {
            envTemplate = LINUX_ENV_TEMPLATE;
            header = "#!/bin/sh\n";
            newLine = "\n";
            lineContinuation = '\\';
            variable = Pattern.compile("\\$");
            // quoteReplacement is needed because a bare "\\$" replacement string would be read as
            // an escaped group reference.
            variableReplacement = Matcher.quoteReplacement("\\$");
        }
    }

    private BatchFileWriter() {
        this(isWindows());
    }

    /**
     * Check if we are running on Windows.
     *
     * @return true if Windows
     */
    private static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /**
     * Lazy, thread-safe singleton to instantiate the batch file writer for the
     * system platform.
     */
    private static final class LazyInstance {
        /**
         * The holder class is initialised only on first use of getDefault, and JVM class
         * initialisation makes that happen once.
         */
        static final BatchFileWriter INSTANCE = new BatchFileWriter();
    }

    /**
     * Get the batch file writer for the system platform.
     *
     * @return a program writer instance
     */
    public final static BatchFileWriter getDefault() {
        return LazyInstance.INSTANCE;
    }

    /**
     * Get the extension for batch files on different platforms.
     *
     * @return the extension, including the dot
     */
    public static String getFileExtension() {
        return isWindows() ? ".bat" : ".sh";
    }
    
    /**
     * Write a batch file for the given program invocation.
     *
     * @param pb the program invocation
     * @param writer the target writer
     * @throws IOException if writing fails
     */
    public void write(ProcessBuilder pb, Writer writer) throws IOException {
        if (header != null) {
            writer.write(header);
        }
       
        // write environment additions first
        Map<String, String> environment = filterEnvironment(pb);
        // Environment lines come before the command so the variables are set when it runs.
        for (Map.Entry<String, String> entry : environment.entrySet()) {
            writer.write(envTemplate.format(new Object[]{
                    entry.getKey(), escape(entry.getValue())
            }));
        }

        // Write program invocation
        String separator = " " + lineContinuation + newLine + INDENT;

        List<String> args = pb.command();
        Iterator<String> it = args.iterator();
        while (it.hasNext()) {
            writer.write(escape(it.next()));
            // Every argument but the last ends with a continuation, so the whole command is one
            // logical line.
            writer.write(it.hasNext() ? separator : newLine);
        }
    }
    
    private String escape(String arg) {
        StringWriter result = new StringWriter(arg.length());
        
        // Arguments with spaces are quoted unless they already end in a quote; arguments that are
        // already quoted are left unchanged.
        boolean addQuotes = arg.contains(" ") && !arg.endsWith("\"");
        if (addQuotes) {
            result.append('"');
        }
        
        result.append(variable.matcher(arg).replaceAll(variableReplacement));

        if (addQuotes) {
            result.append('"');
        }
        
        return result.toString();
    }

    private Map<String, String> filterEnvironment(ProcessBuilder pb) {
        Map<String, String> environment = pb.environment();

        // remove default environment
        Map<String, String> defaultEnvironment = new ProcessBuilder().environment();

        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry: environment.entrySet()) {
            String var = entry.getKey();
            String value = entry.getValue();
            
            // Only variables that differ from this process's own environment are written, so the
            // script carries just the additions and overrides; removed variables are not
            // represented.
            if (! value.equals(defaultEnvironment.get(var))) {
                result.put(var, value);
            }
        }

        return result;
    }
}
