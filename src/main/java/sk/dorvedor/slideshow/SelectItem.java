package sk.dorvedor.slideshow;

/**
 * An entry that can be offered in a selection list.
 */
public interface SelectItem {

    /**
     * Gets the text shown for this entry in the selection list.
     *
     * @return description shown to the user
     */
    String getDesc();
}
