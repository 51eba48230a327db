/*
 * Stand-in for the Sardine WebDAV client (sardine-android): the DAV:locktype element type that
 * Lockentry names, written for this program; not the original library.
 */
package com.thegrizzlylabs.sardineandroid.model;

/**
 * Type of a lock (RFC 4918).
 */
public class Locktype {
}
