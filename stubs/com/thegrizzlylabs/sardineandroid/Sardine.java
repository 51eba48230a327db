/*
 * Stand-in for the Sardine WebDAV client (sardine-android): only the calls this program makes,
 * written for it; not the original library.
 */
package com.thegrizzlylabs.sardineandroid;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * WebDAV client.
 */
public interface Sardine {

    /**
     * Lists a collection (PROPFIND with Depth: 1). The result holds the collection itself and its
     * direct members.
     *
     * @param url address of the collection
     * @return the resources
     * @throws IOException on a network error or an unsuccessful response
     */
    List<DavResource> list(String url) throws IOException;

    /**
     * Downloads a resource (GET). The caller closes the stream.
     *
     * @param url address of the resource
     * @return the content
     * @throws IOException on a network error or an unsuccessful response
     */
    InputStream get(String url) throws IOException;
}
