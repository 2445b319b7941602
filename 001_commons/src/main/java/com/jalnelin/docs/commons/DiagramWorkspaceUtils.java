/*
 * Converts Structurizr workspaces to and from DSL text: one method serializes a workspace to JSON
 * and passes that JSON to the DSL formatter, and the other parses a DSL file into a workspace.
 * Both wrap the library's checked exceptions in IllegalArgumentException, keeping the original as
 * the cause.
 */
package com.jalnelin.docs.commons;

import com.structurizr.Workspace;
import com.structurizr.dsl.StructurizrDslFormatter;
import com.structurizr.dsl.StructurizrDslFormatterException;
import com.structurizr.dsl.StructurizrDslParser;
import com.structurizr.dsl.StructurizrDslParserException;
import com.structurizr.io.WorkspaceWriterException;
import com.structurizr.io.json.JsonWriter;

import java.io.File;
import java.io.StringWriter;

public interface DiagramWorkspaceUtils {
    static String formatToStrucrizrDsl(final Workspace workspace){
        try {
            JsonWriter jsonWriter = new JsonWriter(true);
            StringWriter stringWriter = new StringWriter();
            jsonWriter.write(workspace, stringWriter);
            // The formatter works on the JSON text written just above, so the workspace must be
            // fully written to the buffer before this call.
            return new StructurizrDslFormatter().format(stringWriter.toString());
        } catch (WorkspaceWriterException | StructurizrDslFormatterException ex) {
            throw new IllegalArgumentException("Could not format workspace to Strucurizr DSL: " + workspace.getName(), ex);
        }
    }

    static Workspace parseWorkspaceFile(final File workspaceFile){
        try {
            StructurizrDslParser parser = new StructurizrDslParser();
            parser.parse(workspaceFile);
            // The workspace is read only after parse returns normally; a parse failure throws
            // before this line.
            return parser.getWorkspace();
        } catch (StructurizrDslParserException e) {
            throw new IllegalArgumentException("Could not parse workspace file: " + workspaceFile.getAbsolutePath(), e);
        }
    }
}
