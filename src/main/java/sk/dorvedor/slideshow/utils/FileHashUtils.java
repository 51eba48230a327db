package sk.dorvedor.slideshow.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;

import sk.dorvedor.slideshow.FileConstants;

/**
 * Utility class making it possible to obfuscate file names.
 */
public class FileHashUtils {

  /**
   * Resolves a forward slash separated target and returns the file located there.
   *
   * @param target
   *          the base64 encoded String in modified alphabet used for URL and filenames obtained by
   *          {@link #makeHash(java.lang.String)} method.
   * @return file object associated with given target
   * @throws SecurityException
   *           if desired file is outside of content directory
   */
  public static File resolveHash(String target) {
    return new File(FileConstants.CONTENT_PATH, resolveHashToString(target));
  }

  /**
   * Same as {@link #resolveHash} except that this method returns path String.
   */
  public static String resolveHashToString(String target) {
    String path = new String(HashBase64.decodeBase64(target), StandardCharsets.UTF_8);
    if (FileUtils2.containsParentReference(path)) {
      throw new SecurityException("Can't break out of content directory");
    }
    return path;
  }

  /**
   * Gets a String revealing hashed target.
   *
   * @param path must <b>start</b> with path to content folder on server
   * @return base64 encoded String in modified alphabet used for URL and filenames
   * @throws SecurityException
   *           if desired path points outside of content directory
   */
  public static String makeHash(String path) {
    if ((path + "/").equals(FileConstants.CONTENT_PATH) || (path + "\\").equals(FileConstants.CONTENT_PATH)) {
      path = "";
    } else if (path.startsWith(FileConstants.CONTENT_PATH)) {
      path = path.substring(FileConstants.CONTENT_PATH.length());
    } else {
      throw new SecurityException("Can't break out of content directory");
    }
    return HashBase64.encodeBase64(path.getBytes(StandardCharsets.UTF_8));
  }

  private FileHashUtils() {
  }

}
