package com.vellara.tools.qdox;

import com.thoughtworks.qdox.JavaDocBuilder;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

/**
 * Builds a QDox model of source trees, resolving other classes from classpath entries.
 */
public class QDoxBuilder {

    /**
     * One model gathers every tree and loader added. build returns this same instance, so adds
     * made after build still change it.
     */
    private final JavaDocBuilder builder = new JavaDocBuilder();

    /**
     * Add source trees.
     *
     * @param dirs the source directories, or null for none
     * @return this builder
     */
    public QDoxBuilder addSources(List<String> dirs) {
        if (dirs != null) {
            for (String dir : dirs) {
                builder.addSourceTree(new File(dir));
            }
        }
        return this;
    }

    /**
     * Add classpath entries from which the model loads the classes that the sources lack.
     *
     * @param classpath the jars and directories, or null for none
     * @return this builder
     */
    public QDoxBuilder addClasspath(List<String> classpath) {
        if (classpath != null) {
            URL[] urls = new URL[classpath.size()];
            for (int i = 0; i < urls.length; i++) {
                try {
                    // toURI escapes spaces and other characters that a URL built straight from the
                    // path would leave raw.
                    urls[i] = new File(classpath.get(i)).toURI().toURL();
                } catch (MalformedURLException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
            // Each call adds one more loader to the class library, covering only the entries of
            // that call.
            builder.getClassLibrary().addClassLoader(new URLClassLoader(urls));
        }
        return this;
    }

    /**
     * @return the model of the sources added
     */
    public JavaDocBuilder build() {
        return builder;
    }
}
