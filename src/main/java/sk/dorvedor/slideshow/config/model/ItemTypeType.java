/*
 * Enumerates item kinds as constants that Simple XML writes and reads by exact name, so a changed
 * spelling no longer matches stored configurations.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "ItemTypeType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public enum ItemTypeType {

    IMAGE,
    STREAM,
    RANDOM,
    ALPHABETICALLY,
    DATE_TIME,
    WEATHER,
    RSS,
    TEXT,
    NOTHING,
    NAME_DAY,
    VIDEO_INPUT,
    YOUTUBE,
    WIDGET

}
