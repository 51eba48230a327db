/*
 * Handles one file-manager request. It normalizes the root hash, turns the "cmd" parameter into a
 * Command, checks that every path parameter stays inside the content folder, and only then runs
 * the command. Refusals found before the command runs come back as elFinder error JSON with status
 * 400 or 403. The command's own response is returned as it is, plus a Content-Disposition header
 * for a successful "file" download. Each request gets a fresh command instance, and the parameter
 * lists are edited in place so the commands see the normalized hashes.
 */
package sk.dorvedor.slideshow.http.api;

import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.http.api.impl.DuplicateCommand;
import sk.dorvedor.slideshow.http.api.impl.FileCommand;
import sk.dorvedor.slideshow.http.api.impl.GetCommand;
import sk.dorvedor.slideshow.http.api.impl.LsCommand;
import sk.dorvedor.slideshow.http.api.impl.MkdirCommand;
import sk.dorvedor.slideshow.http.api.impl.MkfileCommand;
import sk.dorvedor.slideshow.http.api.impl.OpenCommand;
import sk.dorvedor.slideshow.http.api.impl.ParentsCommand;
import sk.dorvedor.slideshow.http.api.impl.PasteCommand;
import sk.dorvedor.slideshow.http.api.impl.PlayCommand;
import sk.dorvedor.slideshow.http.api.impl.PropertiesCommand;
import sk.dorvedor.slideshow.http.api.impl.PutCommand;
import sk.dorvedor.slideshow.http.api.impl.RenameCommand;
import sk.dorvedor.slideshow.http.api.impl.RmCommand;
import sk.dorvedor.slideshow.http.api.impl.ScheduleCommand;
import sk.dorvedor.slideshow.http.api.impl.SearchCommand;
import sk.dorvedor.slideshow.http.api.impl.SizeCommand;
import sk.dorvedor.slideshow.http.api.impl.TreeCommand;
import sk.dorvedor.slideshow.http.api.impl.UploadCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * File browser API (/api/file/browser), the server side of the elFinder file manager. The request
 * parameter "cmd" names the command; files are named by hashes (parameters "target", "targets[]"
 * and "dst") that must resolve inside the content folder.
 */
public class ApiResponder {

    private static final Logger LOG = LoggerFactory.getLogger(ApiResponder.class);

    /**
     * Parameter naming the command.
     */
    private static final String COMMAND_PARAM = "cmd";

    /**
     * Parameters holding file hashes.
     */
    private static final String[] PATH_PARAMS = {"target", "targets[]", "dst"};

    /**
     * Runs the command the request names.
     *
     * @param session HTTP session, its parameters already parsed
     * @param files uploaded files (field name to temporary file)
     * @return JSON answer, or the file for the "file" command
     */
    public Response process(IHTTPSession session, Map<String, String> files) {
        Map<String, List<String>> params = session.getParameters();
        // Turns the client-side ROOT_HASH back into the empty hash of the content folder in every
        // parameter, before both the path check and the command see them.
        params.values().forEach(values -> values.replaceAll(value -> JsonCommand.ROOT_HASH.equals(value) ? "" : value));
        String name = getFirst(params, COMMAND_PARAM);
        // The command is created before the path check, so an unknown or missing "cmd" answers 400
        // even when the paths are bad.
        Command command = createCommand(name, session.getHeaders(), files);
        if (command == null) {
            // With no "cmd" parameter the name is null, and the error array holds only the code.
            return errorResponse(Status.BAD_REQUEST, "errUnknownCmd", name);
        }
        try {
            // Runs before any command, so no command runs on a hash that resolves outside the
            // content folder. IllegalArgumentException and IOException raised while resolving are
            // refused in the same way.
            checkPaths(params);
        } catch (SecurityException | IllegalArgumentException | IOException ex) {
            LOG.warn("File browser command '{}' refused: {}", name, ex.getMessage());
            // The reason is only logged and is not sent to the browser.
            return errorResponse(Status.FORBIDDEN, "errAccess", null);
        }
        Response response = command.process(params);
        // The attachment header is added only for the "file" command with download=1 and an OK
        // status, so errors and inline views stay unchanged.
        if (command instanceof FileCommand && "1".equals(getFirst(params, "download"))
                && response.getStatus() == Status.OK) {
            String fileName = FileHashUtils.resolveHash(getFirst(params, "target")).getName();
            // The filename* form carries UTF-8 names; the '+' that URLEncoder writes for a space
            // becomes "%20", so "a b.jpg" is sent as "a%20b.jpg".
            response.addHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                    + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return response;
    }

    /**
     * Maps a command name to a new instance; only "file" receives the request headers and only
     * "upload" the uploaded files. Null and unknown names give null, which process answers with
     * errUnknownCmd.
     */
    private static Command createCommand(String name, Map<String, String> headers, Map<String, String> files) {
        if (name == null) {
            return null;
        }
        switch (name) {
            case "ls":
                return new LsCommand();
            case "tree":
                return new TreeCommand();
            case "parents":
                return new ParentsCommand();
            case "size":
                return new SizeCommand();
            case "search":
                return new SearchCommand();
            case "properties":
                return new PropertiesCommand();
            case "get":
                return new GetCommand();
            case "file":
                return new FileCommand(headers);
            case "open":
                return new OpenCommand();
            case "mkdir":
                return new MkdirCommand();
            case "mkfile":
                return new MkfileCommand();
            case "put":
                return new PutCommand();
            case "rename":
                return new RenameCommand();
            case "rm":
                return new RmCommand();
            case "paste":
                return new PasteCommand();
            case "duplicate":
                return new DuplicateCommand();
            case "upload":
                return new UploadCommand(files);
            case "play":
                return new PlayCommand();
            case "schedule":
                return new ScheduleCommand();
            default:
                return null;
        }
    }

    /**
     * Checks that every file hash of the request resolves inside the content folder (also after
     * following links).
     *
     * @throws SecurityException if one leads out of it
     */
    private static void checkPaths(Map<String, List<String>> params) throws IOException {
        File root = new File(FileConstants.CONTENT_PATH).getCanonicalFile();
        for (String param : PATH_PARAMS) {
            // Absent parameters are skipped; every value of a present one is checked, so each
            // entry of "targets[]" is tested.
            List<String> values = params.get(param);
            if (values == null) {
                continue;
            }
            for (String value : values) {
                // Resolved relative to the canonical root and then made canonical, so ".." parts
                // and links count where they finally lead.
                File file = new File(root, FileHashUtils.resolveHashToString(value)).getCanonicalFile();
                // The separator suffix keeps a sibling such as "content2" from passing as inside
                // "content"; the equality test admits the root itself.
                if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + File.separator)) {
                    throw new SecurityException("Path '" + file + "' is outside of the content folder");
                }
            }
        }
    }

    private static String getFirst(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        // Gives null for an absent parameter or an empty value list.
        return values != null && !values.isEmpty() ? values.get(0) : null;
    }

    private static Response errorResponse(Status status, String code, String detail) {
        // Uses JsonCommand's error format, so early refusals look to the client like command
        // errors.
        return newFixedLengthResponse(status, "application/json", JsonCommand.error(code, detail).toString());
    }
}
