/*
 * Checks renderTemplate on in-memory templates and diagram path lists. A <<regex>> placeholder
 * becomes markdown image links for the paths it matches, and an <<ifAnyFound>>…<<endIf>> section
 * disappears when nothing inside matches. Paths are written out verbatim.
 */
package com.jalnelin.docs.plugin.mkdocs;

import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.jupiter.api.Test;

import static com.jalnelin.docs.plugin.mkdocs.MarkdownTemplateGenerator.IMAGE_EXPRESSIONS_SEPARATOR;
import static org.junit.jupiter.api.Assertions.assertEquals;

class MarkdownTemplateGeneratorTest {

    private final MarkdownTemplateGenerator generator = new MarkdownTemplateGenerator(new SystemStreamLog());

    @Test
    void conditionalSectionIsDroppedWithoutMatchesAndKeptStrippedWithThem() {
        String template = "A\n<<ifAnyFound>>\n## Context\n<<c4/Context.*>>\n<<endIf>>\nB";

        // Without a match the section and its markers vanish, leaving A and B separated by their
        // own two line breaks. With a match only the marker lines go.
        assertEquals("A\n\nB", generator.renderTemplate(template, diagrams("c4/Other.svg")));
        assertEquals("A\n## Context\n![](c4/Context.svg)\nB", generator.renderTemplate(template, diagrams("c4/Context.svg")));
    }

    @Test
    void placeholdersMatchWholePathsAndDoNotRepeatDiagrams() {
        // Regexes must match the whole path, so b\.svg finds nothing and renders empty. c4/.* then
        // yields b before c, though c was listed first, joined by the separator. It leaves out
        // a.svg, which the first placeholder already used.
        String template = "<<c4/a\\.svg>>\n<<b\\.svg>>\n<<c4/.*>>";

        assertEquals("![](c4/a.svg)\n\n![](c4/b.svg)" + IMAGE_EXPRESSIONS_SEPARATOR + "![](c4/c.svg)",
                generator.renderTemplate(template, diagrams("c4/c.svg", "c4/b.svg", "c4/a.svg")));
    }

    @Test
    void diagramPathsAreWrittenLiterally() {
        // A dollar sign and a backslash would have special meaning in a regex replacement; the
        // expected output shows both are copied unchanged.
        assertEquals("![](c4\\$1.svg)", generator.renderTemplate("<<ifAnyFound>><<c4.*>><<endIf>>", diagrams("c4\\$1.svg")));
    }

    private static List<String> diagrams(String... paths) {
        // Returns a mutable ArrayList copy, unlike the unmodifiable list from List.of.
        return new ArrayList<>(List.of(paths));
    }
}
