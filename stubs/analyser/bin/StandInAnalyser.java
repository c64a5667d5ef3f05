// Stand-in for the analyser executable, which cannot be had here. bin/threadsafe runs it.

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the analyser executable. It reads its options from {@code --options-file=}, loads
 * each named class (none named: every class in the classpath directories) through a class loader
 * over the classpath, lib-classpath and stub-classpath entries, and writes a findings document to
 * standard output: NON_FINAL_FIELD for each non-final, non-static field, SYNCHRONIZED_METHOD for
 * each synchronized method, of the rules named in {@code --rules=}. A class that cannot be loaded
 * is named on standard error and ends the program with exit code 1.
 */
public class StandInAnalyser {

    /**
     * @param args {@code --options-file=FILE}, or the options themselves
     * @throws IOException if the options or the log file cannot be read or written
     */
    public static void main(String[] args) throws IOException {
        List<String> options = new ArrayList<String>();
        for (String arg : args) {
            if (arg.startsWith("--options-file=")) {
                options.addAll(readOptions(new File(value(arg))));
            } else {
                options.add(arg);
            }
        }

        Set<String> rules = new HashSet<String>();
        List<URL> path = new ArrayList<URL>();
        List<File> classpath = new ArrayList<File>();
        List<String> classes = new ArrayList<String>();
        boolean progress = false;
        PrintWriter log = new PrintWriter(new StringWriter()); // no --logfile: the log is dropped
        for (String option : options) {
            if (option.startsWith("--rules=")) {
                rules.addAll(Arrays.asList(value(option).split(",")));
            } else if (option.startsWith("--classpath=") || option.startsWith("--lib-classpath=")
                    || option.startsWith("--stub-classpath=")) {
                for (String entry : value(option).split(File.pathSeparator)) {
                    path.add(new File(entry).toURI().toURL());
                    if (option.startsWith("--classpath=")) {
                        classpath.add(new File(entry));
                    }
                }
            } else if (option.startsWith("--logfile=")) {
                log = new PrintWriter(new FileWriter(value(option)));
            } else if (option.equals("--report-progress")) {
                progress = true;
            } else if (!option.equals("run")) {
                classes.add(option);
            }
        }
        if (classes.isEmpty()) {
            for (File dir : classpath) {
                listClasses(dir, "", classes);
            }
            Collections.sort(classes);
        }

        ClassLoader loader = new URLClassLoader(path.toArray(new URL[path.size()]),
                ClassLoader.getSystemClassLoader().getParent());
        boolean failed = false;
        System.out.println("<findings>");
        if (progress) {
            System.err.println("PROGRESS: START " + classes.size());
        }
        for (int i = 0; i < classes.size(); i++) {
            String name = classes.get(i);
            try {
                Class<?> type = Class.forName(name, false, loader);
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isFinal(modifiers) && !Modifier.isStatic(modifiers)) {
                        finding(rules, "NON_FINAL_FIELD", "field", name, field.getName());
                    }
                }
                for (Method method : type.getDeclaredMethods()) {
                    if (Modifier.isSynchronized(method.getModifiers())) {
                        finding(rules, "SYNCHRONIZED_METHOD", "method", name, method.getName());
                    }
                }
                log.println("Analysed " + name);
            } catch (Throwable ex) {
                System.err.println("Could not load class " + name + ": " + ex);
                log.println("Could not load " + name);
                failed = true;
            }
            if (progress) {
                System.err.println("PROGRESS: STEP " + (i + 1) + "/" + classes.size());
            }
        }
        if (progress) {
            System.err.println("PROGRESS: END");
        }
        System.out.println("</findings>");
        System.out.flush();
        log.close();
        System.exit(failed ? 1 : 0);
    }

    private static String value(String option) {
        return option.substring(option.indexOf('=') + 1);
    }

    private static void finding(Set<String> rules, String type, String element, String className,
            String name) {
        if (rules.contains(type)) {
            System.out.println("  <finding type=\"" + type + "\"><" + element + " class=\""
                    + className + "\" name=\"" + name + "\" line=\"0\"/></finding>");
        }
    }

    /**
     * Read the options file: one option a line, backslash escaping backslash, newline and return.
     */
    private static List<String> readOptions(File file) throws IOException {
        List<String> options = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                StringBuilder option = new StringBuilder();
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);
                    if (c == '\\' && i + 1 < line.length()) {
                        c = line.charAt(++i);
                        c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
                    }
                    option.append(c);
                }
                options.add(option.toString());
            }
        } finally {
            reader.close();
        }
        return options;
    }

    private static void listClasses(File dir, String prefix, List<String> classes) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                listClasses(file, prefix + name + ".", classes);
            } else if (name.endsWith(".class") && name.indexOf('-') < 0) {
                classes.add(prefix + name.substring(0, name.length() - ".class".length()));
            }
        }
    }
}
