/*
 * Maps a Maven project onto the fixed folder layout used for documentation. Sources are read from
 * a docs folder under the project base directory, while the working copy and the generated output
 * live under the build directory. Every method rebuilds its path from the project on each call, so
 * no path is cached.
 */
package com.jalnelin.docs.plugin.filesystem;

import java.io.File;

import org.apache.maven.project.MavenProject;

public class DirectoryProvider {

    private static final String SRC_DOCS_DIRECTORY = "docs";
    private static final String SRC_C4_DIRECTORY = SRC_DOCS_DIRECTORY + "/c4";
    private static final String WORKDIR = "tmp_docs";
    private static final String WORKDIR_C4_DIRECTORY = "c4";
    private static final String TARGET_DOCS_DIRECTORY = "docs";
    private final MavenProject project;

    public File resolveSrcDocsDirectory() {
        return new File(project.getBasedir(), SRC_DOCS_DIRECTORY);
    }

    /**
     * False both when the docs folder is missing and when that path is a regular file.
     */
    public boolean doesProjectHaveDocs() {
        return resolveSrcDocsDirectory().isDirectory();
    }

    public File resolveSrcC4Directory() {
        return new File(project.getBasedir(), SRC_C4_DIRECTORY);
    }

    public File resolveWorkdir() {
        return new File(resolveBuildTargetDirectoryPath(), WORKDIR);
    }

    /**
     * Creates the folder and any missing parents on every call, and the mkdirs result is not
     * checked, so an existing folder is fine.
     */
    public File resolveWorkdirC4Directory() {
        File targetDiagramDir = new File(resolveWorkdir(), WORKDIR_C4_DIRECTORY);
        targetDiagramDir.mkdirs();
        return targetDiagramDir;
    }

    public File resolveTargetDocsRootDirectory() {
        File targetDocsRootDir = new File(resolveBuildTargetDirectoryPath(), TARGET_DOCS_DIRECTORY);
        targetDocsRootDir.mkdirs();
        return targetDocsRootDir;
    }

    private String resolveBuildTargetDirectoryPath() {
        return project.getModel().getBuild().getDirectory();
    }

    public DirectoryProvider(MavenProject project) {
        this.project = project;
    }
}
