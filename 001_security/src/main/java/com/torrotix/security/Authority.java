package com.torrotix.security;

import java.util.List;

/**
 * Answers permission questions for the current user (from SecurityConfiguration's UserLookup).
 * Stateless: the user and the factories are looked up on every call.
 */
public class Authority {

    private static final Authority instance = new Authority();

    /**
     * Constructor.
     */
    private Authority() {
    }

    /**
     * @return the Authority.
     */
    public static Authority getInstance() {
        return instance;
    }

    /**
     * Does the current user hold the action through any role, assigned directly or through a
     * group, on any team?
     *
     * @param action the action, may be null.
     * @return false for a null action or when there is no current user; true for a user with all
     *         permissions.
     */
    public boolean hasPermission(Action action) {
        boolean result = false;
        SecurityUser user = getCurrentUser();

        if (action != null && user != null) {
            if (SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {
                result = true;
            }
            else {
                List<TeamSpace> teams =
                        SecurityConfiguration.getTeamFactory().getAllTeamsWhereUserHasAction(user, action);
                result = !teams.isEmpty();
            }
        }

        return result;
    }

    /**
     * Does the current user hold the action through a role in the given team, assigned directly or
     * through a group?
     *
     * @param team the team.
     * @param action the action, may be null.
     * @return false for a null team or action or when there is no current user; true for a user
     *         with all permissions.
     */
    public boolean hasPermission(TeamSpace team, Action action) {
        boolean result = false;
        SecurityUser user = getCurrentUser();

        if (action != null && user != null) {
            if (SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {
                result = true;
            }
            else if (team != null) {
                List<Role> roles = SecurityConfiguration.getRoleFactory().getAllRolesForUserInTeam(team, user);
                for (Role role : roles) {
                    if (role.hasActionFromAnyResourceRole(action)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * @return the current user, or null when there is no user lookup or no user.
     */
    private SecurityUser getCurrentUser() {
        SecurityUser result = null;
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        if (userLookup != null) {
            result = userLookup.getCurrentUser();
        }
        return result;
    }
}
