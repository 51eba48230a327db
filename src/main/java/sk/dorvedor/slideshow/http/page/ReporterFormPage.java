/*
 * Collects diagnostic data into a ZIP archive and posts it, with the user's email and message, to
 * a remote report endpoint. The page shows a form with message and email fields. On POST, process
 * passes them to sendReport. sendReport writes the archive to a temporary file via prepareZipFile,
 * uploads it via sendZipFile and then deletes the file. prepareZipFile stores pages, command
 * output, configuration, logs and platform data as separate entries, using outputFileToZip for
 * files on disk and writeOutputOfProcess for shell commands. Most sections are guarded one by one,
 * so a failing source leaves its entry empty or absent without stopping the rest.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;

import sk.dorvedor.slideshow.ApiService;
import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.JsonUtils;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.config.BackupService;
import sk.dorvedor.slideshow.http.Responder;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.HttpUtils;
import sk.dorvedor.slideshow.utils.Shell;

/**
 * Reporter page to send error reports to the developers.
 */
public class ReporterFormPage extends AbstractFormPage {

    // URL of the script to receive the file
    private static final String REPORT_URL = "https://reports.example/report-problem.php";

    // Max internal file size [B]
    private static final int MAX_INTERNAL_FILE_SIZE = 1_700_000;
    
    public ReporterFormPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("reporter");
    }

    @Override
    protected void writePage(StringBuilder sb) {
        sb.append("<p><i>").append(Localization.getString("reporter_help")).append("</i></p>");
        sb.append("<form method='POST'><table>");
        // The type string also carries required, minlength='10' and style attributes after a
        // closing quote, so the browser itself asks for a message of at least 10 characters.
        writeFormTableLine(sb, "message", "text' required minlength='10' style='width:500px",
                Localization.getString("reporter_message"), Localization.getString("reporter_message_help"));
        writeFormTableLine(sb, "email", "email' required style='width:500px",
                Localization.getString("reporter_email"), Localization.getString("reporter_email_help"));
        sb.append("</table><input type='submit' class='button' value='").append(Localization.getString("send")).append("'/></form>");
    }

    @Override
    protected void process() {
        // Only a POST sends a report; a GET just shows the form. On failure the error is attached
        // to the message field rather than to the page as a whole.
        if (isPost()) {
            String email = params.get("email");
            String message = params.get("message");
            if (sendReport(email, message)) {
                resultMessage = Localization.getString("report_sent");
            } else {
                addError("message", Localization.getString("cant_send_report"));
            }
        }
    }

    /**
     * Returns true only when the server answers HTTP 200. Any other status, or an IOException
     * while building or sending, gives false. The temporary archive, once created, is deleted in
     * the finally block on every path.
     */
    public static boolean sendReport(String email, String message) {
        File tempFile = null;
        try {
            // Prepare report file
            LOG.debug("Preparing report");
            tempFile = File.createTempFile("slideshow-report-", ".zip");
            // prepareZipFile closes the ZipOutputStream, which also closes this FileOutputStream,
            // so the archive is complete on disk before sendZipFile reads it.
            prepareZipFile(new FileOutputStream(tempFile), email, message);
            // Sent that file to server
            int responseCode = sendZipFile(tempFile, email, message);
            LOG.info("Report send with responseCode={}", responseCode);
            return responseCode == 200;
        } catch (IOException ex) {
            LOG.error("Can't send report", ex);
            return false;
        } finally {
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    /**
     * Builds a multipart form with the user's fields, the build version, a fixed branding value
     * and the archive as a file part named report.zip. It posts the form synchronously with the
     * client from HttpUtils.getDefaultSlowClient. Only the status code is returned, and
     * try-with-resources closes the response.
     */
    private static int sendZipFile(File tempFile, String email, String message) throws IOException {
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("email", email)
                .addFormDataPart("message", message)
                .addFormDataPart("version", BuildInfo.VERSION)
                .addFormDataPart("branding", "SlideShow")
                .addFormDataPart("report", "report.zip", RequestBody.create(MediaType.parse("application/zip"), tempFile))
                .build();
        Request request = new Request.Builder().url(REPORT_URL).post(requestBody).build();
        try (Response response = HttpUtils.getDefaultSlowClient().newCall(request).execute()) {
            return response.code();
        }
    }

    /**
     * Each section opens its ZIP entry first and then writes inside its own try that catches
     * Throwable, so a failing source leaves an empty entry and the next section still runs.
     * File-based sections go through outputFileToZip, which adds no entry at all for a missing
     * file. The user's message is written last and outside any guard, so an IOException there
     * reaches the caller. Closing the ZipOutputStream at the end also closes os.
     */
    public static void prepareZipFile(OutputStream os, String email, String message) throws IOException {
        // Any os.name containing "win", in any letter case, counts as Windows. This flag chooses
        // the file listing command, the log file locations, and whether service logs or logcat are
        // collected.
        final boolean isWin = System.getProperty("os.name").toLowerCase().contains("win");
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(os)) {
            // Application software information
            zipOutputStream.putNextEntry(new ZipEntry("software.html"));
            try {
                zipOutputStream.write(new AboutSoftwarePage().getPage().getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ex) {
                LOG.error("Can't write software page", ex);
            }

            // Hardware information
            zipOutputStream.putNextEntry(new ZipEntry("hardware.html"));
            try {
                zipOutputStream.write(PlatformDependentFactory.getAboutHardwarePage(true).getPage().getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ex) {
                LOG.error("Can't write hardware page", ex);
            }

            // Threads
            zipOutputStream.putNextEntry(new ZipEntry("threads.html"));
            try {
                String page = Responder.getThreads();
                zipOutputStream.write(page.getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ex) {
                LOG.error("Can't write threads page", ex);
            }

            // List of files
            zipOutputStream.putNextEntry(new ZipEntry("files.txt"));
            try {
                // On Windows the listing comes from dir /s through Shell, and its whole stdout is
                // written at once. Elsewhere the ls -Rla output is streamed line by line.
                if (isWin) {
                    Shell.Response result = Shell.processWithOutput("dir /s \""
                            + new File(FileConstants.MAIN_PATH).getAbsolutePath() + "\"");
                    zipOutputStream.write(result.getStdout().getBytes(StandardCharsets.UTF_8));
                } else {
                    writeOutputOfProcess(zipOutputStream, "ls -Rla " + FileConstants.MAIN_PATH);
                }
            } catch (Throwable ex) {
                LOG.error("Can't write list of files", ex);
            }

            // Screenshot
            zipOutputStream.putNextEntry(new ZipEntry("screenshot.jpg"));
            // The screenshot stream is closed by try-with-resources. If getting or copying it
            // fails, screenshot.jpg stays in the archive as an empty or partial entry.
            try (InputStream data = PlatformDependentFactory.getScreenshot(null, true, 0)) {
                IOUtils.copy(data, zipOutputStream);
            } catch (Throwable ex) {
                LOG.error("Can't write screenshot file", ex);
            }

            // Configuration
            zipOutputStream.putNextEntry(new ZipEntry("configuration.xml"));
            try {
                // Every export section flag is set to "true", so the XML export holds all seven
                // listed parts.
                Map<String, String> params = new HashMap<>();
                params.put("settings", "true");
                params.put("screenLayouts", "true");
                params.put("downloads", "true");
                params.put("fileDatas", "true");
                params.put("triggers", "true");
                params.put("keyMapping", "true");
                params.put("additionalData", "true");

                final byte[] data = BackupService.exportToXml(params, null);
                zipOutputStream.write(data);
            } catch (Throwable ex) {
                LOG.error("Can't write configuration file", ex);
            }

            // Application log file
            outputFileToZip(zipOutputStream, isWin ? FileConstants.MAIN_PATH + "logs/log.txt" : FileConstants.LOG_FILE, "log.txt");
            outputFileToZip(zipOutputStream, isWin ? FileConstants.MAIN_PATH + "logs/log-1.txt" : FileConstants.MAIN_PATH + "log-1.txt", "log-1.txt");
            // Backup of database
            outputFileToZip(zipOutputStream, FileConstants.DATABASE_FILE_BACKUP, "database.backup.sql");
            if (isWin) {
                // Trace log file
                outputFileToZip(zipOutputStream, FileConstants.MAIN_PATH + "logs/trace.txt", "trace.txt");
                outputFileToZip(zipOutputStream, FileConstants.MAIN_PATH + "logs/trace-1.txt", "trace-1.txt");
                // ALLUSERSPROFILE is read from the environment, and its backslashes are turned
                // into forward slashes to build the service data folder path.
                final String programDataFolder = System.getenv("ALLUSERSPROFILE").replace('\\', '/') + "/slideshow/";
                // Service log files
                outputFileToZip(zipOutputStream, programDataFolder + "/logs/service.txt", "service.txt");
                outputFileToZip(zipOutputStream, programDataFolder + "/logs/service-1.txt", "service-1.txt");
                // Service thread dumps
                outputFileToZip(zipOutputStream, programDataFolder + "/logs/thread-dump.txt", "thread-dump.txt");
                outputFileToZip(zipOutputStream, programDataFolder + "/logs/thread-dump-log.txt", "thread-dump-log.txt");
            } else {
                // logcat -d dumps the buffer and exits instead of following it, and -t 1000 limits
                // the dump to the last 1000 lines. When root is enabled, the command runs through
                // su 0.
                zipOutputStream.putNextEntry(new ZipEntry("logcat.txt"));
                try {
                    if (Shell.isRootEnabled()) {
                        writeOutputOfProcess(zipOutputStream, "su 0 logcat -d -v threadtime -t 1000");
                    } else {
                        writeOutputOfProcess(zipOutputStream, "logcat -d -v threadtime -t 1000");
                    }
                } catch (Throwable ex) {
                    LOG.error("Can't write logcat file", ex);
                }
            }

            // Communication file
            zipOutputStream.putNextEntry(new ZipEntry("communication.json"));
            try {
                zipOutputStream.write(JsonUtils.INSTANCE.toJson(ApiService.communicationDebug(true)).getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ex) {
                LOG.error("Can't write communication file", ex);
            }

            // Application package signature
            zipOutputStream.putNextEntry(new ZipEntry("signature.txt"));
            try {
                String data = PlatformDependentFactory.getPackageSignature();
                zipOutputStream.write(data.getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ex) {
                LOG.error("Can't write signature file", ex);
            }

            // Application usage stats
            zipOutputStream.putNextEntry(new ZipEntry("usageStats.txt"));
            try {
                String data = PlatformDependentFactory.getUsageStats();
                zipOutputStream.write(data.getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ex) {
                LOG.error("Can't write usage stats file", ex);
            }

            // Previous application crashes/logs
            outputFileToZip(zipOutputStream, FileConstants.CRASH_LOGCAT, "crash_logcat.txt");
            outputFileToZip(zipOutputStream, FileConstants.CRASH_LOGCAT_2, "crash_logcat_2.txt");

            // Writing user message
            zipOutputStream.putNextEntry(new ZipEntry("message.txt"));
            // Unlike the other sections, this write is not guarded, so a failure makes sendReport
            // return false. A null email or message appears as the text "null".
            StringBuilder sb = new StringBuilder("Email: ");
            sb.append(email).append("\n\nMessage: ").append(message).append("\n");
            zipOutputStream.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the file under targetName only if it exists. The copy is bounded to the first
     * MAX_INTERNAL_FILE_SIZE bytes, so a 5,000,000-byte log adds only its first 1,700,000 bytes.
     * Read errors after the entry is opened are logged and leave a partial or empty entry, while a
     * failure in putNextEntry is thrown to the caller.
     */
    private static void outputFileToZip(ZipOutputStream zipOutputStream, String path, String targetName) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            zipOutputStream.putNextEntry(new ZipEntry(targetName));
            // Only fixed amount of data is written to the ZIP to limit its size
            try (InputStream data = new BoundedInputStream(new FileInputStream(file), MAX_INTERNAL_FILE_SIZE);) {
                IOUtils.copy(data, zipOutputStream);
            } catch (Throwable ex) {
                LOG.error("Can't write file {} from {}", targetName, path, ex);
            }
        }
    }

    /**
     * Runs the command through Runtime.exec, which splits it on whitespace with no shell. Each
     * stdout line is written to os as UTF-8 followed by a newline. Lines are decoded with the
     * platform default charset, and standard error is not read. Any exception is logged and
     * swallowed, so the caller gets whatever output was written until then.
     */
    public static void writeOutputOfProcess(OutputStream os, String command) {
        try {
            Process p = Runtime.getRuntime().exec(command);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                os.write(line.getBytes(StandardCharsets.UTF_8));
                os.write('\n');
            }
        } catch (Exception ex) {
            LOG.error("Can't get logcat", ex);
        }
    }

}
