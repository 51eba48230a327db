/*
 * Stand-in for the Sardine WebDAV client (sardine-android): a Simple XML model of the DAV:lockscope
 * element, written for this program; not the original library.
 */
package com.thegrizzlylabs.sardineandroid.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Scope of a lock (RFC 4918): either exclusive or shared, given by which child is present.
 */
@Root
@Namespace(prefix = "D", reference = "DAV:")
public class Lockscope {

    @Element(required = false)
    private Exclusive exclusive;

    @Element(required = false)
    private Shared shared;

    public Exclusive getExclusive() {
        return exclusive;
    }

    public void setExclusive(Exclusive value) {
        this.exclusive = value;
    }

    public Shared getShared() {
        return shared;
    }

    public void setShared(Shared value) {
        this.shared = value;
    }

    /**
     * Empty DAV:exclusive element.
     */
    @Root
    @Namespace(prefix = "D", reference = "DAV:")
    public static class Exclusive {
    }

    /**
     * Empty DAV:shared element.
     */
    @Root
    @Namespace(prefix = "D", reference = "DAV:")
    public static class Shared {
    }
}
