// Stand-in for Realm (io.realm), whose published artifact cannot load off a device: see README.
package io.realm;

/**
 * Only ASCENDING exists here; Realm also has DESCENDING.
 */
public enum Sort {
    ASCENDING
}
