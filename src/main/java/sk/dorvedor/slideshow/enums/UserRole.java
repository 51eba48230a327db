package sk.dorvedor.slideshow.enums;

/**
 * Role of a user of the web administration and FTP. Stored by name in the role column of the user
 * table.
 */
public enum UserRole {

    /**
     * Full access.
     */
    ADMIN,
    /**
     * Plain user: may look at the device and upload files, but not edit playlists, items or
     * settings.
     */
    USER,
    /**
     * Only the on-screen menu; can't log in to the web administration or FTP.
     */
    MENU_ONLY

}
