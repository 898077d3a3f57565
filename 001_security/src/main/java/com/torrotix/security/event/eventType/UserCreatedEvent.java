package com.torrotix.security.event.eventType;

import com.torrotix.security.SecurityUser;
import com.torrotix.security.event.SecurityEvent;

/**
 * A user was created, e.g. on first login through an external realm.
 */
public class UserCreatedEvent extends SecurityEvent {

    private final SecurityUser user;

    /**
     * @param user the created user.
     */
    public UserCreatedEvent(SecurityUser user) {
        this.user = user;
    }

    /**
     * @return the created user.
     */
    public SecurityUser getUser() {
        return user;
    }
}
