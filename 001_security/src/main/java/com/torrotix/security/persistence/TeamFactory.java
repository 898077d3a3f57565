package com.torrotix.security.persistence;

import com.torrotix.security.Action;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;

import java.util.List;

/**
 * Team operations
 */
public interface TeamFactory {

    /**
     * @param team
     * @param group
     * @param role
     * @return the newly created record of the group being in a role for a team
     * @throws SecurityException
     */
    GroupRoleForTeam addGroupToTeam(
            TeamSpace team,
            Group group,
            Role role)
    throws SecurityException;


    /**
     * @param team
     * @param user
     * @param role
     * @return the newly created record of the user being in a role for a team
     * @throws SecurityException
     */
    UserRoleForTeam addUserToTeam(
            TeamSpace team,
            SecurityUser user,
            Role role)
    throws SecurityException;


    /**
     * @param teamName
     * @return the newly created team
     * @throws SecurityException
     */
    TeamSpace createTeam(String teamName)
        throws SecurityException;


    /**
     * @param team
     * @throws SecurityException
     */
    void deleteTeam(TeamSpace team)
        throws SecurityException;


    /**
     * @return all teams
     */
    List<TeamSpace> getAllTeams();


    /**
     * @param group
     * @return all teams using any roles that have the given group in them
     */
    List<TeamSpace> getAllTeamsForGroup(Group group);


    /**
     * @param user
     * @return all teams using any roles that have the given user in them
     */
    List<TeamSpace> getAllTeamsForUser(SecurityUser user);


    /**
     * @param role
     * @return all the teams which user the specified role
     */
    List<TeamSpace> getAllTeamsUsingRole(Role role);


    /**
     * @param user
     * @param action
     * @return all the teams in which the user has the specified action
     */
    List<TeamSpace> getAllTeamsWhereUserHasAction(SecurityUser user, Action action);


    /**
     * @param resource
     * @return all the teams which use the specified resource
     */
    List<TeamSpace> getAllTeamsWithResource(SecurityResource resource);


    /**
     * @param user
     * @param role
     * @return all the teams in which the user is in the specified role
     */
    List<TeamSpace> getAllTeamsWithUserInRole(SecurityUser user, Role role);


    /**
     * @param id
     * @return the team with the given ID or null
     */
    TeamSpace getTeamById(String id);


    /**
     * @param teamName
     * @return the team with the given name (non-case-specific)
     */
    TeamSpace getTeamByName(String teamName);


    /**
     * @param teamName
     * @return true if a team with the given name exists (non-case-specific), false otherwise
     */
    boolean teamExists(String teamName);


    /**
     * remove user from role on a team containing resource
     *
     * @param team
     * @param user
     * @param role
     */
    public void removeUserFromRole(TeamSpace team, SecurityUser user, Role role);


    /**
     * Arguments run group, role, team, while addGroupToTeam and removeGroupFromRole take the team
     * first; keep the order straight when calling.
     */
    public boolean isGroupInRoleForTeam(Group group, Role role, TeamSpace team);


    /**
     * remove group from role on a team containing resource
     *
     * @param team
     * @param group
     * @param role
     */
    public void removeGroupFromRole(TeamSpace team, Group group, Role role);
    


    /**
     * @param team
     * @param role
     * @param resource
     */
    public void removeResourceFromTeam(TeamSpace team, SecurityResourceRole role, SecurityResource resource);
    
    /**
     * @param role
     * @param resource
     * @param team
     */
    public ResourceForTeam addResourceRoleForResourceToTeam(SecurityResourceRole role, SecurityResource resource, TeamSpace team)
    throws SecurityException;

}
