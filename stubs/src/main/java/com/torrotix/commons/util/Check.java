// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.commons.util;

public class Check {

    /**
     * @throws IllegalArgumentException naming the argument when value is null
     */
    public static void nonNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }
}
