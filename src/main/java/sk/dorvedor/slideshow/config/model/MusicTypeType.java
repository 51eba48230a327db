/*
 * Values for a playlist's required musicType attribute, stored in XML as the constant's name.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "MusicTypeType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public enum MusicTypeType {

    NONE,
    VIDEO,
    AUDIO

}
