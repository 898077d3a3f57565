// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.persistence.hibernate;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.DetachedCriteria;

/**
 * One Session and transaction per thread, with two work queues belonging to that transaction:
 * post-commit work runs only after a successful commit, finally work runs at every end of the
 * transaction (commit or rollback), on the same thread. Both queues are emptied at the end.
 * When work fails, the other work still runs and the first failure is rethrown once the session
 * is closed.
 */
public class TxManager implements SessionLookup {

    private static class Tx {
        Session session;
        Transaction transaction;
        final List<Runnable> postCommitWork = new ArrayList<Runnable>();
        final List<Runnable> finallyWork = new ArrayList<Runnable>();
    }

    private final SessionFactory sessionFactory;
    private final ThreadLocal<Tx> current = new ThreadLocal<Tx>();

    public TxManager(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /** Opens a Session and begins a transaction bound to the current thread. */
    public void begin() {
        if (current.get() != null) {
            throw new IllegalStateException("A transaction is already open on this thread");
        }
        Tx tx = new Tx();
        tx.session = sessionFactory.openSession();
        try {
            tx.transaction = tx.session.beginTransaction();
        } catch (RuntimeException e) {
            tx.session.close();
            throw e;
        }
        current.set(tx);
    }

    /** @throws IllegalStateException when no transaction was begun on this thread */
    @Override
    public Session getSession() {
        return tx().session;
    }

    /**
     * Commits, then runs the post-commit work, then the finally work, and closes the session.
     * When the commit itself fails, the transaction is rolled back, the finally work runs, the
     * session is closed and the failure is rethrown.
     */
    public void commit() {
        Tx tx = tx();
        RuntimeException failure = null;
        try {
            tx.transaction.commit();
        } catch (RuntimeException e) {
            failure = e;
            try {
                tx.transaction.rollback();
            } catch (RuntimeException r) {
                e.addSuppressed(r);
            }
        }
        if (failure == null) {
            failure = run(tx.postCommitWork, null);
        }
        end(tx, failure);
    }

    /** Rolls back, drops the post-commit work, runs the finally work and closes the session. */
    public void rollback() {
        Tx tx = tx();
        RuntimeException failure = null;
        try {
            tx.transaction.rollback();
        } catch (RuntimeException e) {
            failure = e;
        }
        end(tx, failure);
    }

    public void queuePostCommitWork(Runnable r) {
        tx().postCommitWork.add(r);
    }

    public void queueFinallyWork(Runnable r) {
        tx().finallyWork.add(r);
    }

    /** @return the criteria bound to this thread's session */
    public Criteria getExecutableCriteria(DetachedCriteria c) {
        return c.getExecutableCriteria(getSession());
    }

    private Tx tx() {
        Tx tx = current.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction begun on this thread");
        }
        return tx;
    }

    /** Runs the finally work, closes the session, clears the queues and the thread's binding. */
    private void end(Tx tx, RuntimeException failure) {
        tx.postCommitWork.clear();
        try {
            failure = run(tx.finallyWork, failure);
            try {
                tx.session.close();
            } catch (RuntimeException e) {
                failure = add(failure, e);
            }
        } finally {
            tx.finallyWork.clear();
            current.remove();
        }
        if (failure != null) {
            throw failure;
        }
    }

    /** Runs every task, also those queued meanwhile; returns the first failure (others suppressed). */
    private static RuntimeException run(List<Runnable> work, RuntimeException failure) {
        for (int i = 0; i < work.size(); i++) {
            try {
                work.get(i).run();
            } catch (RuntimeException e) {
                failure = add(failure, e);
            }
        }
        return failure;
    }

    private static RuntimeException add(RuntimeException failure, RuntimeException e) {
        if (failure == null) {
            return e;
        }
        failure.addSuppressed(e);
        return failure;
    }
}
