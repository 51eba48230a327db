/*
 * Runs the upload import path end to end against a throwaway data folder and checks both the
 * content folder on disk and the rows that FileDataDao and RssServerMessageDao hold afterwards.
 * Before each test, the static FileConstants paths are pointed at a JUnit temp directory and a
 * fresh database is loaded; after each test it is closed. The tests then drive ZipUtils.unpack,
 * FileDataParser.parseCsv or UploadFileChecker directly. Helpers build zip archives with entries
 * in map order and CSV input streams from plain strings.
 */
package sk.dorvedor.slideshow.csv;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.config.BackupService;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.dao.RssServerMessageDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.database.entity.RssServerMessage;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.ZipUtils;
import sk.dorvedor.slideshow.utils.poi.excel.ExcelConverter;

/**
 * Uploads as the player takes them: an archive from /upload_file goes through ZipUtils and its
 * setup.csv (FileDataParser), a single file or an FTP upload through UploadFileChecker.
 */
class CsvImportTest {

    /**
     * JUnit makes and removes a new directory for every test, so files and database rows from one
     * test never reach the next.
     */
    @TempDir
    Path dataFolder;

    /**
     * Content folder inside the temp directory; contentFiles lists it to show what unpacking left
     * on disk.
     */
    private File content;

    @BeforeEach
    void openFreshPlayer() {
        // The path constants are static and shared by the whole player, so they must be set before
        // setFileConstants derives the other paths and before the database loads; otherwise the
        // database would open in the previous test's folder.
        FileConstants.MAIN_PATH = dataFolder + "/";
        FileConstants.INTERNAL_PATH = dataFolder.resolve("internal") + "/";
        FileConstants.CONTENT_PATH = dataFolder.resolve("content") + "/";
        FileConstants.setFileConstants();
        DatabaseManager.loadDatabase();
        content = new File(FileConstants.CONTENT_PATH);
        // The temp directory starts empty, and content.list() returns null for a missing folder,
        // which would make Set.of in contentFiles throw.
        content.mkdirs();
    }

    @AfterEach
    void close() {
        // Closing releases the database file before JUnit deletes the folder and before the next
        // test repoints FileConstants.
        DatabaseManager.closeDatabase();
    }

    private static Instant local(String dateTime) {
        // Uses the JVM's default zone so that expected instants match local wall-clock times on
        // any machine; for example, "…T10:00" becomes 10:00 local time.
        return LocalDateTime.parse(dateTime).atZone(ZoneId.systemDefault()).toInstant();
    }

    private File zip(Map<String, byte[]> entries) throws Exception {
        // The archive is created inside dataFolder so JUnit cleans it up even if unpack keeps it,
        // and temp names let one test build several archives.
        File file = Files.createTempFile(dataFolder, "upload", ".zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return file;
    }

    private Set<String> contentFiles() {
        // Folder entries are unique, so Set.of never meets duplicates here.
        return Set.of(content.list());
    }

    @Test
    void uploadedArchiveIsUnpackedAsItsSetupCsvSaysAndItsConfigurationAndSpreadsheetAreTaken() throws Exception {
        // Creates a message, exports the rssMessages section to XML, then deletes every message.
        // The title can only reappear through the cfg.xml import.
        RssServerMessageDao.getInstance().create(new RssServerMessage("From config", "x", null, null));
        byte[] configuration = BackupService.exportToXml(Map.of("rssMessages", "true"), null);
        RssServerMessageDao.getInstance().delete(RssServerMessageDao.getInstance().getAllIds());
        // stale.jpg exists on disk and as a row, so the :DELETE line has something to remove.
        Files.writeString(content.toPath().resolve("stale.jpg"), "x");
        FileDataDao.getInstance().create(new FileData("stale.jpg"));
        // Permits the :config line; the next test shows that with "false" the configuration is
        // ignored.
        UserSettings.EXTERNAL_CONFIG_IMPORT.setValue("true");
        ByteArrayOutputStream spreadsheet = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            // Angle brackets in the cell let the final assertion check HTML escaping.
            workbook.createSheet("Prices").createRow(0).createCell(0).setCellValue("Coffee <hot>");
            workbook.write(spreadsheet);
        }

        // Both comment styles must be skipped. Both ';' and ',' separate fields. A quoted name may
        // contain the separator, and a day.month.year date form is accepted. old.jpg carries a
        // delete date already past and is expected not to be unpacked. A JSON object line
        // describes d.xlsx. Command lines start with ':'.
        String csv = String.join("\n",
                "# comment, not a file",
                "// another comment",
                "a.jpg;2020-01-01;2099-12-31 10:00;mute;15s;sync:S1;click:left",
                "\"b;c.jpg\",,1.1.2099",
                "e_DEL_1D.jpg,,2099-06-01",
                "old.jpg,,2000-01-01",
                "{\"fileName\":\"d.xlsx\",\"timeFrom\":\"08:00\",\"timeTo\":\"09:30\",\"onEnd\":\"next\",\"syncCode\":\"S2\"}",
                ":DELETE,stale.jpg",
                ":config,cfg.xml,delete");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (String name : List.of("a.jpg", "b;c.jpg", "e_DEL_1D.jpg", "old.jpg", "notes.exe")) {
            // Each file's bytes are its own name, so every entry is non-empty and distinct.
            entries.put(name, name.getBytes(StandardCharsets.UTF_8));
        }
        // notes.exe is not named in the CSV and, like old.jpg, cfg.xml and setup.csv, is absent
        // from the expected result.
        entries.put("d.xlsx", spreadsheet.toByteArray());
        entries.put("cfg.xml", configuration);
        entries.put("setup.csv", csv.getBytes(StandardCharsets.UTF_8));
        File upload = zip(entries);

        List<File> unpacked = ZipUtils.unpack(upload, content);

        assertEquals(Set.of("a.jpg", "b;c.jpg", "e_DEL_1D.jpg", "d.xlsx"), unpacked.stream().map(File::getName).collect(Collectors.toSet()));
        assertEquals(Set.of("a.jpg", "b;c.jpg", "e_DEL_1D.jpg", "d.xlsx"), contentFiles());
        // The uploaded archive is expected to be deleted once processed.
        assertFalse(upload.exists());
        assertNull(FileDataDao.getInstance().getFileData("stale.jpg"));
        assertEquals(List.of("From config"), RssServerMessageDao.getInstance().getAll().stream().map(RssServerMessage::getTitle).toList());

        FileData a = FileDataDao.getInstance().getFileData("a.jpg");
        // The option "15s" is stored as length "15" and the bare "mute" as "true". The delete date
        // with a time keeps its 10:00, while the start date alone means local midnight.
        assertEquals(List.of(local("2020-01-01T00:00"), local("2099-12-31T10:00"), "S1", Map.of("mute", "true", "length", "15", "click", "left")),
                List.of(a.getStartWhen(), a.getDeleteWhen(), a.getSyncCode(), a.getAction()));
        // The day.month.year form resolves to local midnight.
        assertEquals(local("2099-01-01T00:00"), FileDataDao.getInstance().getFileData("b;c.jpg").getDeleteWhen());
        // The CSV line wins over the _DEL_ pattern in the name
        assertEquals(local("2099-06-01T00:00"), FileDataDao.getInstance().getFileData("e_DEL_1D.jpg").getDeleteWhen());
        FileData d = FileDataDao.getInstance().getFileData("d.xlsx");
        // The JSON fields timeFrom and timeTo become LocalTime values and syncCode its own column.
        // Only onEnd lands in the action map.
        assertEquals(List.of(LocalTime.of(8, 0), LocalTime.of(9, 30), "S2", Map.of("onEnd", "next")),
                List.of(d.getTimeFrom(), d.getTimeTo(), d.getSyncCode(), d.getAction()));

        // The spreadsheet item is shown as HTML (ToPlayResolver)
        String html = ExcelConverter.excelToHtml(FileConstants.CONTENT_PATH + "d.xlsx");
        // The escaped text proves cell contents are HTML-escaped, not copied raw.
        assertTrue(html.contains("<td") && html.contains("Coffee &lt;hot&gt;"), html);
    }

    @Test
    void validCommandStopsTheWholeArchiveAndConfigurationNeedsPermission() throws Exception {
        // Calls the parser directly on streams, without an archive, to test the :VALID rules on
        // their own.
        FileDataParser parser = new FileDataParser(content);
        DontProcessException notYet = assertThrows(DontProcessException.class,
                () -> parser.parseCsv(csv(":VALID,2099-01-01")));
        assertTrue(notYet.getMessage().contains("valid from"), notYet.getMessage());
        // The command name is matched regardless of case, an empty start is allowed, and a past
        // end fails with "valid until".
        assertTrue(assertThrows(DontProcessException.class, () -> parser.parseCsv(csv(":valid;;2000-01-01 10:00")))
                .getMessage().contains("valid until"));
        // A value made only of digits is also read by :VALID and must reject the batch too.
        assertThrows(DontProcessException.class, () -> parser.parseCsv(csv(":VALID,4102444800000")));
        // A past start with a future end passes, and an unknown command or a :DELETE without a
        // name must not stop parsing.
        assertDoesNotThrow(() -> parser.parseCsv(csv(":VALID,2000-01-01,2099-01-01\n:UNKNOWN\n:DELETE")));

        // Not valid yet: nothing unpacked, the upload is still deleted
        File later = zip(Map.of("setup.csv", ":VALID,2099-01-01".getBytes(StandardCharsets.UTF_8), "a.jpg", new byte[]{1}));
        // The rejected archive unpacks nothing, yet it is still removed.
        assertEquals(List.of(), ZipUtils.unpack(later, content));
        assertEquals(Set.of(), contentFiles());
        assertFalse(later.exists());

        // Without EXTERNAL_CONFIG_IMPORT the named configuration is neither imported nor stored
        UserSettings.EXTERNAL_CONFIG_IMPORT.setValue("false");
        RssServerMessageDao.getInstance().create(new RssServerMessage("From config", "x", null, null));
        byte[] configuration = BackupService.exportToXml(Map.of("rssMessages", "true"), null);
        RssServerMessageDao.getInstance().delete(RssServerMessageDao.getInstance().getAllIds());
        // The archive holds only the configuration, so any change to the messages could only come
        // from it.
        ZipUtils.unpack(zip(Map.of("setup.csv", ":CONFIG,cfg.xml".getBytes(StandardCharsets.UTF_8), "cfg.xml", configuration)), content);
        assertTrue(RssServerMessageDao.getInstance().getAll().isEmpty());
        // cfg.xml is not left in the content folder either.
        assertEquals(Set.of(), contentFiles());
    }

    private static ByteArrayInputStream csv(String text) {
        // Wraps CSV text as the UTF-8 stream parseCsv reads.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void deletionTimeInUploadedFileNameIsStored() throws Exception {
        Instant now = Instant.now();
        // Covers a relative "2D" marker, a date with a dotted time, a day.month.year date, a name
        // without a marker, and an unknown unit "2X".
        for (String name : List.of("x_DEL_2D.jpg", "y_DEL_2030-05-01 10.30.jpg", "z_DEL_31.12.2031.png", "plain.jpg", "w_DEL_2X.jpg")) {
            UploadFileChecker.checkFileName(new File(content, name), name);
        }
        // checkFileName reads its own clock, so the stored time is compared with now plus two days
        // within a five-second tolerance.
        Duration inTwoDays = Duration.between(now.plus(Duration.ofDays(2)), FileDataDao.getInstance().getFileData("x_DEL_2D.jpg").getDeleteWhen());
        assertTrue(inTwoDays.abs().getSeconds() < 5, inTwoDays.toString());
        assertEquals(local("2030-05-01T10:30"), FileDataDao.getInstance().getFileData("y_DEL_2030-05-01 10.30.jpg").getDeleteWhen());
        assertEquals(local("2031-12-31T00:00"), FileDataDao.getInstance().getFileData("z_DEL_31.12.2031.png").getDeleteWhen());
        // Without a valid _DEL_ marker no row is created, so plain.jpg and w_DEL_2X.jpg have no
        // FileData.
        assertNull(FileDataDao.getInstance().getFileData("plain.jpg"));
        assertNull(FileDataDao.getInstance().getFileData("w_DEL_2X.jpg"));

        // FTP uploads: relative to the content folder, never outside it
        new File(content, "sub").mkdirs();
        UploadFileChecker.checkZipAndFileName("sub", "v_DEL_1H.jpg");
        // The row is keyed by the folder path relative to content joined with the name, here
        // "sub/v_DEL_1H.jpg".
        Duration inAnHour = Duration.between(now.plus(Duration.ofHours(1)), FileDataDao.getInstance().getFileData("sub/v_DEL_1H.jpg").getDeleteWhen());
        assertTrue(inAnHour.abs().getSeconds() < 5, inAnHour.toString());
        UploadFileChecker.checkZipAndFileName("../..", "u_DEL_1H.jpg");
        // Four rows remain (x, y, z and sub/v), so the upload whose folder climbs above content
        // created nothing.
        assertEquals(4, FileDataDao.getInstance().getAll().size());
    }
}
