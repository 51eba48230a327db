/*
 * Stand-in for the Sardine WebDAV client (sardine-android): only the calls this program makes,
 * written for it; not the original library.
 */
package com.thegrizzlylabs.sardineandroid;

import java.net.URI;
import java.util.Date;

/**
 * One resource (file or collection) from a PROPFIND response.
 */
public class DavResource {

    private final URI href;
    private final boolean directory;
    private final Long contentLength;
    private final Date modified;

    /**
     * @param href the resource's href from the response (path or absolute URL, percent-encoded)
     * @param directory whether the resource is a collection
     * @param contentLength getcontentlength, -1 when not given
     * @param modified getlastmodified, null when not given
     */
    public DavResource(URI href, boolean directory, Long contentLength, Date modified) {
        this.href = href;
        this.directory = directory;
        this.contentLength = contentLength;
        this.modified = modified;
    }

    /**
     * Path on the server as sent by it, percent-encoded, so that the server address followed by
     * the path is again a valid URL, for example "/dav/my%20folder/a.jpg".
     */
    public String getPath() {
        return href.getRawPath();
    }

    /**
     * Decoded last part of the path, for example "a.jpg"; a collection's trailing "/" is left out.
     */
    public String getName() {
        String path = href.getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * @return size in bytes, -1 when the server did not give it
     */
    public Long getContentLength() {
        return contentLength;
    }

    /**
     * @return last modification time, null when the server did not give it
     */
    public Date getModified() {
        return modified;
    }

    @Override
    public String toString() {
        return href.toString();
    }
}
