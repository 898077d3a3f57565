package com.torrotix.security.event.eventType;

import com.torrotix.security.Group;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.event.SecurityEvent;

/**
 * A group was given a role in a team.
 */
public class GroupAddedToRoleEvent extends SecurityEvent {

    private final Group group;
    private final TeamSpace team;

    /**
     * @param group the group.
     * @param team the team the role was given in.
     */
    public GroupAddedToRoleEvent(Group group, TeamSpace team) {
        this.group = group;
        this.team = team;
    }

    /**
     * @return the group.
     */
    public Group getGroup() {
        return group;
    }

    /**
     * @return the team.
     */
    public TeamSpace getTeam() {
        return team;
    }
}
