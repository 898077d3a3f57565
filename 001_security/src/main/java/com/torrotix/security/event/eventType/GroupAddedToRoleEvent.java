package com.torrotix.security.event.eventType;

import com.torrotix.security.Group;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.event.SecurityEvent;

/**
 * A group was given a role in a team.
 */
public class GroupAddedToRoleEvent extends SecurityEvent {

    private final Group group;

    /**
     * @param group the group.
     * @param team the team the role was given in.
     */
    public GroupAddedToRoleEvent(Group group, TeamSpace team) {
        this.group = group;
    }

    /**
     * @return the group.
     */
    public Group getGroup() {
        return group;
    }
}
