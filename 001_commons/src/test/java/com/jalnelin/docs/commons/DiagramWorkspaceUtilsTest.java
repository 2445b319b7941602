/*
 * Exercises DiagramWorkspaceUtils against Structurizr DSL text written into a JUnit temporary
 * directory. A valid workspace parses into its three named elements, one system context view and
 * one container view. A file with an unknown keyword fails with an IllegalArgumentException whose
 * message holds the file's absolute path. A parsed workspace formatted back to DSL parses again to
 * the same element names. Every test goes through write, so parsing always reads a real file.
 */
package com.jalnelin.docs.commons;

import com.structurizr.Workspace;
import com.structurizr.model.Element;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.util.stream.Collectors.toSet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiagramWorkspaceUtilsTest {

    /**
     * One person, one software system holding one container, one relationship and two views, so
     * the element names come to User, Shop and Web.
     */
    private static final String WORKSPACE = """
            workspace {
                model {
                    user = person "User"
                    shop = softwareSystem "Shop" {
                        web = container "Web"
                    }
                    user -> web "Buys"
                }
                views {
                    systemContext shop {
                        include *
                    }
                    container shop {
                        include *
                    }
                }
            }
            """;

    /**
     * JUnit gives each test a fresh directory, so two tests can both write a file named
     * workspace.dsl without clashing.
     */
    @TempDir
    Path dir;

    @Test
    void parseWorkspaceFileReturnsElementsAndViews() throws IOException {
        Workspace workspace = DiagramWorkspaceUtils.parseWorkspaceFile(write("workspace.dsl", WORKSPACE));

        assertEquals(Set.of("User", "Shop", "Web"), elementNames(workspace));
        assertEquals(1, workspace.getViews().getSystemContextViews().size());
        assertEquals(1, workspace.getViews().getContainerViews().size());
    }

    @Test
    void parseWorkspaceFileNamesTheBrokenFile() throws IOException {
        // The element keyword on the third line is not valid DSL, so parsing has to fail on it.
        File broken = write("broken.dsl", "workspace {\n    model {\n        user = nonsense \"User\"\n    }\n}\n");

        var exception = assertThrows(IllegalArgumentException.class, () -> DiagramWorkspaceUtils.parseWorkspaceFile(broken));

        // The actual message is passed as the failure text, so a mismatch shows what was thrown.
        assertTrue(exception.getMessage().contains(broken.getAbsolutePath()), exception.getMessage());
    }

    @Test
    void formatToStrucrizrDslParsesAgainToTheSameElements() throws IOException {
        Workspace workspace = DiagramWorkspaceUtils.parseWorkspaceFile(write("workspace.dsl", WORKSPACE));

        String dsl = DiagramWorkspaceUtils.formatToStrucrizrDsl(workspace);

        // The round trip compares element names only; views and relationships of the reparsed
        // workspace are not checked.
        Workspace reparsed = DiagramWorkspaceUtils.parseWorkspaceFile(write("formatted.dsl", dsl));
        assertEquals(elementNames(workspace), elementNames(reparsed));
    }

    private File write(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content).toFile();
    }

    private static Set<String> elementNames(Workspace workspace) {
        // Names go into a set, so order is ignored and two elements sharing a name would count
        // once.
        return workspace.getModel().getElements().stream().map(Element::getName).collect(toSet());
    }
}
