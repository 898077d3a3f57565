package com.torrotix.security.event.eventType;

import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.event.SecurityEvent;

/**
 * A user was given a role in a team.
 */
public class UserAddedToRoleEvent extends SecurityEvent {

    private final SecurityUser user;

    /**
     * @param user the user.
     * @param team the team the role was given in.
     */
    public UserAddedToRoleEvent(SecurityUser user, TeamSpace team) {
        this.user = user;
    }

    /**
     * @return the user.
     */
    public SecurityUser getUser() {
        return user;
    }
}
