/*
 * Maps one user element of the configuration file: five required attributes read and written
 * straight into the fields by Simple XML. A user element missing any of them, or with a role that
 * is not a UserRoleType name, fails the whole read. The accessors let the code that moves users
 * between the database and the configuration fill and read these fields.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * One user of the web administration. The password is kept in the stored (encrypted) form.
 */
@Root(name = "UserType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class UserType {

    /**
     * Simple XML creates the object through this constructor and then sets the fields.
     */
    public UserType() {
    }

    /**
     * A primitive long, so a user that never had setId called is written with id 0.
     */
    @Attribute(name = "id", required = true)
    private long id;
    /**
     * Required like every other attribute here.
     */
    @Attribute(name = "name", required = true)
    private String name;
    /**
     * Required; the login name.
     */
    @Attribute(name = "username", required = true)
    private String username;
    @Attribute(name = "password", required = true)
    private String password;
    /**
     * Must match a UserRoleType constant name exactly.
     */
    @Attribute(name = "role", required = true)
    private UserRoleType role;

    /**
     * Sets the value of the id property.
     *
     */
    public void setId(long value) {
        // Stores the id that the id attribute is written from.
        this.id = value;
    }

    /**
     * Gets the value of the name property.
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the username property.
     *
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets the value of the username property.
     *
     */
    public void setUsername(String value) {
        this.username = value;
    }

    /**
     * Gets the value of the password property.
     *
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the value of the password property.
     *
     */
    public void setPassword(String value) {
        // Stores the string as given; nothing here encrypts it, so the caller must pass the stored
        // form.
        this.password = value;
    }

    /**
     * Gets the value of the role property.
     *
     * @return possible object is {@link UserRoleType }
     *
     */
    public UserRoleType getRole() {
        return role;
    }

    /**
     * Sets the value of the role property.
     *
     * @param value allowed object is {@link UserRoleType }
     *
     */
    public void setRole(UserRoleType value) {
        // Required on write as well; a null role leaves the object unable to fill the required
        // role attribute.
        this.role = value;
    }

}
