package com.vellara.tools.util;

import java.io.File;

/**
 * File helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Delete a file, or a directory with everything below it.
     *
     * @param file the file or directory
     */
    public static void deleteRecursively(File file) {
        // listFiles is null for a plain file. Children go first because a directory must be empty
        // before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // The result is ignored, so a failed delete goes unreported.
        file.delete();
    }
}
