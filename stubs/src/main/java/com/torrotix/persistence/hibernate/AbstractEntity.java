// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.persistence.hibernate;

import java.io.Serializable;

/**
 * Base of the persistent entities. It holds no mapped state.
 */
public abstract class AbstractEntity<ID> implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract ID getId();
}
