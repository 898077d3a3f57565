/*
 * Passes Runnable callbacks to the transaction manager inherited from HibernateBaseFactory,
 * queuing them as post-commit work or as finally work instead of running them now.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.persistence.EventFactory;

import org.apache.log4j.Logger;

public class HibernateEventFactory extends HibernateBaseFactory implements EventFactory {
    private static final Logger log = Logger.getLogger(HibernateEventFactory.class);

    public void fireEventOnCommit(Runnable r) {
        getTxManager().queuePostCommitWork(r);
    }
    
    public void queueFinallyWork(Runnable r) {
        getTxManager().queueFinallyWork(r);
    }
}
