/*
 * Collects bundles by asking this class's loader for every META-INF/MANIFEST.MF it can see. Each
 * manifest becomes a BundleFile of its jar or root directory plus the manifest's main attributes,
 * and those the filter matches are kept in the loader's order. I/O and URI failures are rethrown
 * unchecked since the finder interface declares none.
 */
package com.vellara.tools.bundle;

import com.vellara.tools.util.JarUtils;
import com.vellara.tools.util.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Manifest;

/**
 * Finds the bundles on the classpath: every jar or directory with a META-INF/MANIFEST.MF that
 * this class's loader sees.
 */
public class ClasspathBundleFinder implements BundleFinder {

    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    @Override
    public BundleSet find(BundleFilter filter) {
        List<BundleFile> bundles = new ArrayList<BundleFile>();
        try {
            Enumeration<URL> manifests = getClass().getClassLoader().getResources(MANIFEST);
            while (manifests.hasMoreElements()) {
                BundleFile bundle = bundleOf(manifests.nextElement());
                if (filter.matches(bundle)) {
                    bundles.add(bundle);
                }
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
        return new BundleSet(bundles);
    }

    private static BundleFile bundleOf(URL manifestUrl) throws IOException, URISyntaxException {
        Manifest manifest;
        // The stream is closed even if the manifest cannot be parsed.
        InputStream is = manifestUrl.openStream();
        try {
            manifest = new Manifest(is);
        } finally {
            StreamUtils.closeQuietly(is);
        }

        File file;
        // A manifest inside a jar has a jar: URL such as
        // jar:file:/libs/a.jar!/META-INF/MANIFEST.MF, so the bundle is the jar itself; otherwise,
        // as in file:/classes/META-INF/MANIFEST.MF, going up two parents gives /classes.
        if (manifestUrl.getProtocol().equals("jar")) {
            file = new File(JarUtils.urlOfJarThatContains(manifestUrl).toURI());
        } else {
            // the directory that holds META-INF
            file = new File(manifestUrl.toURI()).getParentFile().getParentFile();
        }
        return new BundleFile(file, JarUtils.mainAttributes(manifest));
    }
}
