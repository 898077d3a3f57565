// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.persistence.hibernate;

import org.hibernate.Session;

/** Hands out the current Hibernate Session. */
public interface SessionLookup {
    Session getSession();
}
