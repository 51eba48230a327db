package sk.dorvedor.slideshow;

import java.io.IOException;
import java.util.Properties;

import sk.dorvedor.slideshow.localization.Language;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Contains build informations
 * like version, build date and build number.
 */
public class BuildInfo {
    /** Default application branding. */
    public static final String DEFAULT_BRANDING = "SlideShow";
    /** Is enabled password protection for ScreenSaver */
    public static final boolean ENABLE_PASSWORD_PROTECT_SCREEN = false;
    /** Default language, used when no language is set */
    public static final Language DEFAULT_LANGUAGE = Language.ENGLISH;
    /** Autosetup provisioning server URL. */
    public static final String PROVISIONING_SERVER_URL = null;
    /** Address of cloud server */
    public static final String CLOUD_SERVER_URL = "https://cloud.slideshow.digital";
    /** Should be all zip file passwords the same? */
    public static final String GLOBAL_ZIP_PASSWORD = null;
    /** Is automatic setup enabled */
    public static final boolean AUTO_SETUP = false;
    /** Should licence key should be checked */
    public static final boolean CHECK_LICENCE_KEY = false;
    /**
     * Branding for application
     */
    public static final String BRANDING = "SlideShow";
    /**
     * Git generated build number and build date in format "hash / yyyy-mm-ddThh:mm:ssZ"
     */
    public static final String BUILD;
    /**
     * Build date with separators removed
     */
    public static final String BUILD_DATE;
    /** 
     * Application user agent.
     * If System http agent already include Slideshow version, it is used, 
     * otherwise new one is generated.
     */
    public static String USER_AGENT;
    /**
     * Application user agent sufix 
     */
    public static final String USER_AGENT_SUFFIX;
    /**
     * Application version.
     */
    public static final String VERSION;
    /**
     * Application version code.
     */
    public static final long VERSION_CODE;
    /**
     * Indicates if program is used in beta version
     */
    public static final boolean IS_BETA;

    static {
        String buildTime, version, build;
        Properties properties = new Properties();
        try {
            // Any failure here aborts class initialization, so every later use of BuildInfo fails
            // as well.
            properties.load(BuildInfo.class.getResourceAsStream("/git.properties"));
        } catch (IOException ex) {
            throw new RuntimeException("Can't load git.info", ex);
        }
        buildTime = properties.getProperty("git.build.time");
        version = properties.getProperty("git.build.version");
        build = properties.getProperty("git.commit.id");

        // Empty for English; any other default language appends its code, so version "1.2.3"
        // becomes "1.2.3-" plus that code.
        String versionSuffix = ""
                + (DEFAULT_LANGUAGE != Language.ENGLISH ? DEFAULT_LANGUAGE.getCode() : "");
        VERSION = version + (versionSuffix.isEmpty() ? "" : ("-" + versionSuffix));
        // The property must exist and be numeric, otherwise parseLong throws and class
        // initialization fails.
        VERSION_CODE = Long.parseLong(properties.getProperty("git.build.versionCode"));

        BUILD = build + " / " + buildTime;
        // Keeps everything before the last '+', then strips ':', '-', 'T' and '.', so
        // "yyyy-MM-ddTHH:mm:ss+zone" becomes "yyyyMMddHHmmss". The time must contain a '+', or
        // substring gets -1 and throws.
        BUILD_DATE = buildTime.substring(0, buildTime.lastIndexOf('+')).replace(":", "").replace("-", "").replace("T", "").replace(".", "");
        // Tested on the raw version, case-sensitively, not on VERSION with its language suffix.
        IS_BETA = version.contains("-BETA");
        USER_AGENT_SUFFIX = " Slideshow/" + version;
    }

    /**
     * Maybe Slideshow have its own user agent, if yes, use it,
     * otherwise generate new. Sys property needs to be set.
     */
    public static void setupUserAgent() {
        String systemAgent = System.getProperty("http.agent");
        // An agent that already carries the token is reused, so repeated calls never prefix it
        // twice.
        if (systemAgent != null && systemAgent.contains("Slideshow/")) {
            BuildInfo.USER_AGENT = systemAgent;
        } else {
            BuildInfo.USER_AGENT = "Slideshow/" + BuildInfo.VERSION + " " + systemAgent;
            // A non-empty configured agent replaces the system property, while USER_AGENT keeps
            // the generated value.
            String agentSetting = UserSettings.REQUEST_USER_AGENT.getString();
            if (agentSetting == null || agentSetting.isEmpty()) {
                System.setProperty("http.agent", BuildInfo.USER_AGENT);
            } else {
                System.setProperty("http.agent", agentSetting);
            }
        }
    }

    private BuildInfo() {
    }
}
