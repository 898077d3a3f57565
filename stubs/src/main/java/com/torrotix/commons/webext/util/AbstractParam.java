// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.commons.webext.util;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Holds a value given to a JAX-RS resource, either as the value itself or as a request string
 * that the subclass parses.
 */
public abstract class AbstractParam<T> {
    private final T value;

    protected AbstractParam(T value) {
        this.value = value;
    }

    /**
     * Parses param. A WebApplicationException from parse passes unchanged; any other failure
     * becomes a WebApplicationException with status 500.
     */
    protected AbstractParam(String param) throws WebApplicationException {
        try {
            this.value = parse(param);
        } catch (WebApplicationException e) {
            throw e;
        } catch (Throwable t) {
            throw new WebApplicationException(t, Response.serverError()
                    .entity(t.toString()).build());
        }
    }

    protected abstract T parse(String param) throws Throwable;

    public T getValue() {
        return value;
    }

    /** Always throws a WebApplicationException with status 404 and the message as entity. */
    protected void throwNotFoundException(String message) {
        throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(message).build());
    }
}
