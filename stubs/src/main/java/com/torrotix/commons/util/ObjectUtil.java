// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.commons.util;

public class ObjectUtil {

    /** Null-safe equals: two nulls are equal. */
    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
