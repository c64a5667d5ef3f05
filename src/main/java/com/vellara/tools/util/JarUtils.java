package com.vellara.tools.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Jar and manifest helpers.
 */
public final class JarUtils {

    private JarUtils() {
    }

    /**
     * Get the main attributes of a manifest.
     *
     * @param manifest the manifest
     * @return the attribute values by attribute name
     */
    public static Map<String, String> mainAttributes(Manifest manifest) {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<Object, Object> entry : manifest.getMainAttributes().entrySet()) {
            // Keys are the header names, from Attributes.Name's toString. Values are cast to
            // String.
            result.put(entry.getKey().toString(), (String) entry.getValue());
        }
        return result;
    }

    /**
     * Write every entry of a jar below a directory.
     *
     * @param jar the jar, positioned before its first entry
     * @param dir the target directory
     * @throws IOException if an entry could not be read or written
     */
    public static void extractJar(JarInputStream jar, File dir) throws IOException {
        JarEntry entry;
        while ((entry = jar.getNextJarEntry()) != null) {
            File file = new File(dir, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
                continue;
            }
            // Directory entries may be missing or come after their files, so each file creates its
            // own parent.
            file.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(file);
            try {
                // The jar stream ends at the end of the current entry and stays open for the next
                // one, so only the output is closed.
                StreamUtils.copy(jar, os);
            } finally {
                StreamUtils.closeQuietly(os);
            }
        }
    }

    /**
     * Get the URL of the jar that holds a resource.
     *
     * @param resource a URL of the form {@code jar:file:/a/b.jar!/x}
     * @return the jar's URL, {@code file:/a/b.jar}
     * @throws MalformedURLException if the jar's URL is malformed
     */
    public static URL urlOfJarThatContains(URL resource) throws MalformedURLException {
        String spec = resource.toString();
        // Takes the text between "jar:" and the first "!/". For jar:file:/a/b.jar!/x this gives
        // file:/a/b.jar. Without "!/", indexOf returns -1 and substring throws.
        return new URL(spec.substring("jar:".length(), spec.indexOf("!/")));
    }
}
