/*
 * Serves the settings page and the certificate upload. A POST does one of three things, tested in
 * order: store an uploaded certificate file, generate a certificate, or otherwise save the
 * settings fields. Every request then rebuilds the field list for the template. Both saveSettings
 * (to validate) and getFields (to render) take the field type from getType, so a setting is
 * checked and shown the same way. All posted values are checked before any is stored, so a request
 * with one bad field changes nothing, and the form then shows the posted values again instead of
 * the stored ones.
 */
package sk.dorvedor.slideshow.http.page;

import com.illposed.osc.transport.NetworkProtocol;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.SelectItem;
import sk.dorvedor.slideshow.enums.DescriptionTextPosition;
import sk.dorvedor.slideshow.enums.ScaleType;
import sk.dorvedor.slideshow.enums.WebViewType;
import sk.dorvedor.slideshow.localization.Language;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.CertificateUtils;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.CryptUtils;
import sk.dorvedor.slideshow.weather.WeatherReaderClass;

/**
 * Device settings (/settings): shows and saves every {@link UserSettings} key, each as a form field
 * named by the lowercase key (e.g. "device_name"). Also takes the HTTPS certificate (/certificate):
 * a PKCS12 file in the field "certificate" with its password in "certificate_password", or
 * "generate_certificate=true" for a new self-signed one.
 */
public class SettingsFormPage extends AbstractTemplatePage {

    /**
     * Settings holding an enum constant, offered as a select.
     */
    private static final Map<UserSettings, Class<? extends Enum<?>>> ENUM_SETTINGS = new EnumMap<>(UserSettings.class);

    /**
     * Settings holding a whole number; empty means none (e.g. grabber disabled), except for ports.
     */
    private static final Set<UserSettings> INTEGER_SETTINGS = EnumSet.of(UserSettings.HTTP_PORT, UserSettings.HTTPS_PORT,
            UserSettings.FTP_PORT, UserSettings.OSC_PORT, UserSettings.DESC_TEXT_SIZE, UserSettings.VIDEO_TIMEOUT,
            UserSettings.VIDEO_STREAM_BUFFERING, UserSettings.MANUAL_PLAYLIST_TIMEOUT, UserSettings.WEB_VIEW_ZOOM,
            UserSettings.GRABBER_REFRESH_RATE, UserSettings.FILE_DATA_CHECKER_RATE, UserSettings.WATCHDOG_PING_DELAY,
            UserSettings.WATCHDOG_PING_TIMES);

    /**
     * Settings holding a decimal number; empty means none.
     */
    private static final Set<UserSettings> NUMBER_SETTINGS = EnumSet.of(UserSettings.SCREENSAVER_AFTER_MINUTES);

    static {
        // Each enum class listed here also supplies the select's options and the names that check
        // accepts. A setting put here is a select whatever its stored value.
        ENUM_SETTINGS.put(UserSettings.LANGUAGE, Language.class);
        ENUM_SETTINGS.put(UserSettings.IMAGE_SCALE_TYPE, ScaleType.class);
        ENUM_SETTINGS.put(UserSettings.WEBVIEW_TYPE, WebViewType.class);
        ENUM_SETTINGS.put(UserSettings.DESC_TEXT_POSITION, DescriptionTextPosition.class);
        ENUM_SETTINGS.put(UserSettings.OSC_PROTOCOL, NetworkProtocol.class);
        ENUM_SETTINGS.put(UserSettings.WEATHER_CLASS, WeatherReaderClass.class);
    }

    public SettingsFormPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        super(method, params, files);
    }

    @Override
    protected void process() {
        // Stays null unless the settings branch ran, so after a certificate error the form shows
        // the stored values.
        Map<UserSettings, String> posted = null;
        if (isPost()) {
            String certificateName = params.get("certificate");
            // NanoHTTPD puts the upload's temporary file path in files and its original file name
            // in params, so both must be present and the name non-empty. A form sent with no file
            // chosen falls through to the other branches.
            if (files != null && files.containsKey("certificate") && certificateName != null && !certificateName.isEmpty()) {
                uploadCertificate();
            } else if ("true".equals(params.get("generate_certificate"))) {
                CertificateUtils.generateCertificate();
                resultMessage = Localization.getString("certificate_generated");
            } else {
                posted = saveSettings();
            }
        }
        // Posted values are shown only when some error was recorded; after a successful save the
        // newly stored values are read back.
        model.put("settings", getFields(hasAnyErrors() ? posted : null));
        // Checked on every request, so the page reflects a certificate stored or generated just
        // above.
        model.put("certificateValid", CertificateUtils.checkCertificate());
    }

    @Override
    protected String getTemplateName() {
        return "pages/settings";
    }

    /**
     * Checks and saves the posted settings. A key missing from the request keeps its value; when the
     * request carries "settings_form" (the whole form was sent), a missing boolean is an unchecked
     * checkbox and becomes false. Booleans take "true" or "on". An empty password keeps the current
     * one.
     *
     * @return posted values, to show them again after an error
     */
    private Map<UserSettings, String> saveSettings() {
        Map<UserSettings, String> values = new EnumMap<>(UserSettings.class);
        // A partial request, such as one toggle, carries only its own keys, so without this marker
        // a missing checkbox must not be read as false.
        boolean wholeForm = params.containsKey("settings_form");
        for (UserSettings setting : UserSettings.values()) {
            String key = getKey(setting);
            String type = getType(setting);
            String value = params.get(key);
            // Browsers send "on" for a checked checkbox without a value and nothing for an
            // unchecked one. For example, a whole form lacking a boolean key stores "false", and
            // "TRUE" stores "true". Booleans never reach check, so they can't raise an error.
            if ("boolean".equals(type) && (value != null || wholeForm)) {
                values.put(setting, Boolean.toString("true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)));
                continue;
            }
            // A skipped value keeps its stored setting and is left out of the returned map, so an
            // empty password is neither checked nor stored.
            if (value == null || ("password".equals(type) && value.isEmpty())) {
                continue;
            }
            // Passwords keep surrounding spaces, since they may be part of the password.
            value = "password".equals(type) ? value : value.trim();
            // Recorded even when invalid, so the form can show it again next to its error.
            values.put(setting, value);
            String error = check(setting, type, value);
            if (error != null) {
                addError(key, error);
            }
        }
        // If any field failed, nothing is applied and the stored settings stay as they were.
        if (hasAnyErrors()) {
            addError(ROOT_ERROR, Localization.getString("error_processing"));
            return values;
        }

        // All values are set first, then written by one save call.
        for (Map.Entry<UserSettings, String> entry : values.entrySet()) {
            entry.getKey().setValue(entry.getValue());
        }
        try {
            UserSettings.save();
            // The language is switched before the success message is read, so the message already
            // comes in the newly chosen language.
            Localization.setLanguage(UserSettings.LANGUAGE.getEnum(Language.class));
            resultMessage = Localization.getString("settings_saved");
        } catch (IOException ex) {
            LOG.error("Can't save settings", ex);
            // The exception text is HTML-escaped because it appears on the page.
            addError(ROOT_ERROR, Localization.getString("settings_save_error") + ": " + escape(ex.getMessage()));
        }
        return values;
    }

    /**
     * @return error message, null if the value is right
     */
    private static String check(UserSettings setting, String type, String value) {
        switch (type) {
            case "integer":
                // Ports are recognised by the name suffix, so any *_PORT setting in
                // INTEGER_SETTINGS gets the range check.
                boolean port = setting.name().endsWith("_PORT");
                // An empty value clears a non-port number. For a port, an empty value goes on to
                // parseInt, which throws and gives the port error.
                if (value.isEmpty() && !port) {
                    return null;
                }
                try {
                    int number = Integer.parseInt(value);
                    // For example, "0" or "70000" is rejected and "8080" passes; a non-port
                    // integer has no range limit.
                    if (port && (number < 1 || number > 65535)) {
                        return Localization.getString("setting_port_invalid");
                    }
                } catch (NumberFormatException ex) {
                    // Also catches values beyond the int range, such as "99999999999".
                    return Localization.getString(port ? "setting_port_invalid" : "setting_integer_required");
                }
                return null;
            case "number":
                if (value.isEmpty()) {
                    return null;
                }
                try {
                    // Only parsing is tested; the trimmed text, not the parsed float, is what gets
                    // stored.
                    Float.parseFloat(value);
                } catch (NumberFormatException ex) {
                    return Localization.getString("setting_number_required");
                }
                return null;
            case "select":
                // The match is exact and case-sensitive on the constant name, which is what the
                // select options submit.
                for (Enum<?> constant : ENUM_SETTINGS.get(setting).getEnumConstants()) {
                    if (constant.name().equals(value)) {
                        return null;
                    }
                }
                return Localization.getString("setting_invalid_value");
            default:
                // Text is free-form, except that the device name must not be empty after trimming;
                // for example, "  " fails.
                if (setting == UserSettings.DEVICE_NAME && value.isEmpty()) {
                    return Localization.getString("device_name_empty");
                }
                return null;
        }
    }

    /**
     * Stores an uploaded PKCS12 certificate if it opens with the given password. The HTTPS server
     * uses it after the next start.
     */
    private void uploadCertificate() {
        // A missing password is tried as the empty password.
        String password = params.get("certificate_password");
        if (password == null) {
            password = "";
        }
        // Removed at once so the plain password does not stay among the request parameters the
        // page keeps.
        params.remove("certificate_password");
        String path = files.get("certificate");
        // The upload is checked where it lies before anything is copied, so an invalid file leaves
        // the current certificate in place.
        String message = CertificateUtils.checkCertificate(path, password);
        if (message != null) {
            addError("certificate", Localization.getString("certificate_invalid") + ": " + escape(message));
            return;
        }
        try {
            // The certificate file is replaced first; the password is stored only after passing
            // through CryptUtils.encryptPassword.
            FileUtils.copyFile(new File(path), new File(FileConstants.CERTIFICATE_FILE));
            SystemSettings.setHttpsCertPassword(CryptUtils.encryptPassword(password));
            resultMessage = Localization.getString("certificate_uploaded");
        } catch (IOException ex) {
            LOG.error("Can't store HTTPS certificate", ex);
            addError("certificate", Localization.getString("certificate_invalid") + ": " + escape(ex.getMessage()));
        }
    }

    /**
     * Fields of all settings.
     *
     * @param posted values to show instead of the stored ones (null for stored)
     */
    private static List<SettingField> getFields(Map<UserSettings, String> posted) {
        List<SettingField> fields = new ArrayList<>();
        for (UserSettings setting : UserSettings.values()) {
            String type = getType(setting);
            String value;
            // Passwords always render empty, so a stored password never reaches the page.
            if ("password".equals(type)) {
                value = "";
            } else if (posted != null && posted.containsKey(setting)) {
                value = posted.get(setting);
            } else {
                value = setting.getValue();
            }
            List<Couple<String, String>> options = new ArrayList<>();
            if ("select".equals(type)) {
                for (Enum<?> constant : ENUM_SETTINGS.get(setting).getEnumConstants()) {
                    // Constants implementing SelectItem supply a label; others show their name.
                    // The submitted value is always the name.
                    String desc = constant instanceof SelectItem ? ((SelectItem) constant).getDesc() : constant.name();
                    options.add(new Couple<>(constant.name(), desc));
                }
            }
            String key = getKey(setting);
            // The lowercase key serves as both the label's localization key and the field name
            // that saveSettings reads back.
            fields.add(new SettingField(key, Localization.getString(key), value != null ? value : "", type, options));
        }
        return fields;
    }

    /**
     * Form field type: "boolean", "integer", "number", "select", "password" or "text". Settings not
     * known to hold an enum or a number are booleans when their value is "true" or "false".
     */
    private static String getType(UserSettings setting) {
        if (ENUM_SETTINGS.containsKey(setting)) {
            return "select";
        }
        if (INTEGER_SETTINGS.contains(setting)) {
            return "integer";
        }
        if (NUMBER_SETTINGS.contains(setting)) {
            return "number";
        }
        if (setting == UserSettings.MQTT_PASSWORD) {
            return "password";
        }
        // The type follows the stored value at call time: null gives text, and "true" or "false"
        // in any case gives a checkbox.
        String value = setting.getValue();
        if (value == null) {
            return "text";
        }
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return "boolean";
        }
        return "text";
    }

    private static String getKey(UserSettings setting) {
        // Locale.US keeps lowercasing independent of the default locale, for example of the
        // Turkish dotless i.
        return setting.name().toLowerCase(Locale.US);
    }

    private static String escape(String text) {
        return AbstractFormPage.escapeHTML(text);
    }

    /**
     * One setting of the form.
     */
    public static class SettingField {
        /** Field name: the lowercase key */
        public final String key;
        /** Localized label */
        public final String label;
        /** Current value ("" for none and for passwords) */
        public final String value;
        /** Field type, see {@link SettingsFormPage#getType} */
        public final String type;
        /** Options of a select: constant name and description */
        public final List<Couple<String, String>> options;

        public SettingField(String key, String label, String value, String type, List<Couple<String, String>> options) {
            this.key = key;
            this.label = label;
            this.value = value;
            this.type = type;
            this.options = options;
        }

        /**
         * These getters are how the template reads each field.
         */
        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public String getType() {
            return type;
        }

        public List<Couple<String, String>> getOptions() {
            return options;
        }
    }
}
