/*
 * Tests how ToPlayResolver picks what to play for one item, using a fresh content folder and
 * database built in a temporary directory before each test. The resolve helper wraps the item in
 * an InfiniteItemPlaylistWrapper with a default length. Assertions then read the class, content,
 * length, file name, position and click resolver of the ToPlay that comes back. Setup order
 * matters: paths are assigned before setFileConstants and loadDatabase, and closeDatabase runs
 * after every test.
 */
package sk.dorvedor.slideshow.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.Initializer;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.gui.play.*;
import sk.dorvedor.slideshow.playlist.EmptyPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.InfiniteItemPlaylistWrapper;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * ToPlayResolver's choice of what to play for an item: by the item's type, and for files by their extension.
 */
class ToPlayResolverTest {

    /**
     * JUnit creates and deletes this directory for each test, so files written by one test never
     * show up in another.
     */
    @TempDir
    Path folder;
    private final ToPlayResolver resolver = new ToPlayResolver();

    @BeforeEach
    void freshDataFolder() throws Exception {
        // These paths are static, so every test points them at its own folder. The trailing "/"
        // matters because the assertions join CONTENT_PATH and a file name directly, as in
        // CONTENT_PATH + "a.png".
        FileConstants.MAIN_PATH = folder + "/";
        FileConstants.INTERNAL_PATH = folder.resolve("internal") + "/";
        FileConstants.CONTENT_PATH = folder.resolve("content") + "/";
        // This runs only after all three paths are assigned, so it sees this test's folder.
        FileConstants.setFileConstants();
        // Files.write does not create parent directories, so the content folder must exist before
        // any test writes into it.
        Files.createDirectories(folder.resolve("content"));
        // This is paired with closeDatabase in close(); every DAO call in the tests depends on it.
        DatabaseManager.loadDatabase();
        Initializer.setLocalization();
        // Clears the alphabetical picker so the folder walk below starts from the first matching
        // file.
        resolver.resetAlphabeticalFilePicker();
    }

    @AfterEach
    void close() {
        DatabaseManager.closeDatabase();
    }

    @Test
    void filesPlayAsTheirExtensionSays() throws Exception {
        // These files hold one byte each, because only the extension decides their result.
        for (String name : List.of("a.png", "doc.pdf", "clip.mp4", "tone.mp3", "data.bin")) {
            Files.write(content(name), new byte[1]);
        }
        Files.writeString(content("page.html"), "<p>x</p>");
        Files.writeString(content("site.url"), "[InternetShortcut]\nhttp://127.0.0.1/first\nURL=http://127.0.0.1/site\n");
        Files.writeString(content("plain.url"), "Open this:\nhttp://127.0.0.1/plain\n");
        Files.writeString(content("note.txt"), "Hi");
        // The link file holds the name of another content file. It should resolve as that target's
        // type and content, while keeping its own file name.
        Files.writeString(content("alias.lnk"), "a.png");
        // This file lies one level above the content folder, so "../outside.png" below has to
        // resolve to NothingToPlay rather than reach it.
        Files.write(folder.resolve("outside.png"), new byte[1]);

        // A LinkedHashMap keeps insertion order, so the list of values lines up one by one with
        // the classes collected in chosen.
        Map<String, Class<?>> expected = new LinkedHashMap<>();
        expected.put("a.png", ImageToPlay.class);
        expected.put("doc.pdf", PdfToPlay.class);
        expected.put("clip.mp4", VideoToPlay.class);
        expected.put("page.html", UrlToPlay.class);
        expected.put("site.url", UrlToPlay.class);
        expected.put("plain.url", UrlToPlay.class);
        expected.put("note.txt", TextToPlay.class);
        expected.put("tone.mp3", AudioToPlay.class);
        expected.put("alias.lnk", ImageToPlay.class);
        expected.put("data.bin", NothingToPlay.class);
        expected.put("missing.png", NothingToPlay.class);
        expected.put("../outside.png", NothingToPlay.class);
        List<Class<?>> chosen = new ArrayList<>();
        // Every file is given ItemType.IMAGE, so any class other than ImageToPlay can only come
        // from the extension.
        expected.keySet().forEach(name -> chosen.add(resolve(new Item(name, ItemType.IMAGE, name), 2).getClass()));
        assertEquals(List.copyOf(expected.values()), chosen);

        assertEquals(FileConstants.CONTENT_PATH + "a.png", resolve(new Item("a.png", ItemType.IMAGE, "A"), 2).getContent());
        assertEquals("file://" + FileConstants.CONTENT_PATH + "page.html", resolve(new Item("page.html", ItemType.IMAGE, "P"), 2).getContent());
        assertEquals("http://127.0.0.1/site", resolve(new Item("site.url", ItemType.IMAGE, "S"), 2).getContent());
        assertEquals("http://127.0.0.1/plain", resolve(new Item("plain.url", ItemType.IMAGE, "S"), 2).getContent());
        assertEquals("Hi", resolve(new Item("note.txt", ItemType.IMAGE, "N"), 2).getContent());
        ToPlay link = resolve(new Item("alias.lnk", ItemType.IMAGE, "L"), 2);
        assertEquals(List.of("alias.lnk", FileConstants.CONTENT_PATH + "a.png"), List.of(link.getFileName(), link.getContent()));
        // A missing file keeps its slot for at least 5 s
        assertEquals(5, resolve(new Item("missing.png", ItemType.IMAGE, "M"), 2).getLength());

        // This static user setting switches PDFs from the paged class to ScrollablePdfToPlay.
        UserSettings.PDF_SCROLLABLE_DISPLAY.setValue(true);
        assertEquals(ScrollablePdfToPlay.class, resolve(new Item("doc.pdf", ItemType.IMAGE, "D"), 2).getClass());
    }

    @Test
    void itemsPlayAsTheirTypeSays() throws Exception {
        // "All files" of an empty content folder shows how to add some
        assertEquals(InstructionScreenToPlay.class, resolve(new Item("*", ItemType.RANDOM, "All"), 2).getClass());

        // The text to show comes from the "text" entry of the item's properties.
        Item text = new Item("", ItemType.TEXT, "Note");
        text.setProperties(Map.of("text", "Hello"));
        assertEquals(List.of(TextToPlay.class, "Hello"), List.of(resolve(text, 2).getClass(), resolve(text, 2).getContent()));
        // Without a "text" property, the content is a single space rather than empty.
        assertEquals(" ", resolve(new Item("", ItemType.TEXT, "Blank"), 2).getContent());
        // All four panel types resolve to CustomPanelToPlay; the type name is the failure message,
        // so a failure shows which one broke.
        for (ItemType type : List.of(ItemType.DATE_TIME, ItemType.RSS, ItemType.WEATHER, ItemType.NAME_DAY)) {
            assertEquals(CustomPanelToPlay.class, resolve(new Item("", type, "Panel"), 2).getClass(), type.name());
        }
        assertEquals(NothingToPlay.class, resolve(new Item("", ItemType.NOTHING, "Gap"), 2).getClass());
        ToPlay stream = resolve(new Item("rtsp://127.0.0.1/live", ItemType.STREAM, "Live"), 2);
        assertEquals(List.of(StreamToPlay.class, "rtsp://127.0.0.1/live"), List.of(stream.getClass(), stream.getContent()));
        // Only the value of the v parameter is kept: "abc-123".
        ToPlay youTube = resolve(new Item("https://www.youtube.com/watch?v=abc-123", ItemType.YOUTUBE, "Clip"), 2);
        assertEquals(List.of(YouTubeToPlay.class, "abc-123"), List.of(youTube.getClass(), youTube.getContent()));
        // A URL with no video id gives NothingToPlay with length 4, neither the default 2 passed
        // in nor the 5 given to a missing file.
        ToPlay notYouTube = resolve(new Item("https://127.0.0.1/watch", ItemType.YOUTUBE, "Clip"), 2);
        assertEquals(List.of(NothingToPlay.class, 4), List.of(notYouTube.getClass(), notYouTube.getLength()));
        assertEquals(VideoInputToPlay.class, resolve(new Item("", ItemType.VIDEO_INPUT, "Camera"), 2).getClass());
        assertEquals(WidgetToPlay.class, resolve(new Item("", ItemType.WIDGET, "Widget"), 2).getClass());

        // A folder item walks its matching files in name order, each file a position of its own
        for (String name : List.of("b2.png", "b1.png", "a.png")) {
            // a.png does not match "b*", so only b1.png and b2.png take part in the walk. They are
            // written out of name order on purpose.
            Files.write(content(name), new byte[1]);
        }
        Item folderItem = new Item("b*", ItemType.ALPHABETICALLY, "B files");
        // The item is rebuilt with the id that ItemDao.create returns, so the item resolved below
        // is the stored one.
        folderItem = new Item(ItemDao.getInstance().create(folderItem), "b*", ItemType.ALPHABETICALLY, "B files");
        List<String> walk = new ArrayList<>();
        // Three calls over two matches: b1 at position 0, then b2 at 1, then back to b1 at 0.
        for (int i = 0; i < 3; i++) {
            ToPlay toPlay = resolve(folderItem, 2);
            walk.add(toPlay.getFileName() + "@" + toPlay.getPosition());
        }
        assertEquals(List.of("b1.png@0", "b2.png@1", "b1.png@0"), walk);

        // An empty playlist yields NothingToPlay lasting 15 s; no length is passed here.
        ToPlay nothing = resolver.resolve(new EmptyPlaylistWrapper(null, false), 1);
        assertEquals(List.of(NothingToPlay.class, 15), List.of(nothing.getClass(), nothing.getLength()));
    }

    @Test
    void fileSettingsOverrideTheLengthAndAddClickZones() throws Exception {
        Files.write(content("a.png"), new byte[1]);
        Files.write(content("b.png"), new byte[1]);
        FileData data = new FileData("a.png");
        // The length is stored as the string "12", and it overrides the 2 passed to resolve.
        data.getAction().put("length", "12");
        // Any click entry makes the resolver attach a click resolver; a file without FileData gets
        // null.
        data.getAction().put("click", "R,0,0,50,50:next:Main");
        // FileData is stored under the file name "a.png", so it applies only to that file; b.png
        // keeps the defaults.
        FileDataDao.getInstance().create(data);

        ToPlay withSettings = resolve(new Item("a.png", ItemType.IMAGE, "A"), 2);
        assertEquals(12, withSettings.getLength());
        assertNotNull(withSettings.getItemClickResolver());
        ToPlay plain = resolve(new Item("b.png", ItemType.IMAGE, "B"), 2);
        assertEquals(2, plain.getLength());
        assertNull(plain.getItemClickResolver());
    }

    private ToPlay resolve(Item item, int length) {
        // Every test goes through this wrapper with MusicType.NONE, and each call builds a new
        // wrapper around the same item.
        return resolver.resolve(new InfiniteItemPlaylistWrapper(item, MusicType.NONE, length), 1);
    }

    /**
     * This reads the static CONTENT_PATH, so it is valid only after freshDataFolder has run.
     */
    private static Path content(String name) {
        return Path.of(FileConstants.CONTENT_PATH, name);
    }
}
