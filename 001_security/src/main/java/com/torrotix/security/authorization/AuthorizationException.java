package com.torrotix.security.authorization;

import javax.security.auth.login.LoginException;

/**
 * The groups of a user could not be determined. A LoginException, so it fails the login that
 * asked for them.
 */
public class AuthorizationException extends LoginException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message.
     */
    public AuthorizationException(String message) {
        super(message);
    }

    /**
     * @param message the message.
     * @param cause the cause.
     */
    public AuthorizationException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }

    /**
     * @param cause the cause, whose message becomes this message.
     */
    public AuthorizationException(Throwable cause) {
        super(cause == null ? null : cause.getMessage());
        initCause(cause);
    }
}
