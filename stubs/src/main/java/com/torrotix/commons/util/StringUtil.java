// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.commons.util;

public class StringUtil {

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
