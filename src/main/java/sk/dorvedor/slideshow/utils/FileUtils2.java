package sk.dorvedor.slideshow.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File helpers that commons-io does not offer: extensions, safe names, nested folder lists and
 * checks against leaving a folder.
 */
public class FileUtils2 {

    /**
     * Gets the extension of a file name in lower case, without the dot. For example "a/Photo.JPG"
     * gives "jpg". A name without a dot in its last part, or null, gives "".
     *
     * @param fileName file name or path
     * @return lower-case extension or ""
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        int dot = fileName.lastIndexOf('.');
        if (dot <= separator) {
            return "";
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * Reads a UTF-8 text file, at most maxLength characters of it; the rest is not read. A leading
     * byte order mark is skipped.
     *
     * @param path      path of the file
     * @param maxLength maximum number of characters returned
     * @return text of the file
     * @throws IOException if the file can't be read
     */
    public static String loadFileToString(String path, int maxLength) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            // One character more than the limit, so a leading byte order mark doesn't shorten the text
            char[] buffer = new char[maxLength + 1];
            int length = 0;
            int read;
            while (length < buffer.length && (read = reader.read(buffer, length, buffer.length - length)) != -1) {
                length += read;
            }
            int start = length > 0 && buffer[0] == '\uFEFF' ? 1 : 0;
            return new String(buffer, start, Math.min(length - start, maxLength));
        }
    }

    /**
     * Checks that the file is the directory itself or lies inside it, after resolving "..", links
     * and the like.
     *
     * @param file      file to check
     * @param directory directory the file must stay in
     * @throws IOException if the file lies outside the directory or the paths can't be resolved
     */
    public static void checkFileInDirectory(File file, File directory) throws IOException {
        Path filePath = file.getCanonicalFile().toPath();
        Path directoryPath = directory.getCanonicalFile().toPath();
        if (!filePath.startsWith(directoryPath)) {
            throw new IOException("File '" + file.getPath() + "' is outside of directory '" + directory.getPath() + "'");
        }
    }

    /**
     * Checks whether a path refers to a parent directory, that is whether one of its parts
     * (separated by '/' or '\') consists of two or more dots.
     *
     * @param path the path, null is allowed
     * @return true if the path could lead to a parent directory
     */
    public static boolean containsParentReference(String path) {
        if (path == null) {
            return false;
        }
        for (String part : path.split("[/\\\\]")) {
            if (part.trim().matches("\\.{2,}")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes a file name from user input: characters that are not allowed in file names (path
     * separators, {@code : * ? " < > |} and control characters) become '_' and surrounding
     * spaces are removed.
     *
     * @param fileName name given by the user, null is allowed
     * @return file name usable on every system, or null for null
     */
    public static String encodeFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(fileName.length());
        for (char ch : fileName.toCharArray()) {
            if (ch < 32 || "\\/:*?\"<>|".indexOf(ch) >= 0) {
                builder.append('_');
            } else {
                builder.append(ch);
            }
        }
        return builder.toString().trim();
    }

    /**
     * Makes a plain ASCII name: accents are removed and every character other than letters,
     * digits, '.', '-' and '_' becomes '_'. For example "Nová písmo.ttf" gives "Nova_pismo.ttf".
     *
     * @param text the text
     * @return the uniform text
     */
    public static String makeUniformString(String text) {
        String withoutAccents = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return withoutAccents.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Lists the directory and all directories nested in it, as paths relative to it with '/'
     * separators. The directory itself comes first as "/", the others follow in tree order, for
     * example "/", "a", "a/b", "c".
     *
     * @param path the directory
     * @return relative paths of the directories; only "/" if there are no subdirectories
     */
    public static List<String> listDirectoriesNested(String path) {
        List<String> result = new ArrayList<>();
        result.add("/");
        addDirectories(new File(path), "", result);
        return result;
    }

    private static void addDirectories(File directory, String prefix, List<String> result) {
        File[] directories = directory.listFiles(File::isDirectory);
        if (directories == null) {
            return;
        }
        Arrays.sort(directories, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File nested : directories) {
            String relativePath = prefix + nested.getName();
            result.add(relativePath);
            addDirectories(nested, relativePath + "/", result);
        }
    }

    private FileUtils2() {
    }
}
