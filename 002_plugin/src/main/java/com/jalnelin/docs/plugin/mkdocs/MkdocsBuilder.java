/*
 * Runs the external mkdocs command to build a site from the project's docs folder into a given
 * target folder, relaying the command's output to the Maven log. The build is skipped with a
 * warning when the docs folder holds neither mkdocs.yaml nor mkdocs.yml. A failed start, a failed
 * read or a non-zero exit ends in an unchecked exception.
 */
package com.jalnelin.docs.plugin.mkdocs;

import com.jalnelin.docs.plugin.filesystem.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.maven.plugin.logging.Log;

import static java.lang.String.format;

public class MkdocsBuilder {

    private final Log log;
    private final File srcDocsDirectory;

    private static final FilenameFilter MKDOCS_CONFIGURATION_FILES = new NameFileFilter("mkdocs.yaml", "mkdocs.yml");

    public void buildMkdocs(File targetDocsDirectory) {
        try {
            if (shouldIgnoreMkdocsBuild()) {
                log.warn("Missing mkdocs configuration files. Skipping mkdocs build. Expected: " + MKDOCS_CONFIGURATION_FILES);
                return;
            }

            log.info(format("Building MkDocs project from [%s] to [%s]", srcDocsDirectory, targetDocsDirectory));

            // The site directory is passed as an absolute path because the process runs with the
            // docs folder as its working directory.
            var processBuilder = new ProcessBuilder(List.of("mkdocs", "build", "--site-dir", targetDocsDirectory.getAbsolutePath()));
            processBuilder.directory(srcDocsDirectory);

            var process = processBuilder.start();

            // stderr is read on its own thread while stdout is read here, so neither pipe can fill
            // up and block mkdocs.
            var errorLogging = new FutureTask<Void>(() -> {
                logStream(process.getErrorStream(), log::warn);
                return null;
            });
            new Thread(errorLogging).start();
            logStream(process.getInputStream(), log::info);
            // Waits until stderr has been read to its end. An exception from that thread surfaces
            // here as an ExecutionException.
            errorLogging.get();

            int exitCode = process.waitFor();
            if (exitCode != 0) {
                // A non-zero exit is turned into an IOException so it is reported with the same
                // message as other I/O failures.
                throw new IOException("mkdocs exited with code " + exitCode);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(
                    format("Cannot build mkdocs from [%s] to [%s]", srcDocsDirectory, targetDocsDirectory),
                    e);
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(
                    format("Cannot build mkdocs from [%s] to [%s]", srcDocsDirectory, targetDocsDirectory),
                    e);
        }
    }

    private boolean shouldIgnoreMkdocsBuild() {
        // A missing docs folder also counts as having no configuration, since listFiles returns an
        // empty array in that case.
        return ArrayUtils.isEmpty(FileUtils.listFiles(srcDocsDirectory, MKDOCS_CONFIGURATION_FILES));
    }

    private void logStream(InputStream inputStream, Consumer<String> logger) throws IOException {
        // Decodes with the platform default charset and logs line by line until the process closes
        // the stream.
        var reader = new BufferedReader(new InputStreamReader(inputStream));

        String line;

        while((line = reader.readLine()) != null) {
            logger.accept(line);
        }
    }

    public MkdocsBuilder(Log log, File srcDocsDirectory) {
        this.log = log;
        this.srcDocsDirectory = srcDocsDirectory;
    }
}
