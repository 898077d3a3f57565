package com.torrotix.security;

import com.torrotix.air.i18n.TranslatableException;

/**
 * Basic exception for UrbanSecurity.
 * 
 */
public class SecurityException extends TranslatableException {
    /**
     * Keep this value fixed. Changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 8533327167249241490L;

    /**
     * Constructor.
     *
     * @param message the Exception message
     */
    public SecurityException(String message) {
        // An empty argument array is passed, so the message is used with no translation arguments.
        super(message, new Object[0]);
    }

    /**
     * Constructor.
     * 
     * @param message the Exception message
     * @param cause the underlying cause.
     */
    public SecurityException(String message, Throwable cause) {
        super(message, cause, new Object[0]);
    }

    /**
     * Constructor.
     * 
     * @param message the Exception message
     * @param objects the translation arguments.
     */
    public SecurityException(String message, Object... objects) {
        // A call with just a message and a Throwable binds to the two-argument cause constructor,
        // not to this varargs one.
        super(message, objects);
    }

    /**
     * Constructor.
     * 
     * @param message the Exception message
     * @param cause the underlying cause.
     * @param objects the translation arguments.
     */
    public SecurityException(String message, Throwable cause, Object... objects) {
        super(message, cause, objects);
    }

}
