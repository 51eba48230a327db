/*
 * Simple XML mapping of the settings section: an inline list of setting elements with no wrapper,
 * filled on read and walked on write, with accessors that share that list with the caller.
 */
package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "SettingsType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class SettingsType {

    /**
     * Used by Simple XML to create the object before it fills the list.
     */
    public SettingsType() {
    }

    /**
     * Inline list of setting elements with no wrapper. Null when the file has none.
     */
    @ElementList(name = "setting", entry = "setting", inline = true, required = false)
    private List<SettingType> setting;

    /**
     * Gets the value of the setting property.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SettingType }
     *
     */
    public List<SettingType> getSetting() {
        return setting;
    }

    /**
     * Keeps the given reference; null leaves the section with no setting elements.
     */
    public void setSetting(
            List<SettingType> setting) {
        this.setting = setting;
    }

}
