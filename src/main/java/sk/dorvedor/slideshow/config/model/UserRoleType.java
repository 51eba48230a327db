/*
 * The roles a user element may carry in the configuration file; UserType.role is typed by this
 * enum, so a role attribute naming anything else fails to read.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Read and written by constant name, so the names must stay the same as those of UserRole.
 */
@Root(name = "UserRoleType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public enum UserRoleType {

    ADMIN,
    USER,
    MENU_ONLY

}
