// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.commons.webext.util;

/**
 * Which parts of an object AbstractResource.toJSON writes: BASIC, LINKED and EXTENDED select
 * getBasicJSON, getLinkedJSON and getExtendedJSON; ALL selects all three.
 */
public enum JSONOutputType {
    BASIC, LINKED, EXTENDED, ALL
}
