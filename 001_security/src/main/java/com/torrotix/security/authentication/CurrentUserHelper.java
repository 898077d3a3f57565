/*
 * Keeps a registry that maps each Thread to the CurrentUserHelper holding the SecurityUser acting
 * on that thread, so code running on the thread can find who is acting. create refuses a thread
 * that already has a helper, and the constructor then binds the calling thread itself. Further
 * threads join through bindCurrentThread, and unbindThread or close remove the mapping again.
 * getAgent reads the user through the registry, and every registry access goes through a
 * synchronized map.
 */
package com.torrotix.security.authentication;

import com.torrotix.persistence.hibernate.audit.IAgentHelper;
import com.torrotix.security.SecurityUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class CurrentUserHelper implements IAgentHelper {
    private static final Logger log = Logger.getLogger(CurrentUserHelper.class);

    /**
     * Static and shared by all threads; an entry stays until unbindThread removes it, so a thread
     * that never unbinds keeps its helper and user reachable.
     */
    protected static final Map<Thread, CurrentUserHelper> thread2uow = createSyncHashMap();

    private static <K, V> Map<K, V> createSyncHashMap() {
        return Collections.synchronizedMap(new HashMap<K, V>());
    }

    public static CurrentUserHelper getCurrent() {
        Thread thread = Thread.currentThread();
        return getForThread(thread);
    }

    public static boolean hasCurrent() {
        Thread thread = Thread.currentThread();
        return getForThread(thread) != null;
    }

    protected static CurrentUserHelper getForThread(Thread thread) {
        return thread2uow.get(thread);
    }

    /**
     * Checks only the calling thread; the new helper binds itself in its constructor, so a second
     * create on the same thread before unbinding throws.
     */
    protected static CurrentUserHelper create(SecurityUser user) throws AuthenticationException {
        CurrentUserHelper result = null;
        Thread thread = Thread.currentThread();
        result = thread2uow.get(thread);
        if (result != null) {
            throw new AuthenticationException("A CurrentUserHelper already exists for this Thread.");
        }
        result = new CurrentUserHelper(user);
        return result;
    }

    protected static void bind2thread(CurrentUserHelper helper, Thread thread) {
        thread2uow.put(thread, helper);
    }

    /**
     * Removes whatever helper the thread maps to; the helper argument is not consulted.
     */
    protected static void unbindFromThread(CurrentUserHelper helper, Thread thread) {
        thread2uow.remove(thread);
    }

    /**
     * Threads this instance has bound, kept in step with the static map by bindThread and
     * unbindThread and guarded by this instance's lock.
     */
    protected final Set<Thread> threadSet;
    protected boolean isClosed;
    protected Thread writerThread;
    protected SecurityUser user;
    protected boolean locked;

    public CurrentUserHelper() {
        threadSet = new HashSet<Thread>();
        this.isClosed = false;
        this.writerThread = null;
        this.user = null;
        this.locked = false;
    }

    public CurrentUserHelper(SecurityUser user) throws AuthenticationException {
        this();
        bindThread(Thread.currentThread());
        this.user = user;
        log.trace(hashCode() + " init()");
    }

    public SecurityUser getUser() {
        return user;
    }

    public void bindCurrentThread() throws AuthenticationException {
        Thread thread = Thread.currentThread();
        bindThread(thread);
    }

    /**
     * Binding a thread already mapped to this same helper is accepted and changes nothing; only a
     * mapping to a different helper is refused.
     */
    private synchronized void bindThread(Thread thread) throws AuthenticationException {
        log.trace(hashCode() + " bindThread() " + thread.getName() + ", threadCount: "
                + threadSet.size());
        CurrentUserHelper existing = getForThread(thread);
        if ((existing != this) && (existing != null)) {
            throw new AuthenticationException("Thread " + thread.getName() + " already bound");
        }
        threadSet.add(thread);
        bind2thread(this, thread);
    }

    public void unbindThread() {
        Thread thread = Thread.currentThread();
        unbindThread(thread);
    }

    /**
     * Also clears writerThread when it is the thread being removed, so getBoundThreadName then
     * reports "null".
     */
    public synchronized void unbindThread(Thread thread) {
        threadSet.remove(thread);
        if (thread == writerThread) {
            writerThread = null;
        }
        log.trace(hashCode() + " unbindThread() " + thread.getName() + ", threadCount: "
                + threadSet.size());
        unbindFromThread(this, thread);
    }

    public synchronized String getBoundThreadName() {
        String threadName = null;
        if (writerThread != null) {
            threadName = writerThread.getName();
        }
        else {
            threadName = "null";
        }
        return threadName;
    }

    /**
     * Unbinds only the thread that calls close; other threads added through bindCurrentThread stay
     * mapped.
     */
    public synchronized void close() {
        unbindThread();
        isClosed = true;
    }

    public final synchronized boolean isClosed() {
        return isClosed;
    }

    /**
     * Returns the user of the helper bound to the calling thread, not necessarily this instance's
     * user, or null when the thread has none.
     */
    public Object getAgent() {
        SecurityUser agent = null;
        if (CurrentUserHelper.hasCurrent()) {
            agent = CurrentUserHelper.getCurrent().getUser();
        }
        return agent;
    }
}
