/*
 * Runs as the build-docs goal, bound by default to the package phase, and takes every folder from
 * a DirectoryProvider built on the Maven project. When the project has no docs it logs the source
 * docs path and returns. Otherwise it copies the source docs into the working directory. It then
 * parses each .dsl file under the source c4 folder and exports every view through PlantUML into an
 * SVG in the working c4 folder. The collected SVG files go to MarkdownTemplateGenerator to fill
 * the diagrams template in the working directory. MkdocsBuilder then builds the site into the
 * target docs root.
 */
package com.jalnelin.docs.plugin;

import com.jalnelin.docs.commons.DiagramWorkspaceUtils;
import com.jalnelin.docs.plugin.filesystem.DirectoryProvider;
import com.jalnelin.docs.plugin.mkdocs.MarkdownTemplateGenerator;
import com.jalnelin.docs.plugin.mkdocs.MkdocsBuilder;
import com.structurizr.Workspace;
import com.structurizr.export.plantuml.StructurizrPlantUMLExporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import net.sourceforge.plantuml.FileFormat;
import net.sourceforge.plantuml.FileFormatOption;
import net.sourceforge.plantuml.SourceStringReader;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

import static com.jalnelin.docs.plugin.filesystem.FileUtils.copyDir;
import static com.jalnelin.docs.plugin.filesystem.FileUtils.streamFiles;

/**
 * Copies docs to the working folder, renders every view of the docs/c4 DSL files as SVG, generates
 * the diagrams page and builds the mkdocs site into target/docs.
 */
@Mojo(name = "build-docs", defaultPhase = LifecyclePhase.PACKAGE)
public class BuildDocsMojo extends AbstractMojo {

    /**
     * File name handed to the generator together with the working directory and the list of
     * rendered SVG files.
     */
    public static final String DIAGRAMS_TEMPLATE = "diagrams.md.template";

    /**
     * Maven injects the current project here; the tests assign it directly, since the field is
     * package-private.
     */
    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    MavenProject project;

    @Override
    public void execute() {
        var directories = new DirectoryProvider(project);
        // Returning here writes nothing at all; the test for a project without docs checks that
        // target is never created.
        if (!directories.doesProjectHaveDocs()) {
            getLog().info("No docs found in: " + directories.resolveSrcDocsDirectory());
            return;
        }
        copyDir(directories.resolveSrcDocsDirectory(), directories.resolveWorkdir());

        // Each DSL file yields one workspace and each workspace several views, so flatMap gathers
        // the SVG files of all workspaces into one list. A parse or render failure is thrown out
        // of the stream and stops the goal before the page and site are built.
        List<File> diagrams = streamFiles(directories.resolveSrcC4Directory(), new SuffixFileFilter(".dsl"))
                .map(DiagramWorkspaceUtils::parseWorkspaceFile)
                .flatMap(workspace -> renderViews(workspace, directories.resolveWorkdirC4Directory()).stream())
                .toList();

        new MarkdownTemplateGenerator(getLog()).generate(directories.resolveWorkdir(), DIAGRAMS_TEMPLATE, diagrams);
        // The builder is given the source docs folder, where mkdocs.yml lives, while the site is
        // written to the target docs root.
        new MkdocsBuilder(getLog(), directories.resolveSrcDocsDirectory())
                .buildMkdocs(directories.resolveTargetDocsRootDirectory());
    }

    /**
     * Writes each view as one SVG file named by its view key.
     */
    private List<File> renderViews(Workspace workspace, File targetDirectory) {
        // The exporter yields one PlantUML diagram per view; the mojo test's workspace has two
        // views and expects two SVG files.
        return new StructurizrPlantUMLExporter().export(workspace).stream().map(diagram -> {
            File svgFile = new File(targetDirectory, diagram.getKey() + ".svg");
            // Try-with-resources closes the stream even if rendering throws; the IOException is
            // rewrapped as unchecked because a stream lambda cannot throw checked exceptions.
            try (var out = new FileOutputStream(svgFile)) {
                new SourceStringReader(diagram.getDefinition()).outputImage(out, new FileFormatOption(FileFormat.SVG));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not render diagram to: " + svgFile.getAbsolutePath(), e);
            }
            return svgFile;
        }).toList();
    }
}
