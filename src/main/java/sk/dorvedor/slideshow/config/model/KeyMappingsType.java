package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "KeyMappingsType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class KeyMappingsType {

    public KeyMappingsType() {
    }

    /**
     * Inline list of keyMapping elements with no wrapper. Optional, so getKeyMapping returns null
     * when the file has none.
     */
    @ElementList(name = "keyMapping", entry = "keyMapping", inline = true, required = false)
    private List<KeyMappingType> keyMapping;

    /**
     * Gets the value of the keyMapping property.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link KeyMappingType }
     *
     */
    public List<KeyMappingType> getKeyMapping() {
        return keyMapping;
    }

    public void setKeyMapping(
            List<KeyMappingType> keyMapping) {
        this.keyMapping = keyMapping;
    }

}
