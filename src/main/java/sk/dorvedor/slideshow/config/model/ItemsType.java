/*
 * A Simple XML wrapper that collects the item elements of a file into one list. The getter
 * returns, and the setter stores, that same list object, so callers share it with this instance.
 */
package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "ItemsType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class ItemsType {

    /**
     * A no-argument constructor for Simple XML, which fills the list afterwards.
     */
    public ItemsType() {
    }

    /**
     * Inline list of item elements with no wrapper. Null when the file has none.
     */
    @ElementList(name = "item", entry = "item", inline = true, required = false)
    private List<ItemType> item;

    /**
     * Gets the value of the item property.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ItemType }
     *
     */
    public List<ItemType> getItem() {
        return item;
    }

    /**
     * Stores the caller's list without copying it, and accepts null.
     */
    public void setItem(
            List<ItemType> item) {
        this.item = item;
    }

}
