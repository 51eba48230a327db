/*
 * Exercises each elFinder command of the file browser API over HTTP as the signed-in admin,
 * against the content folder under dataFolder. The helpers turn content-relative paths into target
 * hashes, write files into place, post form pairs and pick fields out of the JSON answer. Each
 * test prepares files on disk, sends one or more commands, then checks the answer's files, added,
 * removed, changed or error fields. Many tests also check the disk or the FileDataDao record
 * afterwards. Each test works under names of its own, so listings and searches only assert on
 * entries that test created.
 */
package sk.dorvedor.slideshow.http.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.http.WebTestBase;
import sk.dorvedor.slideshow.utils.HashBase64;

/**
 * The elFinder commands of /api/file/browser, signed in as the file manager page is, on the
 * temporary content folder.
 */
class FileBrowserApiHttpTest extends WebTestBase {

    /**
     * Endpoint for every command: most go as POST forms, while the file download goes as a GET
     * query.
     */
    private static final String API = "/api/file/browser";

    /**
     * Target ids are the content-relative path's UTF-8 bytes run through HashBase64.encodeBase64,
     * so hash("open") names the folder content/open and hash("ls/a.txt") the file inside ls.
     */
    private static String hash(String path) {
        return HashBase64.encodeBase64(path.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates missing parent folders so nested paths like "tree/sub/x.txt" work, and returns the
     * written file so put and rm can read or check it later.
     */
    private static Path file(String path, String text) throws Exception {
        Path file = content(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /**
     * Form values are name/value pairs in order, posted by the signed-in admin; the body must be a
     * JSON object or getAsJsonObject throws.
     */
    private static JsonObject api(String... form) throws Exception {
        return JsonParser.parseString(admin.post(API, form).body()).getAsJsonObject();
    }

    /**
     * Keeps the array's order and reads each entry's "name"; it fails if the array is absent from
     * the answer.
     */
    private static List<String> names(JsonObject json, String array) {
        return json.getAsJsonArray(array).asList().stream().map(file -> file.getAsJsonObject().get("name").getAsString()).toList();
    }

    /**
     * The error may come as an array, whose first element is the message key, or as a plain
     * string; either way the key is returned.
     */
    private static String error(JsonObject json) {
        JsonElement error = json.get("error");
        return error.isJsonArray() ? error.getAsJsonArray().get(0).getAsString() : error.getAsString();
    }

    /**
     * Reads every field as a string, so numbers and booleans compare as text such as "30" or
     * "true".
     */
    private static List<String> values(JsonObject json, String... fields) {
        return Arrays.stream(fields).map(field -> json.get(field).getAsString()).toList();
    }

    private static JsonObject first(JsonObject json, String array) {
        return json.getAsJsonArray(array).get(0).getAsJsonObject();
    }

    /**
     * Only resolves the path under dataFolder/content and does not create anything.
     */
    private static Path content(String path) {
        return dataFolder.resolve("content").resolve(path);
    }

    @Test
    void open() throws Exception {
        file("open/a.txt", "a");
        // An empty target with init=1 opens the content folder itself and reports the API version.
        JsonObject root = api("cmd", "open", "target", "", "init", "1");
        assertEquals(2.1, root.get("api").getAsDouble());
        assertEquals("content", root.getAsJsonObject("cwd").get("name").getAsString());
        assertTrue(names(root, "files").contains("open"));
        // elFinder takes no empty hash: the content folder is "root" both ways
        assertEquals("root", root.getAsJsonObject("cwd").get("hash").getAsString());
        assertEquals(names(root, "files"), names(api("cmd", "open", "target", "root"), "files"));
        JsonObject folder = api("cmd", "open", "target", hash("open"));
        assertEquals(List.of("a.txt"), names(folder, "files"));
        // The folder's options carry its path including the root name, here "content/open".
        assertEquals("content/open", folder.getAsJsonObject("options").get("path").getAsString());
    }

    @Test
    void tree() throws Exception {
        file("tree/sub/x.txt", "x");
        file("tree/y.txt", "y");
        // Tree lists only subfolders: y.txt sits in the same folder but is not expected.
        assertEquals(List.of("sub"), names(api("cmd", "tree", "target", hash("tree")), "tree"));
    }

    @Test
    void parents() throws Exception {
        file("parents/deep/z.txt", "z");
        // Parents must include the target, each folder above it and the root; order and extra
        // entries are not checked.
        assertTrue(names(api("cmd", "parents", "target", hash("parents/deep")), "tree").containsAll(List.of("deep", "parents", "content")));
    }

    @Test
    void ls() throws Exception {
        file("ls/a.txt", "a");
        file("ls/b.txt", "b");
        // The ls list maps hashes to names, so the names are taken from its values.
        assertEquals(Set.of("a.txt", "b.txt"), Set.copyOf(api("cmd", "ls", "target", hash("ls")).getAsJsonObject("list").entrySet()
                .stream().map(entry -> entry.getValue().getAsString()).toList()));
        JsonObject intersected = api("cmd", "ls", "target", hash("ls"), "intersect[]", hash("ls/a.txt"));
        // With intersect[], only the listed hashes are kept as keys.
        assertEquals(Set.of(hash("ls/a.txt")), intersected.getAsJsonObject("list").keySet());
    }

    @Test
    void size() throws Exception {
        file("size/a.txt", "12345");
        file("size/b.txt", "123");
        // One folder, two files and 5 + 3 = 8 bytes. dirCnt is 1 although size has no subfolders,
        // so the target folder itself is counted.
        assertEquals(List.of("1", "2", "8"), values(api("cmd", "size", "targets[]", hash("size")), "dirCnt", "fileCnt", "size"));
    }

    @Test
    void search() throws Exception {
        file("report-2024.txt", "r");
        file("other.txt", "o");
        file("archive/report-2023.txt", "r");
        // The query matches in the root and in subfolders, while other.txt does not contain it.
        assertEquals(Set.of("report-2024.txt", "report-2023.txt"), Set.copyOf(names(api("cmd", "search", "q", "report"), "files")));
    }

    @Test
    void properties() throws Exception {
        file("props.mp4", "v");
        String target = hash("props.mp4");
        // The changed entry echoes the stored values, with mute and playLength read back as text.
        assertEquals(List.of("true", "30", "S1"), values(first(api("cmd", "properties", "targets[]", target, "mute", "true",
                "playLength", "30", "syncCode", "S1"), "changed"), "mute", "playLength", "syncCode"));
        assertEquals(List.of("next"), values(first(api("cmd", "properties", "targets[]", target, "click", "next"), "changed"), "click"));
        // A properties call naming no fields must return no playLength, mute or syncCode.
        JsonObject info = first(api("cmd", "properties", "targets[]", target), "changed");
        assertFalse(info.has("playLength") || info.has("mute") || info.has("syncCode"), info.toString());
        // Clearing the properties keeps the daily time window
        api("cmd", "schedule", "targets[]", target, "timeFrom", "08:00", "timeTo", "18:00");
        assertEquals(List.of("08:00", "18:00"), values(first(api("cmd", "properties", "targets[]", target, "click", ""), "changed"),
                "timeFrom", "timeTo"));
    }

    @Test
    void get() throws Exception {
        file("get.txt", "hello");
        // Written as raw bytes because the file helper only writes text.
        Files.write(content("get.png"), new byte[] {1, 2, 3});
        assertEquals("hello", api("cmd", "get", "target", hash("get.txt")).get("content").getAsString());
        // Non-text content comes back as a base64 data URL with the png media type, holding the
        // three bytes written above.
        assertEquals("data:image/png;base64,AQID", api("cmd", "get", "target", hash("get.png")).get("content").getAsString());
    }

    @Test
    void file() throws Exception {
        file("dl.txt", "hello");
        // download=1 asks for the file as a download, so the Content-Disposition header must name
        // dl.txt.
        HttpResponse<String> response = admin.get(API + "?cmd=file&download=1&target=" + hash("dl.txt"));
        assertEquals("hello", response.body());
        assertTrue(response.headers().firstValue("Content-Disposition").orElse("").contains("dl.txt"));
    }

    @Test
    void mkdir() throws Exception {
        // An empty target means the content folder, so the new folder is content/made.
        assertEquals(List.of("made"), names(api("cmd", "mkdir", "target", "", "name", "made"), "added"));
        assertTrue(Files.isDirectory(content("made")));
        // A second mkdir with the same name answers errMkdir, unlike mkfile, which answers
        // errExists.
        assertEquals("errMkdir", error(api("cmd", "mkdir", "target", "", "name", "made")));
    }

    @Test
    void mkfile() throws Exception {
        assertEquals(List.of("note.txt"), names(api("cmd", "mkfile", "target", "", "name", "note.txt"), "added"));
        assertTrue(Files.isRegularFile(content("note.txt")));
        assertEquals("errExists", error(api("cmd", "mkfile", "target", "", "name", "note.txt")));
        // The .exe name is refused with the key spelled exactly as the server sends it.
        assertEquals("errUsupportType", error(api("cmd", "mkfile", "target", "", "name", "tool.exe")));
    }

    @Test
    void put() throws Exception {
        Path file = file("put.txt", "old");
        // Plain content replaces the whole file text.
        api("cmd", "put", "target", hash("put.txt"), "content", "new text");
        assertEquals("new text", Files.readString(file));
        // With encoding=scheme the content is a data URL that the server decodes before writing,
        // which yields "Hi".
        api("cmd", "put", "target", hash("put.txt"), "encoding", "scheme", "content", "data:text/plain;base64,SGk=");
        assertEquals("Hi", Files.readString(file));
    }

    @Test
    void rename() throws Exception {
        file("ren.txt", "r");
        JsonObject json = api("cmd", "rename", "target", hash("ren.txt"), "name", "done.txt");
        assertEquals(List.of("done.txt"), names(json, "added"));
        // Rename answers with the new entry in added and the old hash in removed.
        assertEquals(hash("ren.txt"), json.getAsJsonArray("removed").get(0).getAsString());
        assertEquals("r", Files.readString(content("done.txt")));
        // Renaming to a refused extension fails the same way as creating one.
        assertEquals("errUsupportType", error(api("cmd", "rename", "target", hash("done.txt"), "name", "done.exe")));
    }

    @Test
    void rm() throws Exception {
        Path file = file("rm.mp4", "r");
        // Setting a property gives the file a FileDataDao record, so rm can be checked for
        // removing it too.
        api("cmd", "properties", "targets[]", hash("rm.mp4"), "playLength", "30");
        assertEquals(hash("rm.mp4"), api("cmd", "rm", "targets[]", hash("rm.mp4")).getAsJsonArray("removed").get(0).getAsString());
        assertFalse(Files.exists(file));
        // Records are keyed by the content-relative path, here "rm.mp4".
        assertNull(FileDataDao.getInstance().getFileData("rm.mp4"));
    }

    @Test
    void paste() throws Exception {
        file("src/p.txt", "p");
        file("copied/x.txt", "x");
        file("moved/x.txt", "x");
        // Without cut, paste copies the file, and the destination keeps its existing x.txt.
        api("cmd", "paste", "dst", hash("copied"), "targets[]", hash("src/p.txt"));
        assertEquals("p", Files.readString(content("copied/p.txt")));
        // With cut=1 the source is moved, and its hash is reported in removed.
        JsonArray removed = api("cmd", "paste", "dst", hash("moved"), "targets[]", hash("src/p.txt"), "cut", "1").getAsJsonArray("removed");
        assertEquals(hash("src/p.txt"), removed.get(0).getAsString());
        assertTrue(Files.exists(content("moved/p.txt")) && !Files.exists(content("src/p.txt")));
    }

    @Test
    void duplicate() throws Exception {
        file("dup.txt", "d");
        assertEquals(List.of("dup-copy.txt"), names(api("cmd", "duplicate", "targets[]", hash("dup.txt")), "added"));
        // dup-copy.txt already exists from the first call, so the next copy of dup.txt gets the
        // suffix a second time.
        assertEquals(List.of("dup-copy-copy.txt"), names(api("cmd", "duplicate", "targets[]", hash("dup.txt")), "added"));
        assertEquals("d", Files.readString(content("dup-copy.txt")));
        file("dupdir/a.txt", "a");
        // Folders take the -copy suffix without an extension split, and their contents are copied.
        assertEquals(List.of("dupdir-copy"), names(api("cmd", "duplicate", "targets[]", hash("dupdir")), "added"));
        assertEquals("a", Files.readString(content("dupdir-copy/a.txt")));
    }

    @Test
    void upload() throws Exception {
        byte[] data = "up".getBytes(StandardCharsets.UTF_8);
        // Sends a multipart upload with the file under upload[] into the content folder.
        String answer = admin.upload(API, "upload[]", "up.txt", data, "cmd", "upload", "target", "").body();
        assertEquals(List.of("up.txt"), names(JsonParser.parseString(answer).getAsJsonObject(), "added"));
        assertEquals("up", Files.readString(content("up.txt")));
        // Answers are matched as text because error answers are not parsed here.
        assertTrue(admin.upload(API, "upload[]", "up.txt", data, "cmd", "upload", "target", "").body().contains("errExists"));
        assertTrue(admin.upload(API, "upload[]", "up.exe", data, "cmd", "upload", "target", "").body().contains("errUsupportType"));
    }

    @Test
    void play() throws Exception {
        file("song.mp3", "s");
        JsonObject json = api("cmd", "play", "targets[]", hash("song.mp3"), "length", "5");
        // The play array echoes the target, and the audio thread's current playlist is named after
        // the file.
        assertEquals(hash("song.mp3"), json.getAsJsonArray("play").get(0).getAsString());
        assertEquals("song.mp3", PlatformDependentFactory.getAudioItemThread().getCurrentPlaylistResolver().getCurrentPlaylist().getName());
        // Without a player window there is no main panel to play a picture on
        file("pic.jpg", "p");
        assertEquals("errUnknown", error(api("cmd", "play", "targets[]", hash("pic.jpg"))));
    }

    @Test
    void schedule() throws Exception {
        file("sch.jpg", "s");
        JsonObject info = first(api("cmd", "schedule", "targets[]", hash("sch.jpg"), "startDate", "2030-01-02 08:00",
                "deleteDate", "2030-02-01 20:00", "timeFrom", "08:00", "timeTo", "18:00"), "changed");
        assertEquals(List.of("2030-01-02 08:00", "2030-02-01 20:00", "08:00", "18:00"),
                values(info, "startDate", "deleteDate", "timeFrom", "timeTo"));
        // A schedule call naming no fields clears startDate.
        assertFalse(first(api("cmd", "schedule", "targets[]", hash("sch.jpg")), "changed").has("startDate"));
        // Clearing the schedule keeps the sync code
        api("cmd", "properties", "targets[]", hash("sch.jpg"), "syncCode", "S2");
        assertEquals(List.of("S2"), values(first(api("cmd", "schedule", "targets[]", hash("sch.jpg")), "changed"), "syncCode"));
    }

    @Test
    void pathsLeavingTheContentFolderAreRefused() throws Exception {
        // Placed beside the content folder, not inside it.
        Path secret = Files.writeString(dataFolder.resolve("secret.txt"), "secret");
        // content/link points at dataFolder, the parent of content, so paths through it leave the
        // content folder.
        Files.createSymbolicLink(content("link"), dataFolder);
        // Escapes by "..", as target, removal target and paste destination, and through the link
        // must each answer 403 with errAccess. form[1], the command, labels a failing case.
        for (String[] form : List.of(new String[] {"cmd", "get", "target", hash("../secret.txt")},
                new String[] {"cmd", "rm", "targets[]", hash("../secret.txt")},
                new String[] {"cmd", "ls", "target", hash("link")},
                new String[] {"cmd", "paste", "dst", hash(".."), "targets[]", hash("open")})) {
            HttpResponse<String> response = admin.post(API, form);
            assertEquals(403, response.statusCode(), form[1]);
            assertEquals("errAccess", error(JsonParser.parseString(response.body()).getAsJsonObject()));
        }
        // A name containing ".." is refused too, not only a target.
        assertEquals("errAccess", error(api("cmd", "mkdir", "target", "", "name", "../escaped")));
        // The outside file survives and no folder is created outside the content folder.
        assertTrue(Files.exists(secret) && !Files.exists(dataFolder.resolve("escaped")));
        // A Browser that has not signed in gets 401 even for open.
        assertEquals(401, new Browser().get(API + "?cmd=open&target=").statusCode());
    }
}
