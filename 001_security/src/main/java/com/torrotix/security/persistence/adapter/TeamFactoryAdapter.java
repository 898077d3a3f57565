/*
 * Gives TeamFactory inert results: creating teams and adding groups, users or resources to them
 * return null, team lookups and listings return null, membership checks answer false, and the
 * removal and delete methods do nothing. No membership is recorded, so addUserToTeam followed by
 * getAllTeamsForUser still yields null.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.Action;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;
import com.torrotix.security.persistence.TeamFactory;

import java.util.List;

public class TeamFactoryAdapter implements TeamFactory {

    /**
     * Returns null, with no GroupRoleForTeam built; the group, role and team are not linked, so
     * isGroupInRoleForTeam later reports false.
     */
    @Override
    public GroupRoleForTeam addGroupToTeam(
            TeamSpace team, Group group, Role role)
            throws com.torrotix.security.SecurityException {
        return null;
    }

    /**
     * Returns null for any team, user and role; no UserRoleForTeam is built.
     */
    @Override
    public UserRoleForTeam addUserToTeam(
            TeamSpace team, SecurityUser user, Role role)
            throws com.torrotix.security.SecurityException {
        return null;
    }

    /**
     * No team is created; null is returned and teamExists keeps answering false for the name.
     */
    @Override
    public TeamSpace createTeam(String name)
            throws com.torrotix.security.SecurityException {
        return null;
    }

    @Override
    public void deleteTeam(TeamSpace team)
            throws com.torrotix.security.SecurityException {
    }

    @Override
    public List<TeamSpace> getAllTeams() {
        return null;
    }

    @Override
    public List<TeamSpace> getAllTeamsForGroup(Group group) {
        return null;
    }

    @Override
    public List<TeamSpace> getAllTeamsForUser(SecurityUser user) {
        return null;
    }

    @Override
    public List<TeamSpace> getAllTeamsUsingRole(Role role) {
        return null;
    }

    /**
     * Returns null for any user and action, so no team is reported as granting the action.
     */
    @Override
    public List<TeamSpace> getAllTeamsWhereUserHasAction(SecurityUser user,
            Action action) {
        return null;
    }

    @Override
    public List<TeamSpace> getAllTeamsWithResource(SecurityResource resource) {
        return null;
    }

    @Override
    public List<TeamSpace> getAllTeamsWithUserInRole(SecurityUser user,
            Role role) {
        return null;
    }

    @Override
    public TeamSpace getTeamById(String id) {
        return null;
    }

    @Override
    public TeamSpace getTeamByName(String name) {
        return null;
    }

    @Override
    public boolean teamExists(String name) {
        return false;
    }
    
    /**
     * Removing a user from a role is a no-op, whether or not that membership was ever added;
     * removeGroupFromRole behaves the same way.
     */
    @Override
    public void removeUserFromRole(TeamSpace team, SecurityUser user, Role role) {
        
    }
    
    @Override
    public boolean isGroupInRoleForTeam(Group group, Role role, TeamSpace team) {
        return false;
    }
    
    @Override
    public void removeGroupFromRole(TeamSpace team, Group group, Role role) {
        
    }

    /**
     * No-op; the team, resource role and resource are not consulted.
     */
    @Override
    public void removeResourceFromTeam(TeamSpace team,
            SecurityResourceRole resourcerole, SecurityResource resource) {
        
    }

    /**
     * Returns null with no ResourceForTeam built, and the declared exception is never thrown.
     */
    @Override
    public ResourceForTeam addResourceRoleForResourceToTeam(
            SecurityResourceRole resourcerole, SecurityResource resource,
            TeamSpace team) throws com.torrotix.security.SecurityException {
        return null;
    }

}
