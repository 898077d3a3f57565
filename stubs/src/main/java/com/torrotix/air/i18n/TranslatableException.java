// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.air.i18n;

/**
 * An unchecked exception whose message is a translation key in format style (%s placeholders).
 * The message is formatted with the arguments only when there are any.
 */
public class TranslatableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TranslatableException(String message, Object... args) {
        super(TranslateUtil.i18n(message, args));
    }

    public TranslatableException(String message, Throwable cause, Object... args) {
        super(TranslateUtil.i18n(message, args), cause);
    }
}
