/*
 * Reads and writes two files in FileConstants.MAIN_PATH: the trigger editor workspace as JSON and
 * the generated trigger JavaScript code. Loading falls back to a default when a file is missing or
 * 10 bytes or shorter: "{}" for the workspace and an empty string for the code.
 */
package sk.dorvedor.slideshow.triggers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

import sk.dorvedor.slideshow.FileConstants;

/**
 * Common configuration methods for triggers.
 */
public class TriggersUtils {
    private static final String WORKSPACE_FILE_NAME = "triggers-workspace.json";
    private static final String CODE_FILE_NAME = "triggers-code.js";

    public static void saveWorkspace(String workspace) throws IOException {
        FileUtils.write(new File(FileConstants.MAIN_PATH, WORKSPACE_FILE_NAME), workspace, StandardCharsets.UTF_8);
    }

    public static String loadWorkspace() throws IOException {
        File file = new File(FileConstants.MAIN_PATH, WORKSPACE_FILE_NAME);
        // A 5-byte file, for example, is treated as absent and yields "{}".
        if (file.exists() && file.length() > 10) {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } else {
            return "{}";
        }
    }

    /**
     * The parameter holds the script code, which is written to triggers-code.js.
     */
    public static void saveCode(String workspace) throws IOException {
        FileUtils.write(new File(FileConstants.MAIN_PATH, CODE_FILE_NAME), workspace, StandardCharsets.UTF_8);
    }

    public static String loadCode() throws IOException {
        File file = new File(FileConstants.MAIN_PATH, CODE_FILE_NAME);
        // The empty string returned for a missing or short file makes TriggerProcessor switch
        // trigger processing off.
        if (file.exists() && file.length() > 10) {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } else {
            return "";
        }
    }
}
