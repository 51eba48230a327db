package sk.dorvedor.slideshow.utils;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import sk.dorvedor.slideshow.utils.glob.Paths;

/**
 * File filter utils.
 */
public class FileFilterUtils {

  /**
   * Gets files and directories based on given filter.
   *
   * @param directory
   *          the directory to search in
   * @param filter
   *          filter can be plain file name in given folder or directory path ending with slash or asterisk. Multiple
   *          paths can be separated by colons.
   * @return list of file and directories matching the filter
   */
  public static List<File> getFilesAndDirectoriesForFilter(File directory, String filter) {
    return new Paths(directory, filter.split(":")).getFiles();
  }

  /**
   * Gets files based on given filter.
   *
   * @param directory
   *          the directory to search in
   * @param filter
   *          filter can be plain file name in given folder or directory path ending with slash or asterisk. Multiple
   *          paths can be separated by colons.
   * @param skipFiles
   *          set of files that should be skipped, can be null
   * @param withDirectories
   *          if directories should be also in a result or not
   * @return list of file names matching the filter
   */
  public static List<String> getFileNamesForFilter(File directory, String filter, Set<String> skipFiles,
      boolean withDirectories) {
    Paths paths = new Paths(directory, filter.split(":"));
    if (!withDirectories) {
      paths = paths.filesOnly();
    }
    skipFiles = skipFiles == null || skipFiles.isEmpty() ? null : skipFiles;
    return paths.getRelativePaths(skipFiles);
  }

  /**
   * Gets sorted files based on given filter.
   *
   * @param directory
   *          the directory to search in
   * @param filter
   *          filter can be plain file name in given folder or directory path ending with slash or asterisk. Multiple
   *          paths can be separated by colons.
   * @param skipFiles
   *          set of files that should be skipped, can be null
   * @param withDirectories
   *          if directories should be also in a result or not
   * @return list of file names matching the filter
   */
  public static List<String> getFileNamesForFilterSorted(File directory, String filter, Set<String> skipFiles,
      boolean withDirectories) {
    List<String> files = getFileNamesForFilter(directory, filter, skipFiles, withDirectories);
    Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
    return files;
  }

  private FileFilterUtils() {
  }

}
