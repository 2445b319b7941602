/*
 * Turns a Markdown template from the classpath into a document that embeds rendered diagram
 * images. generate makes the diagram files relative to the target folder, then reads, renders and
 * writes the template. Rendering resolves conditional blocks first and then any remaining
 * placeholders. Each placeholder holds a regular expression matched against whole relative paths.
 * One mutable path list is shared through the whole render, so a diagram taken by an earlier
 * placeholder is not offered to later ones.
 */
package com.jalnelin.docs.plugin.mkdocs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.plugin.logging.Log;

import static java.lang.String.format;
import static java.lang.System.lineSeparator;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.regex.Pattern.compile;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toCollection;
import static org.apache.commons.io.IOUtils.resourceToString;
import static org.apache.commons.lang3.StringUtils.removeEndIgnoreCase;
import static org.apache.commons.lang3.StringUtils.removeStartIgnoreCase;
import static org.apache.commons.lang3.StringUtils.repeat;
import static org.apache.commons.lang3.StringUtils.strip;
import static org.apache.commons.lang3.StringUtils.stripStart;

public class MarkdownTemplateGenerator {

    public static final String TEMPLATE_FILE_EXTENSION = ".template";

    /**
     * A block between ifAnyFound and endIf is kept only if its placeholders embed at least one
     * diagram. DOTALL lets the block span lines, and the lazy match stops at the nearest endIf.
     */
    public static final Pattern CONDITIONAL_DIAGRAMS_SECTION = Pattern.compile("<<ifAnyFound>>(.*?)<<endIf>>", Pattern.DOTALL);
    public static final Pattern DIAGRAMS_PLACEHOLDERS = Pattern.compile("<<(.*)>>");
    public static final String IMAGE_EXPRESSION_PATTERN = "![](%s)";
    public static final String IMAGE_EXPRESSIONS_SEPARATOR = repeat(lineSeparator(), 2);

    private final Log log;

    public MarkdownTemplateGenerator(Log log) {
        this.log = log;
    }

    public void generate(File targetDirectory, String templateFilename, List<File> renderedDiagramFiles) {
        // Dropping the extension names the output after the template, e.g. index.md.template
        // becomes index.md in the target folder.
        File targetFile =
                new File(targetDirectory, removeEndIgnoreCase(templateFilename, TEMPLATE_FILE_EXTENSION));
        log.info(format("Generating template [%s] to [%s]", templateFilename, targetFile));

        List<String> diagramsRelativePaths = diagramsRelativePaths(renderedDiagramFiles, targetDirectory);
        String template = readTemplate(templateFilename);
        String document = renderTemplate(template, diagramsRelativePaths);

        storeDocumentFile(targetFile, document);
    }

    /**
     * Needs a mutable list, because the list is sorted in place and matched paths are removed from
     * it.
     */
    String renderTemplate(String template, List<String> diagramsRelativePaths) {
        String partiallyRendered = renderConditionalSections(template, diagramsRelativePaths);
        return renderPlaceholders(partiallyRendered, diagramsRelativePaths).renderedText;
    }

    private String renderConditionalSections(String template, List<String> diagramsRelativePaths) {
        return CONDITIONAL_DIAGRAMS_SECTION
                .matcher(template)
                .replaceAll(section -> {
                    var sectionContent = strip(section.group(1));
                    var render = renderPlaceholders(sectionContent, diagramsRelativePaths);

                    // A block whose placeholders matched nothing disappears completely, including
                    // its surrounding text.
                    if (render.diagramsUsed > 0) {
                        // quoteReplacement stops dollar signs and backslashes in paths from being
                        // read as group references.
                        return Matcher.quoteReplacement(render.renderedText);
                    }

                    return "";
                });
    }

    private RenderResult renderPlaceholders(String template, List<String> diagramsRelativePaths) {
        // Sorting keeps the images under one placeholder in alphabetical path order.
        Collections.sort(diagramsRelativePaths);
        var diagramsUsed = new AtomicInteger();

        var render = DIAGRAMS_PLACEHOLDERS.matcher(template).replaceAll(placeholder -> {
            var placeholderPattern = strip(placeholder.group(1));

            var value = placeholderValue(placeholderPattern, diagramsRelativePaths);

            diagramsUsed.addAndGet(value.diagramsUsed);
            return Matcher.quoteReplacement(value.renderedText);
        });
        return new RenderResult(render, diagramsUsed.get());
    }

    private RenderResult placeholderValue(String placeholderPattern, List<String> diagramsRelativePaths) {
        var matchedDiagrams = diagramsMatchingPlaceholder(placeholderPattern, diagramsRelativePaths);
        // matched diagrams are consumed so later placeholders do not render them again
        diagramsRelativePaths.removeAll(matchedDiagrams);

        // Several matches are joined by a blank line, e.g. paths a.png and b.png give two image
        // lines with an empty line between them. No match gives an empty string.
        String renderedValue = matchedDiagrams
                .stream()
                .map(diagram -> IMAGE_EXPRESSION_PATTERN.formatted(diagram))
                .collect(joining(IMAGE_EXPRESSIONS_SEPARATOR));
        return new RenderResult(renderedValue, matchedDiagrams.size());
    }

    private List<String> diagramsMatchingPlaceholder(String placeholderPattern, List<String> diagramsRelativePaths) {
        // asMatchPredicate requires the whole path to match, so c4/.*\.png matches c4/context.png,
        // while the pattern c4 on its own matches nothing.
        Predicate<String> diagramMatcher = compile(placeholderPattern).asMatchPredicate();
        return diagramsRelativePaths
                .stream()
                .filter(diagramMatcher)
                .toList();
    }

    private ArrayList<String> diagramsRelativePaths(List<File> renderedDiagramFiles, File targetDirectory) {
        return renderedDiagramFiles
                .stream()
                .map(File::getAbsolutePath)
                .map(path -> removeStartIgnoreCase(path, targetDirectory.getAbsolutePath()))
                .map(path -> stripStart(path, "./"))
                .sorted()
                .collect(toCollection(ArrayList::new));
    }

    /**
     * Holds the rendered text and how many diagrams it embedded. Conditional blocks use the count
     * to decide whether to keep themselves.
     */
    private record RenderResult(String renderedText, int diagramsUsed) {}

    private static void storeDocumentFile(File target, String document) {
        try {
            org.apache.commons.io.FileUtils.writeStringToFile(target, document, UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not store file to: " + target.getAbsolutePath(), e);
        }
    }

    private static String readTemplate(String templateFilename) {
        try {
            // The name is looked up from the classpath root through this class's loader, and a
            // failed read is rethrown unchecked.
            return resourceToString(templateFilename, UTF_8, MarkdownTemplateGenerator.class.getClassLoader());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read resource file: " + templateFilename, e);
        }
    }
}
