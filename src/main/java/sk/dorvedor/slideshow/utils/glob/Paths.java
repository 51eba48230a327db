/*
 * Walks a directory tree guided by glob patterns and records each matching file or directory under
 * its '/'-separated relative path. The constructor passes each pattern to addMatches, which
 * normalizes separators, drops empty and "." parts and rejects any pattern that has a part made
 * only of dots. match then uses up one part per recursion level, going down only through existing
 * directories, and hands a trailing "**" to addAll. All results go into one insertion-ordered map
 * in which the first pattern to reach a path wins, and filesOnly, getFiles and getRelativePaths
 * all read from that map.
 */
package sk.dorvedor.slideshow.utils.glob;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Files and directories under one directory that match glob patterns. Patterns are relative to
 * the directory and use '/' (or '\') between parts; a leading '/' is ignored:
 * <ul>
 * <li>a plain path ("a/photo.jpg", "a") matches that file or directory,</li>
 * <li>'*' matches any characters within one part and '?' one character ("a/*.jpg"),
 * case-insensitively,</li>
 * <li>"**" matches any number of nested directories; at the end ("a/**") it matches everything
 * under the directory,</li>
 * <li>a pattern ending with '/' ("a/") matches what is directly in that directory, like "a/*".</li>
 * </ul>
 * Parts made of two or more dots never match, so a pattern can't leave the directory.
 */
public class Paths {

    /**
     * Root against which every relative key is built; instances made by filesOnly share it.
     */
    private final File directory;

    /**
     * Matches by path relative to the directory, in the order found, without duplicates.
     */
    private final Map<String, File> matches;

    /**
     * Collects what the patterns match in the directory.
     *
     * @param directory the directory to search in
     * @param patterns  glob patterns
     */
    public Paths(File directory, String... patterns) {
        this.directory = directory;
        this.matches = new LinkedHashMap<>();
        for (String pattern : patterns) {
            // All patterns add to the same map, so a path's position is set by the earliest
            // pattern that reaches it.
            addMatches(pattern);
        }
    }

    /**
     * Used by filesOnly to wrap an already filtered map without searching again.
     */
    private Paths(File directory, Map<String, File> matches) {
        this.directory = directory;
        this.matches = matches;
    }

    /**
     * Gets the matches without directories.
     *
     * @return new instance holding only the matched files
     */
    public Paths filesOnly() {
        Map<String, File> files = new LinkedHashMap<>();
        for (Map.Entry<String, File> entry : matches.entrySet()) {
            // isFile asks the file system now, so directories are dropped, and so is any match
            // that no longer exists.
            if (entry.getValue().isFile()) {
                files.put(entry.getKey(), entry.getValue());
            }
        }
        return new Paths(directory, files);
    }

    /**
     * Gets the matched files and directories.
     *
     * @return modifiable list of the matches
     */
    public List<File> getFiles() {
        // A copy, so changing the list leaves the stored matches untouched.
        return new ArrayList<>(matches.values());
    }

    /**
     * Gets the matches as paths relative to the directory, with '/' between parts, for example
     * "a/photo.jpg".
     *
     * @param skipFiles lower-case relative paths to leave out, can be null
     * @return modifiable list of relative paths
     */
    public List<String> getRelativePaths(Set<String> skipFiles) {
        List<String> result = new ArrayList<>(matches.size());
        for (String relativePath : matches.keySet()) {
            // Keys keep the case found on disk (or the pattern's spelling for literal parts), so
            // they are lower-cased before lookup; key "A/Photo.JPG" is skipped by the entry
            // "a/photo.jpg". A fixed Locale.US keeps the lower-casing the same whatever the
            // default locale is.
            if (skipFiles == null || !skipFiles.contains(relativePath.toLowerCase(Locale.US))) {
                result.add(relativePath);
            }
        }
        return result;
    }

    private void addMatches(String pattern) {
        // Backslash patterns are turned into slash patterns so both split the same way.
        String normalized = pattern.replace('\\', '/');
        if (normalized.endsWith("/")) {
            normalized += "*";
        }
        List<String> parts = new ArrayList<>();
        // A leading '/' gives an empty first part and "//" gives empty middle parts; both are
        // dropped below, so "/a//b" reduces to "a", "b".
        for (String part : normalized.split("/")) {
            // Checked before any matching, so "a/../b" adds nothing at all, not even for "a".
            if (part.matches("\\.{2,}")) {
                return;
            }
            if (!part.isEmpty() && !part.equals(".")) {
                parts.add(part);
            }
        }
        // Patterns such as "." or "" leave no parts and match nothing, not the directory itself.
        if (!parts.isEmpty()) {
            match(directory, "", parts, 0);
        }
    }

    /**
     * Handles parts[index] inside current; prefix is the relative path of current with a trailing
     * '/', or empty at the root. Only the last part adds matches; earlier parts only choose
     * directories to descend into.
     */
    private void match(File current, String prefix, List<String> parts, int index) {
        String part = parts.get(index);
        boolean last = index == parts.size() - 1;
        if (part.equals("**")) {
            // A trailing "**" takes the whole subtree below current, but not current itself.
            if (last) {
                addAll(current, prefix);
                return;
            }
            // "**" stands for no directory here, or for each nested directory in turn
            match(current, prefix, parts, index + 1);
            File[] directories = current.listFiles(File::isDirectory);
            if (directories != null) {
                for (File nested : directories) {
                    match(nested, prefix + nested.getName() + "/", parts, index);
                }
            }
        } else if (part.indexOf('*') < 0 && part.indexOf('?') < 0) {
            // A part without wildcards is looked up directly instead of listing, so its case
            // follows the file system, and the key uses the pattern's spelling.
            File child = new File(current, part);
            // The last part accepts a file or a directory; an earlier part must name a directory.
            if (last && child.exists()) {
                matches.putIfAbsent(prefix + part, child);
            } else if (!last && child.isDirectory()) {
                match(child, prefix + part + "/", parts, index + 1);
            }
        } else {
            Pattern regex = toRegex(part);
            // Null when current can't be listed, which ends this branch quietly.
            File[] children = current.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                if (!regex.matcher(child.getName()).matches()) {
                    continue;
                }
                if (last) {
                    // Wildcard matches are keyed by the name on disk.
                    matches.putIfAbsent(prefix + child.getName(), child);
                } else if (child.isDirectory()) {
                    match(child, prefix + child.getName() + "/", parts, index + 1);
                }
            }
        }
    }

    /**
     * Adds everything below current depth-first, each directory before its contents; keys extend
     * prefix, so they stay relative to the root.
     */
    private void addAll(File current, String prefix) {
        File[] children = current.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String relativePath = prefix + child.getName();
            matches.putIfAbsent(relativePath, child);
            if (child.isDirectory()) {
                addAll(child, relativePath + "/");
            }
        }
    }

    /**
     * Runs of literal characters are quoted so '.', '+' and the like match themselves; "img?.*"
     * becomes \Qimg\E.\Q.\E.* and matches "IMG1.jpg".
     */
    private static Pattern toRegex(String part) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char ch : part.toCharArray()) {
            if (ch == '*' || ch == '?') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(ch == '*' ? ".*" : ".");
            } else {
                literal.append(ch);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        // UNICODE_CASE extends the case folding to non-ASCII letters; callers use matches(), so
        // the whole name must fit.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
}
