/*
 * Static file helpers that turn missing listings into empty results and checked I/O errors into
 * unchecked ones.
 */
package com.jalnelin.docs.plugin.filesystem;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.NotImplementedException;

public class FileUtils {

    private FileUtils() {
        throw new NotImplementedException("Utility class - not meant to be instantiated");
    }

    public static Stream<File> streamFiles(File directory, FilenameFilter filter) {
        return Arrays.stream(listFiles(directory, filter));
    }

    /**
     * File.listFiles returns null when the path is not a directory or cannot be read. That null
     * becomes an empty array, so a missing folder yields no files instead of a
     * NullPointerException.
     */
    public static File[] listFiles(File directory, FilenameFilter filter) {
        return ArrayUtils.nullToEmpty(directory.listFiles(filter), File[].class);
    }

    public static void copyDir(File srcDir, File destDir) {
        try {
            org.apache.commons.io.FileUtils.copyDirectory(srcDir, destDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create temporary working directory: " + destDir, e);
        }
    }
}
