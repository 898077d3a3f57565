package com.torrotix.security.persistence.hibernate;

import com.torrotix.persistence.hibernate.TxManager;

import org.hibernate.Session;

/**
 * Base of the Hibernate factories. The session and transaction manager are looked up from
 * HibernateSecurityConfig on every call, never cached, so a factory built before they are set
 * still sees them.
 */
public abstract class HibernateBaseFactory {

    /**
     * @return the current Hibernate session.
     */
    protected Session getSession() {
        return HibernateSecurityConfig.getInstance().getSessionLookup().getSession();
    }

    /**
     * @return the transaction manager, or null when none is set.
     */
    protected TxManager getTxManager() {
        return HibernateSecurityConfig.getInstance().getTxManager();
    }
}
