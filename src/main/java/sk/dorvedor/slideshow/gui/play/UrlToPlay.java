/*
 * Wraps a web address and its browser options (injected script, allowed domains, zoom, progress
 * bar and key handling). When played, it hands them to ShowHelper.showUrl together with the
 * resolved description text settings and the play id. Playing it in the music player always fails
 * with CantShowException. play reads the fields as they are at the moment it runs, so the setters
 * must come first.
 */
package sk.dorvedor.slideshow.gui.play;

import java.util.List;
import java.util.ListIterator;

import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.music.MusicPlayer;

/**
 * Container for URL that can be displayed in <code>ShowHelper</code>.
 */
public class UrlToPlay extends ToPlay {

    private String javascriptCode;
    private List<String> allowedDomains;
    private Integer zoom;
    /**
     * These defaults apply when the setters are never called: a progress bar is shown and keys
     * stay enabled.
     */
    private boolean showProgressBar = true;
    private boolean disableKeys = false;

    @Override
    public void play(ShowHelper showHelper) {
        // disableKeys is inverted here, so its default false passes true to showUrl.
        showHelper.showUrl(getContent(), javascriptCode, allowedDomains, zoom,
                showProgressBar, resolveDescTextConfig(), !disableKeys, getPlayId());
    }

    @Override
    public void play(MusicPlayer musicPlayer) throws CantShowException {
        throw new CantShowException("URL can't be played in music player");
    }

    public UrlToPlay setJavascriptCode(String javascriptCode) {
        this.javascriptCode = javascriptCode;
        return this;
    }

    public void setAllowedDomains(List<String> allowedDomains) {
        this.allowedDomains = allowedDomains;

        // Strip protocol and slashes from domains
        ListIterator<String> i = allowedDomains.listIterator();
        while (i.hasNext()) {
            i.set(i.next()
                    .replace("https://", "")
                    .replace("http://", "")
                    .replace("/", "")
                    .trim());
        }
    }

    public void setZoom(Integer zoom) {
        this.zoom = zoom;
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }

    public void setDisableKeys(boolean disableKeys) {
        this.disableKeys = disableKeys;
    }

    @Override
    public String toString() {
        return "Url{"
                + "content='"
                + getContent()
                + '\''
                + ", position='"
                + getPosition()
                + '\''
                + '}';
    }
}
