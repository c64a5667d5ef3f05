package com.vellara.tools.analyser;

import com.vellara.tools.util.FileUtils;
import com.vellara.tools.util.JarUtils;
import com.vellara.tools.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Extracts bundles to a local cache for execution.
 */
class BundleCache {
    private File cache;

    /**
     * Construct a bundle cache using the specified directory.
     * @param cache the directory in which to place bundles
     */
    public BundleCache(File cache) {
        this.cache = cache;
    }

    /**
     * Extract a bundle.
     *
     * @param bundle the bundle file
     * @return the bundle contents
     * @throws IOException if the bundle could not be read or extracted
     */
    public File extractBundle(File bundle) throws IOException {
        InputStream is = null;

        try {
            is = new FileInputStream(bundle);
            // Closing the underlying stream in finally also covers the jar stream, which the inner
            // method closes as well.
            JarInputStream jis = new JarInputStream(is);

            return extractBundle(jis);
        } finally {
            StreamUtils.closeQuietly(is);
        }
    }

    private File extractBundle(JarInputStream bundle)throws IOException
    {
        File latest = extractAnalyserBundle(bundle);
        // Cleanup runs after extraction so the version just produced or reused is never among
        // those deleted.
        scheduleDeleteOfOldVersions(latest);

        return latest;
    }
    
    /**
     * Get an attribute value from the main attributes of a manifest.
     * @param manifest the manifest
     * @param name the attribute name
     * @return the value
     */
    static String getAttribute(Manifest manifest, String name) {
        return manifest.getMainAttributes().getValue(name);
    }
    
    private File extractAnalyserBundle(JarInputStream jar)
            throws IOException
    {
        File dir;
        try {
            Manifest manifest = jar.getManifest();
            // Missing manifest, symbolic name or version headers cause a NullPointerException when
            // the directory is built.
            String bsn = getAttribute(manifest, "Bundle-SymbolicName");
            String version = getAttribute(manifest, "Bundle-Version");
            
            // Directives after ';' are dropped, so "a.b;singleton:=true" maps to directory a.b.
            String name = trimSymbolicName(bsn);
            
            dir = new File(new File(cache, name), version);
            // A version directory is reused only once its extraction has finished; one that an
            // earlier extraction left part way is extracted again.
            File extracted = new File(dir, ".extracted");
            if (!extracted.exists()) {
                dir.mkdirs();
                JarUtils.extractJar(jar, dir);
                setAttributes(manifest, dir);
                extracted.createNewFile();
            }
        } finally {
            StreamUtils.closeQuietly(jar);
        }

        return dir;
    }
    
    static String trimSymbolicName(String bsn) {
        int i = bsn.indexOf(';');
        // A leading ';' (index 0) leaves the name unchanged.
        if (i > 0) {
            return bsn.substring(0, i);
        } else {
            return bsn;
        }
    }

    private void setAttributes(Manifest manifest, File dir) {
        Map<String, Attributes> entries = manifest.getEntries();
        for (Map.Entry<String,Attributes> entry : entries.entrySet()) {
            Attributes attrs = entry.getValue();
            // Only per-entry sections with Executable=true are marked, executable for all users;
            // unset or other values count as false.
            if (Boolean.valueOf(attrs.getValue("Executable"))) {
                new File(dir, entry.getKey()).setExecutable(true, false);
            }
        }
    }

    private void scheduleDeleteOfOldVersions(final File latest) {
        // Delete the old bundle versions in the background
        new Thread(new Runnable() {
            @Override
            public void run() {
                removeOldVersions(latest);
            }
        }).start();
    }
    
    private void removeOldVersions(File latest) {
        File[] all = latest.getParentFile().listFiles();
        List<File> oldVersions = new ArrayList<File>(Arrays.asList(all));
        // Every sibling of the latest version is deleted, including other entries that are not
        // version directories.
        oldVersions.remove(latest);
        
        for (File v : oldVersions) {
            FileUtils.deleteRecursively(v);
        }
    }
}
