/*
 * Keeps two property files shared with a local agent. write and delete publish or withdraw the
 * player's loopback web address, process id and version. applyHandoff consumes a file the agent
 * left and passes its parameters to CloudHandoff. Both locations depend on
 * FileConstants.MAIN_PATH, which InitializerImpl.setFolders assigns. Every failure here is logged
 * and swallowed, so none of these calls throws.
 */
package sk.dorvedor.slideshow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.cloud.CloudHandoff;
import sk.dorvedor.slideshow.http.HttpServer;

/**
 * Files through which an agent application on the same computer talks to the running player.
 * <ul>
 * <li>{@value #BRIDGE_FILE_NAME}: written by the player while it runs; tells the agent how to reach
 * the player's web server.</li>
 * <li>{@value #HANDOFF_FILE_NAME}: written by the agent; cloud connection parameters (see
 * {@link CloudHandoff}), applied and deleted at the player's start.</li>
 * </ul>
 * Both are properties files in {@link FileConstants#MAIN_PATH}.
 */
public final class AgentBridgeFile {

    private static final Logger LOG = LoggerFactory.getLogger(AgentBridgeFile.class);

    static final String BRIDGE_FILE_NAME = "agent_bridge.properties";
    static final String HANDOFF_FILE_NAME = "agent_handoff.properties";

    private AgentBridgeFile() {
    }

    /**
     * Writes the bridge file with the address of the started web server, the process id and the
     * version of the player.
     */
    public static void write() {
        Properties properties = new Properties();
        // The host is always the loopback address, so the URL only works from the same computer.
        // The port is read when this line runs, so write must come after the web server has its
        // port.
        properties.setProperty("url", "http://127.0.0.1:" + HttpServer.getInternalHttpPort());
        properties.setProperty("pid", Long.toString(ProcessHandle.current().pid()));
        properties.setProperty("version", BuildInfo.VERSION);
        properties.setProperty("versionCode", Long.toString(BuildInfo.VERSION_CODE));
        File file = getBridgeFile();
        // The temporary file sits beside the target, for example agent_bridge.properties.tmp, so
        // the move below only renames within one folder.
        File temp = new File(file.getPath() + ".tmp");
        // Written aside first and then moved, so the agent never reads a half-written file.
        try (OutputStream output = new FileOutputStream(temp); Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
            // Properties.store also writes the given comment and a timestamp line, and it escapes
            // keys and values, so the agent must parse the result as a properties file.
            properties.store(writer, "Slideshow agent bridge");
        } catch (IOException ex) {
            LOG.warn("Can't write the agent bridge file {}: {}", file, ex.toString());
            // A partly written temporary file is removed, and any earlier bridge file is left as
            // it was.
            temp.delete();
            return;
        }
        try {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            LOG.debug("Agent bridge file written to {}", file);
        } catch (IOException ex) {
            LOG.warn("Can't write the agent bridge file {}: {}", file, ex.toString());
            temp.delete();
        }
    }

    /**
     * Pairs the player with the cloud server from the handoff file left by the agent, if there is
     * one. The file is deleted after reading.
     *
     * @return true when the player was paired from the handoff
     */
    public static boolean applyHandoff() {
        File file = getHandoffFile();
        // If the file is missing, or a folder has that name, there is no handoff: CloudHandoff is
        // never called and the result is false.
        if (!file.isFile()) {
            return false;
        }
        LOG.info("Applying the agent handoff file {}", file);
        Map<String, String> params = CloudHandoff.readAndDeleteFile(file);
        return CloudHandoff.apply(params);
    }

    /**
     * Deletes the bridge file, so the agent knows the player doesn't run.
     */
    public static void delete() {
        File file = getBridgeFile();
        // Checking exists first means that a file which was never written doesn't log a warning.
        if (file.exists() && !file.delete()) {
            LOG.warn("Can't delete the agent bridge file {}", file);
        }
    }

    static File getBridgeFile() {
        // If MAIN_PATH is still null, java.io.File treats the name as relative to the working
        // directory.
        return new File(FileConstants.MAIN_PATH, BRIDGE_FILE_NAME);
    }

    static File getHandoffFile() {
        return new File(FileConstants.MAIN_PATH, HANDOFF_FILE_NAME);
    }
}
