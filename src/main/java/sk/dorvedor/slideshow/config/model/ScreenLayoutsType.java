/*
 * Simple XML mapping of the screen-layout section of the configuration file. It holds one inline
 * list of screenLayout entries with no wrapper element, which the framework fills when reading and
 * walks when writing; the accessors expose that same list to the code that builds or reads the
 * configuration.
 */
package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "ScreenLayoutsType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class ScreenLayoutsType {

    /**
     * Simple XML creates the object through this no-argument constructor before it sets the field.
     */
    public ScreenLayoutsType() {
    }

    /**
     * Inline list of screenLayout elements with no wrapper. Null when the file has none.
     */
    @ElementList(name = "screenLayout", entry = "screenLayout", inline = true, required = false)
    private List<ScreenLayoutType> screenLayout;

    /**
     * Gets the value of the screenLayout property.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ScreenLayoutType }
     *
     */
    public List<ScreenLayoutType> getScreenLayout() {
        // Hands back the field itself, so changes made through the returned list show up on the
        // next write.
        return screenLayout;
    }

    /**
     * Stores the reference as given; a null list means no screenLayout elements at all.
     */
    public void setScreenLayout(
            List<ScreenLayoutType> screenLayout) {
        this.screenLayout = screenLayout;
    }

}
