/*
 * Hands the shared event list to one listener when run; because only the reference is stored,
 * events appended after construction are still delivered.
 */
package com.torrotix.security.event;

import java.util.List;

public class SecurityEventRunner
implements Runnable {

    private List<SecurityEvent> events;
    private SecurityEventListener listener;


    public SecurityEventRunner(SecurityEventListener listener,
            List<SecurityEvent> events) {

        this.events = events;
        this.listener = listener;
    }


    public void run() {
        this.listener.handle(this.events);
    }
}
