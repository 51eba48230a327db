package sk.dorvedor.slideshow.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.enums.DescriptionTextPosition;

class UserSettingsTest {

    @TempDir
    Path dataFolder;

    @Test
    void savedSettingIsReadBackAfterReloadAndBadOrClearedValuesFallBackToDefault() throws Exception {
        FileConstants.MAIN_PATH = dataFolder + "/";
        FileConstants.INTERNAL_PATH = dataFolder.resolve("internal") + "/";
        FileConstants.setFileConstants();
        assertEquals(8080, UserSettings.HTTP_PORT.getInteger());

        UserSettings.HTTP_PORT.setValue(9090);
        UserSettings.DESC_TEXT_POSITION.setValue(DescriptionTextPosition.TOP);
        UserSettings.valueOf("MQTT_REPORT_DATA").setValue("false");
        UserSettings.save();
        UserSettings.FTP_PORT.setValue(2121); // not saved

        UserSettings.load(); // as on the next start
        assertEquals(9090, UserSettings.HTTP_PORT.getInteger());
        assertEquals(DescriptionTextPosition.TOP, UserSettings.DESC_TEXT_POSITION.getEnum(DescriptionTextPosition.class));
        assertFalse(UserSettings.MQTT_REPORT_DATA.getBoolean());
        assertEquals(8021, UserSettings.FTP_PORT.getInteger());

        UserSettings.HTTP_PORT.setValue("not a port");
        assertEquals(8080, UserSettings.HTTP_PORT.getInteger());
        UserSettings.DESC_TEXT_POSITION.setValue(null);
        UserSettings.save();
        UserSettings.load();
        assertEquals(DescriptionTextPosition.BOTTOM, UserSettings.DESC_TEXT_POSITION.getEnum(DescriptionTextPosition.class));
    }
}
