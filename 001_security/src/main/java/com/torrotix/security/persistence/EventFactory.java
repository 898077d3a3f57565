package com.torrotix.security.persistence;

/**
 * Schedules event work around the current transaction.
 */
public interface EventFactory {

    /**
     * @param r work to run only after the current transaction commits
     */
    void fireEventOnCommit(Runnable r);

    /**
     * @param r work to run when the current transaction ends, committed or not
     */
    void queueFinallyWork(Runnable r);
}
