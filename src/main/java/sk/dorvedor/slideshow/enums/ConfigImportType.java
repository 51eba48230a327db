package sk.dorvedor.slideshow.enums;

/**
 * How a configuration import treats the data already in the player, chosen by the :CONFIG line of
 * a control file.
 */
public enum ConfigImportType {

    /**
     * Keeps existing data the import does not replace.
     */
    KEEP,
    /**
     * Deletes existing data before the import.
     */
    DELETE,
    /**
     * Import of a configuration managed from the cloud.
     */
    CLOUD

}
