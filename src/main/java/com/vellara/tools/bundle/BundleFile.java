package com.vellara.tools.bundle;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * A bundle: a jar, or a directory that holds META-INF/MANIFEST.MF, with its manifest headers.
 */
public class BundleFile {

    private final File file;
    /**
     * Held as given, not copied.
     */
    private final Map<String, String> headers;

    /**
     * @param file the jar, or the directory bundle's root
     * @param headers the main attributes of the bundle's manifest
     */
    public BundleFile(File file, Map<String, String> headers) {
        this.file = file;
        this.headers = headers;
    }

    /**
     * @return the jar, or the directory bundle's root
     */
    public File getFile() {
        return file;
    }

    /**
     * @return the main attributes of the bundle's manifest
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Get the URL of a resource in the bundle.
     *
     * @param path the resource's path in the bundle
     * @return a {@code file:} URL in a directory bundle, a {@code jar:file:...!/path} URL in a jar
     * @throws MalformedURLException if no URL can be made of the path
     */
    public URL getResource(String path) throws MalformedURLException {
        // Checked on each call, so the kind of URL follows what the file is on disk.
        if (file.isDirectory()) {
            // Root /x with path META-INF/a.xml gives file:/x/META-INF/a.xml. Whether the file
            // exists is not checked.
            return new File(file, path).toURI().toURL();
        }
        // /x/b.jar with path META-INF/a.xml gives jar:file:/x/b.jar!/META-INF/a.xml. The path must
        // not begin with "/".
        return new URL("jar:" + file.toURI().toURL() + "!/" + path);
    }
}
