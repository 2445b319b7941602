/*
 * Runs BuildDocsMojo end to end inside a temporary project directory. mojo() builds a minimal
 * MavenProject whose pom file and build directory point into that directory, and write lays out
 * source files there. One test builds a full site and checks two rendered SVGs, their links in
 * diagrams.md and the generated index.html. One expects an UncheckedIOException when mkdocs is
 * pointed at a docs folder that does not exist. One checks that a project without docs leaves no
 * target folder.
 */
package com.jalnelin.docs.plugin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.maven.model.Build;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuildDocsMojoTest {

    @TempDir
    Path projectDir;

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void buildsSiteWithRenderedViews() throws IOException {
        // docs_dir is resolved from the docs folder holding mkdocs.yml, so mkdocs builds the
        // working copy under target/tmp_docs that the mojo filled, not the sources.
        write("docs/mkdocs.yml", "site_name: Test\ndocs_dir: ../target/tmp_docs\n");
        // mkdocs warns on stderr once per broken link: more than a pipe buffer holds
        write("docs/index.md", "# Home\n" + "[x](missing.md)\n".repeat(1000));
        // Two views, systemContext and systemLandscape, so exactly two SVG files are expected
        // below.
        write("docs/c4/workspace.dsl", """
                workspace {
                    model {
                        user = person "User"
                        shop = softwareSystem "Shop"
                        user -> shop "Buys"
                    }
                    views {
                        systemContext shop {
                            include *
                        }
                        systemLandscape {
                            include *
                        }
                    }
                }
                """);

        mojo().execute();

        // Only .svg names are counted, so other files in that folder, such as a copied DSL file,
        // do not affect the count.
        File[] svgFiles = projectDir.resolve("target/tmp_docs/c4").toFile().listFiles((dir, name) -> name.endsWith(".svg"));
        assertEquals(2, svgFiles.length);
        String page = Files.readString(projectDir.resolve("target/tmp_docs/diagrams.md"));
        for (File svgFile : svgFiles) {
            assertTrue(Files.readString(svgFile.toPath()).contains("<svg"), svgFile.getName());
            // Links are relative to diagrams.md, which sits one level above the c4 folder.
            assertTrue(page.contains("![](c4/" + svgFile.getName() + ")"), page);
        }
        // An index.html under target/docs shows that mkdocs ran and wrote to the target docs root.
        assertTrue(Files.exists(projectDir.resolve("target/docs/index.html")));
    }

    @Test
    void failsWhenMkdocsFails() throws IOException {
        // No c4 folder is written, so the error must come from the mkdocs build, whose docs_dir
        // names a folder that is absent.
        write("docs/mkdocs.yml", "site_name: Test\ndocs_dir: missing\n");

        assertThrows(UncheckedIOException.class, mojo()::execute);
    }

    @Test
    void endsWithoutWorkWhenProjectHasNoDocs() {
        mojo().execute();

        assertFalse(Files.exists(projectDir.resolve("target")));
    }

    /**
     * Pointing the pom file and build directory into projectDir keeps every path the mojo derives
     * inside the temporary folder.
     */
    private BuildDocsMojo mojo() {
        var project = new MavenProject();
        project.setFile(projectDir.resolve("pom.xml").toFile());
        var build = new Build();
        build.setDirectory(projectDir.resolve("target").toString());
        project.getModel().setBuild(build);
        var mojo = new BuildDocsMojo();
        mojo.project = project;
        return mojo;
    }

    private void write(String path, String content) throws IOException {
        Path file = projectDir.resolve(path);
        // Files.writeString does not create parent folders, so docs and docs/c4 are created first.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
