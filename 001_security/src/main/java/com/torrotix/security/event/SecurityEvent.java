/*
 * Gathers the events a thread fires into one list, which every configured listener receives on
 * commit; nothing is recorded when no listeners exist.
 */
package com.torrotix.security.event;

import com.torrotix.security.SecurityConfiguration;

import java.util.ArrayList;
import java.util.List;

public class SecurityEvent {

    private static final ThreadLocal<List<SecurityEvent>> events = new ThreadLocal<List<SecurityEvent>>();


    public void fire() {
        if (SecurityConfiguration.getInstance().hasEventListeners()) {
            List<SecurityEventListener> listeners = SecurityConfiguration.getInstance().getEventListeners();
            // Only the thread's first event sets up the list, one commit runner per listener
            // sharing it, and a cleanup that clears it.
            if (events.get() == null) {
                events.set(new ArrayList<SecurityEvent>());

                for (SecurityEventListener listener : listeners) {
                    SecurityConfiguration.getEventFactory().fireEventOnCommit(
                            new SecurityEventRunner(listener, events.get()));
                }

                SecurityConfiguration.getEventFactory().queueFinallyWork(new Runnable() {
                    public void run() {
                        events.set(null);
                    }
                });
            }

            events.get().add(this);
        }
    }
}
