/*
 * Simple XML mapping of the users section: an inline list of user elements with no wrapper, filled
 * on read and walked on write, shared with the caller through the accessors.
 */
package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "UsersType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class UsersType {

    /**
     * Lets Simple XML create the object before it fills the list.
     */
    public UsersType() {
    }

    /**
     * Inline list of user elements with no wrapper. Null when the file has none.
     */
    @ElementList(name = "user", entry = "user", inline = true, required = false)
    private List<UserType> user;

    /**
     * Gets the value of the user property.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link UserType }
     *
     */
    public List<UserType> getUser() {
        return user;
    }

    /**
     * Keeps the reference as given; null means the section has no user elements.
     */
    public void setUser(
            List<UserType> user) {
        this.user = user;
    }

}
