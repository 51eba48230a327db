/*
 * Stand-in for the Sardine WebDAV client (sardine-android): a Simple XML model of the DAV:locktype
 * element, written for this program; not the original library.
 */
package com.thegrizzlylabs.sardineandroid.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Type of a lock (RFC 4918); WebDAV defines only the write lock.
 */
@Root
@Namespace(prefix = "D", reference = "DAV:")
public class Locktype {

    @Element(required = false)
    private Write write;

    public Write getWrite() {
        return write;
    }

    public void setWrite(Write value) {
        this.write = value;
    }

    /**
     * Empty DAV:write element.
     */
    @Root
    @Namespace(prefix = "D", reference = "DAV:")
    public static class Write {
    }
}
