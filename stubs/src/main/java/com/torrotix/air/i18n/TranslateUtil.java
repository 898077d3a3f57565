// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.air.i18n;

/**
 * Translates keys. No bundle ships with the project, so a key translates to itself; it is run
 * through String.format when arguments are given.
 */
public class TranslateUtil {
    private static final TranslateUtil INSTANCE = new TranslateUtil();

    public static TranslateUtil getInstance() {
        return INSTANCE;
    }

    public static String i18n(String key, Object... args) {
        return INSTANCE.getValue(key, args);
    }

    public String getValue(String key, Object... args) {
        if (key == null || args == null || args.length == 0) {
            return key;
        }
        return String.format(key, args);
    }
}
