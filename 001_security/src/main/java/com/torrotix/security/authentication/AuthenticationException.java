package com.torrotix.security.authentication;

import javax.security.auth.login.LoginException;

/**
 * Authentication of the current user failed or the user could not be bound.
 */
public class AuthenticationException extends LoginException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message.
     */
    public AuthenticationException(String message) {
        super(message);
    }
}
