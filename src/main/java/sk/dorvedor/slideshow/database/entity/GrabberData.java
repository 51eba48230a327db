package sk.dorvedor.slideshow.database.entity;

import sk.dorvedor.slideshow.utils.UrlUtils;

/**
 * Data of a file grabbed from a URL.
 */
public class GrabberData {

    /**
     * ID.
     */
    private Long id;

    /**
     * URL.
     */
    private String url;

    /**
     * Filename to save.
     */
    private String fileName;

    /**
     * Clear the download folder before each download.
     */
    private boolean clearFolder;

    /**
     * Empty constructor.
     */
    public GrabberData() {
    }

    /**
     * Construct with all data.
     *
     * @param id           id
     * @param url          URL
     * @param fileName     downloaded file name
     * @param clearFolder  clear the folder before download
     */
    public GrabberData(final Long id, final String url, final String fileName,
            final boolean clearFolder) {
        this.id = id;
        this.url = url;
        this.fileName = fileName;
        this.clearFolder = clearFolder;
    }

    /**
     * Construct without DB ID.
     *
     * @param url          URL
     * @param fileName     filename
     * @param clearFolder  clear the folder before download
     */
    public GrabberData(final String url, final String fileName,
            final boolean clearFolder) {
        // The id stays null here and is set later with setId.
        this.url = url;
        this.fileName = fileName;
        this.clearFolder = clearFolder;
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public boolean isClearFolder() {
        return clearFolder;
    }

    public void setClearFolder(final boolean clearFolder) {
        this.clearFolder = clearFolder;
    }

    /**
     * Uses the {@link #url} without the dropbox:// prefix
     *
     * @return shared Dropbox URL without the special prefix
     */
    public String getClearedDropboxUrl() {
        if (url != null && url.startsWith("dropbox://")) {
            return url.substring("dropbox://".length());
        }
        return url;
    }

    /**
     * Gets the URL formatted by the UrlUtils.formatGrabberUrl().
     *
     * @return formatted URL
     *
     * @see UrlUtils
     */
    public String getFormattedUrl() {
        return UrlUtils.formatGrabberUrl(url);
    }

    @Override
    public String toString() {
        // The clearFolder flag is not included in this text.
        return "GrabberData{"
                + "id=" + id
                + ", url='" + url + '\''
                + ", fileName='" + fileName + '\''
                + '}';
    }

}
