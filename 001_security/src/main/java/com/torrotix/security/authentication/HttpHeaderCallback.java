package com.torrotix.security.authentication;

import javax.security.auth.callback.Callback;

/**
 * Asks the CallbackHandler for the value of an HTTP request header. The value stays null when the
 * header is absent.
 */
public class HttpHeaderCallback implements Callback {

    private final String headerName;
    private String headerValue;

    /**
     * @param headerName the name of the header wanted.
     */
    public HttpHeaderCallback(String headerName) {
        this.headerName = headerName;
    }

    /**
     * @return the name of the header wanted.
     */
    public String getHeaderName() {
        return headerName;
    }

    /**
     * @return the header value, or null if not set.
     */
    public String getHeaderValue() {
        return headerValue;
    }

    /**
     * @param headerValue the header value, set by the CallbackHandler.
     */
    public void setHeaderValue(String headerValue) {
        this.headerValue = headerValue;
    }
}
