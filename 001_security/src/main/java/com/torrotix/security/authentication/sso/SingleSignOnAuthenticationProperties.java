package com.torrotix.security.authentication.sso;

import com.torrotix.security.AuthenticationRealm;

/**
 * Snapshot of an authentication realm's single sign-on settings, read once at construction: the
 * names of the HTTP request headers carrying the login name (required), the email and the full
 * name (both optional; blank means not read).
 */
public class SingleSignOnAuthenticationProperties {

    public static final String USER_HEADER_PROPERTY = "user-header";

    public static final String EMAIL_HEADER_PROPERTY = "email-header";

    public static final String FULL_NAME_HEADER_PROPERTY = "full-name-header";

    private final String userHeaderName;

    private final String emailHeaderName;

    private final String fullNameHeaderName;

    protected SingleSignOnAuthenticationProperties(AuthenticationRealm realm) {
        userHeaderName = realm.getProperty(USER_HEADER_PROPERTY);
        emailHeaderName = realm.getProperty(EMAIL_HEADER_PROPERTY);
        fullNameHeaderName = realm.getProperty(FULL_NAME_HEADER_PROPERTY);
    }

    public String getUserHeaderName() {
        return userHeaderName;
    }

    public String getEmailHeaderName() {
        return emailHeaderName;
    }

    public String getFullNameHeaderName() {
        return fullNameHeaderName;
    }
}
