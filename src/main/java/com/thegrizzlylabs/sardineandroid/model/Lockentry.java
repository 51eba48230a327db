/*
 * Maps a WebDAV lock entry to XML through Simple XML, as elements in the "DAV:" namespace with
 * prefix D. Both elements are optional, so either getter returns null when that element was
 * absent.
 */
package com.thegrizzlylabs.sardineandroid.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Represents a lock.
 */
@Root
@Namespace(prefix="D", reference="DAV:")
public class Lockentry {
    @Element(required = false)
    private Lockscope lockscope;

    @Element(required = false)
    private Locktype locktype;

    public Lockscope getLockscope() {
        return lockscope;
    }

    public void setLockscope(Lockscope value) {
        this.lockscope = value;
    }

    public Locktype getLocktype() {
        return locktype;
    }

    public void setLocktype(Locktype value) {
        this.locktype = value;
    }
}
