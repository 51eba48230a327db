package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "PlaylistsType")
@Namespace(reference = "http://slideshow.digital/configuration/v4_11")
public class PlaylistsType {

    public PlaylistsType() {
    }

    /**
     * Inline list of playlist elements with no wrapper. Null when the file has none.
     */
    @ElementList(name = "playlist", entry = "playlist", inline = true, required = false)
    private List<PlaylistType> playlist;

    /**
     * Gets the value of the playlist property.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PlaylistType }
     *
     */
    public List<PlaylistType> getPlaylist() {
        return playlist;
    }

    public void setPlaylist(
            List<PlaylistType> playlist) {
        this.playlist = playlist;
    }

}
