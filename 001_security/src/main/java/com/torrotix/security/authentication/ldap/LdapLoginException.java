package com.torrotix.security.authentication.ldap;

import javax.security.auth.login.LoginException;

/**
 * An LDAP login or bind failed.
 */
public class LdapLoginException extends LoginException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message.
     */
    public LdapLoginException(String message) {
        super(message);
    }

    /**
     * @param message the message.
     * @param cause the cause.
     */
    public LdapLoginException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
