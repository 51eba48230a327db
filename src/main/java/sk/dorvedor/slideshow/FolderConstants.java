/*
 * Resolves once, at class load, a shared data directory from the ALLUSERSPROFILE environment
 * variable and its logs subdirectory, which is created if missing. It also resolves the
 * installation directory, two levels above the running code's location.
 */
package sk.dorvedor.slideshow;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Used directories for Slideshow
 */
public class FolderConstants {

    public static final String LOGS_DIRECTORY;
    public static final String MAIN_DIRECTORY;
    public static final String INSTALL_DIRECTORY;

    static {
        String mainDir = "";
        try {
            // getenv returns null when the variable is unset, so replace throws and mainDir stays
            // empty, which leaves LOGS_DIRECTORY as the relative path "logs". For example,
            // "C:\ProgramData" becomes "C:/ProgramData/slideshow/".
            mainDir = System.getenv("ALLUSERSPROFILE").replace('\\', '/') + "/slideshow/";
        } catch (Exception ex) {
            // ALLUSERSPROFILE not defined
        }
        MAIN_DIRECTORY = mainDir;
        LOGS_DIRECTORY = mainDir + "logs";

        // Maybe directories does not exist, so try to create it
        new File(LOGS_DIRECTORY).mkdirs();

        String installDir;
        try {
            // Code loaded from /opt/app/lib/app.jar yields /opt/app.
            installDir = new File(FolderConstants.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getParentFile().getPath();
        } catch (URISyntaxException e) {
            installDir = "";
        }
        INSTALL_DIRECTORY = installDir;
    }
}
