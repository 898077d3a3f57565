package com.torrotix.security;

import java.util.List;

/**
 * Access list of a resource: the user and group role assignments that grant access to it. A
 * plain value object, not persisted.
 */
public class ACL {

    private final List<UserRoleForTeam> userACLs;
    private final List<GroupRoleForTeam> groupACLs;

    /**
     * Constructor.
     *
     * @param resource the resource.
     * @param userACLs the user role assignments for the resource.
     * @param groupACLs the group role assignments for the resource.
     */
    public ACL(SecurityResource resource, List<UserRoleForTeam> userACLs, List<GroupRoleForTeam> groupACLs) {
        this.userACLs = userACLs;
        this.groupACLs = groupACLs;
    }

    /**
     * @return the user role assignments
     */
    public List<UserRoleForTeam> getUserACLs() {
        return userACLs;
    }

    /**
     * @return the group role assignments
     */
    public List<GroupRoleForTeam> getGroupACLs() {
        return groupACLs;
    }
}
