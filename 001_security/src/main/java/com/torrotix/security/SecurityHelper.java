package com.torrotix.security;

import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.persistence.ResourceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Stateless. Every lookup goes through the SecurityConfiguration singleton, so its factories must
 * be set before these methods run.
 */
public class SecurityHelper {
    private static final Logger log = Logger.getLogger(SecurityHelper.class);
    
    /**
     * Converts a collection of AbstractEntity objects to a set of their ids.
     * @param entityList collection of AbstractEntity subclasses.
     * @return Set of Strings.
     */
    public Set<String> getSecurityIds(Collection<? extends AbstractEntity<String>> entityList) {
        // A null collection gives an empty set. Entities that share an id collapse into one entry.
        Set<String> idSet = new HashSet<String>();
        
        if (entityList != null) {
            for (AbstractEntity<String> entity : entityList) {
                idSet.add(entity.getId());
            }
        }
        
        return idSet;
    }

    /**
     * Get the set of Resource ids for which a specified user has a specified
     * Action.
     * @param securityResourceType the type of Resources to search for.
     * @param securityAction the action to test for.
     * @param securityUser the user to test.
     * @return Set of SecurityResource ids.
     * @throws SecurityException if a problem occurs.
     */
    public Set<String> getResourceIdsAccessibleForUser(
            SecurityResourceType securityResourceType, Action securityAction,
            SecurityUser securityUser) throws SecurityException {
        
        ResourceFactory resourceFactory = SecurityConfiguration.getResourceFactory();
        List<SecurityResource> resourceList = resourceFactory
                .getAllResourcesUserHasActionToForResourceType(
                        securityUser, securityAction, securityResourceType);
        
        Set<String> resourceIds = getSecurityIds(resourceList);
        
        if (log.isTraceEnabled()) {
            log.trace("User " + securityUser.getName() + 
                    " has action " + securityAction.getName() +
                    " to the following resources of type " +
                    securityResourceType.getName() + ": " +
                    StringUtils.join(resourceIds, ", "));
        }
        
        return resourceIds;
    }
    
    /**
     * Used to get the system admin role from stored data.
     * 
     * @return the system admin role.
     */
    public Role getSystemAdminRole() {
        // The id is passed as is, even when null. The result is whatever the role factory returns
        // for it.
        String systemRoleId = SecurityConfiguration.getInstance().getSystemRoleId();
        
        return(SecurityConfiguration.getRoleFactory().getRoleById(systemRoleId));
    }
    
    /**
     * Used to get the system team from stored data.
     * 
     * @return the system team.
     */
    public TeamSpace getSystemTeamSpace() {
        String systemTeamId = SecurityConfiguration.getInstance().getSystemTeamId();
        
        return(SecurityConfiguration.getTeamFactory().getTeamById(systemTeamId));
    }
    
    /**
     * Gets all teams for which a user can create resources.
     * 
     * @param user the user to check.
     * 
     * @return all teams if the current user has the security admin action,
     *         otherwise all teams of the given user.
     */
    public List<TeamSpace> getAllTeamsForCreatingResource(SecurityUser user) {
        List<TeamSpace> teamList;
        
        // The admin test runs against the current Authority, not the user argument. That user only
        // chooses the teams in the non-admin branch.
        final Action securityAdminAction = SecurityConfiguration.getInstance().getSecurityAdminAction();
        if (Authority.getInstance().hasPermission(securityAdminAction)) {
            teamList = SecurityConfiguration.getTeamFactory().getAllTeams();
        }
        else {
            teamList = SecurityConfiguration.getTeamFactory().getAllTeamsForUser(user);
        }
        
        return teamList;
    }
    
    /**
     * Gets all teams the user has any role on.
     * 
     * @param user the user to check.
     * 
     * @return all teams the user has any role on.
     */
    public List<TeamSpace> getAllTeamsForUser(SecurityUser user) {
        return(SecurityConfiguration.getTeamFactory().getAllTeamsForUser(user));
    }

    /** 
     * Test to see if a user can manage a role for a team
     * 
     * @param securityUser
     * @param team
     * @param role
     * @return is user manageable role for a team
     */
    public boolean isUserManageableRoleForTeam(final SecurityUser securityUser, 
                                                final TeamSpace team,
                                                final Role role) {
        if (log.isDebugEnabled()) {
            log.debug("Can user " + securityUser + " manage role " + role.getName()
                    + " on team " + team.getName() + "?");
        }
        
        // Checks go from broadest to narrowest, and the first three return without loading any
        // roles. The all-permissions test uses the given user's id, while the admin tests ask the
        // current Authority.
        if (SecurityConfiguration.getInstance().isUserWithAllPermissions(securityUser.getId())) {
            if (log.isDebugEnabled()) {
                log.debug("    User has all permissions. Returning true.");
            }
            
            return true;
        }
        
        final Action securityAdminAction = SecurityConfiguration.getInstance().getSecurityAdminAction();
        if (securityAdminAction != null && Authority.getInstance().hasPermission(securityAdminAction)) {
            if (log.isDebugEnabled()) {
                log.debug("    User has action " + securityAdminAction.getName() 
                        + ". Returning true.");
            }
            
            return true;
        }
        
        final Action teamAdminAction = SecurityConfiguration.getInstance().getTeamAdminAction();
        // With no team admin action configured, this gate is skipped and the answer rests on the
        // role comparison below.
        if (teamAdminAction != null && !Authority.getInstance().hasPermission(team, teamAdminAction)) {
            if (log.isDebugEnabled()) {
                log.debug("    User does not have team admin action " + teamAdminAction.getName()
                        + ". Returning false.");
            }
            
            return false;
        }
        
        List<Role> userRoles = SecurityConfiguration.getRoleFactory()
                .getAllRolesForUserInTeam(team, securityUser);
        // A user may always manage a role that user already holds on the team.
        if (userRoles.contains(role)) {
            if (log.isDebugEnabled()) {
                log.debug("    User already belongs to role " + role.getName() + ". Returning true.");
            }
            
            return true;
        }
        
        return isRoleManageableFromUserRoles(role, userRoles);
    }
    
    /**
     * A target role is manageable only if every (action, resource role) pair it grants is also
     * granted by some user role. For example, if the user holds View on R1 and R2, a target
     * needing View on R1 passes but one needing View on R3 fails. A target with no actions always
     * passes.
     */
    private boolean isRoleManageableFromUserRoles(Role role, List<Role> userRoles) {
        // check each role
        Map<Action, Set<SecurityResourceRole>> userActions = new HashMap<Action, Set<SecurityResourceRole>>();
        
        for (Role userRole : userRoles) {
            for (RoleAction roleAction : userRole.getActions()) {
                Set<SecurityResourceRole> resourceRoles = userActions.get(roleAction.getAction());
                
                if (resourceRoles == null) {
                    resourceRoles = new HashSet<SecurityResourceRole>();
                    userActions.put(roleAction.getAction(), resourceRoles);
                }
                
                // A null resource role is stored like any other key, so it matches only a target
                // pair that also has null.
                resourceRoles.add(roleAction.getResourceRole());
            }
        }
        
        // check if target role is a subset
        for (RoleAction roleAction : role.getActions()) {
            SecurityResourceRole mappingResourceRole = roleAction.getResourceRole();
            
            Set<SecurityResourceRole> userActionMappings = userActions.get(roleAction.getAction());
            
            if (userActionMappings == null) {
                // doesn't have one of the target actions
                if (log.isDebugEnabled()) {
                    log.debug("    Target role has action " + roleAction.getAction().getName()
                            + ", which user does not have. Returning false.");
                }
                
                return false;
            }
            else {
                if (!userActionMappings.contains(mappingResourceRole)) {
                    // doesn't have one of the target actions on the resource role
                    if (log.isDebugEnabled()) {
                        log.debug("    Target role has action " + roleAction.getAction().getName()
                                + " on resource role " + mappingResourceRole
                                + ", which user does not have."
                                + "Returning false.");
                    }
                    
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Get the set of Roles that are manageable for this User when modifying this
     * TeamSpace.
     * 
     * @return the Roles that are manageable.
     */
    public List<Role> getUserManageableRolesForTeam(
            final SecurityUser securityUser,
            final TeamSpace team) {
        List<Role> roleList = new ArrayList<Role>();
        
        final Action teamAdminAction = SecurityConfiguration.getInstance().getTeamAdminAction();
        final Action securityAdminAction = SecurityConfiguration.getInstance().getSecurityAdminAction();
        
        if (Authority.getInstance().hasPermission(securityAdminAction)) {
            roleList.addAll(SecurityConfiguration.getRoleFactory().getAllRoles());
        }
        else {
            // Without team admin permission the result is an empty list. When no team admin action
            // is configured, every user goes on to the role check.
            if (teamAdminAction != null 
                    && !Authority.getInstance().hasPermission(team, teamAdminAction)) {
                // without team admin permission no roles are manageable
                return roleList;
            }
            
            // team admin permission is present or not required
            List<Role> userRoles = SecurityConfiguration.getRoleFactory().getAllRolesForUserInTeam(team, securityUser);
            // Roles the user already holds are manageable and are skipped below, so the subset
            // test runs only on the remaining roles.
            Set<Role> manageableRoles = new HashSet<Role>();
            
            manageableRoles.addAll(userRoles);
    
            List<Role> allRoles = SecurityConfiguration.getRoleFactory().getAllRoles();
            
            for (Role possibleRole : allRoles) {
                if (manageableRoles.contains(possibleRole)) {
                    continue;
                }
                else if (isRoleManageableFromUserRoles(possibleRole, userRoles)) {
                    manageableRoles.add(possibleRole);
                }
            }
            
            roleList.addAll(manageableRoles);
        }

        // sort the list for consistent display
        Collections.sort(roleList, new NamedComparator());
        
        return roleList;
    }
    
    /**
     * Add the new resource to the system team, if any.
     * 
     * @param securityResource the new SecurityResource.
     * 
     * @throws SecurityException if something goes wrong.
     */
    public void handleNewResource(SecurityResource securityResource)
            throws SecurityException {
        String systemTeamId = SecurityConfiguration.getInstance().getSystemTeamId();
        
        // With no system team id configured, new resources join no team. When an id is set, the
        // team lookup is used without a null check.
        if (systemTeamId != null) {
            TeamSpace team = SecurityConfiguration.getTeamFactory().getTeamById(systemTeamId);
            team.addResource(null, securityResource);
        }
    }
    
    /**
     * Assert that the current user can manage the security entities.
     * 
     * @throws SecurityException
     */
    public void assertCurrentUserCanManageSecurity()
            throws SecurityException {
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        Action securityAdminAction = SecurityConfiguration.getInstance()
                .getSecurityAdminAction();
        
        // The check runs only when a user lookup and a security admin action are both configured
        // and there is a current user. In every other case it returns without throwing.
        if (userLookup != null && securityAdminAction != null) {
            SecurityUser user = userLookup.getCurrentUser();
            
            if (user != null
                    && !Authority.getInstance()
                            .hasPermission(securityAdminAction)) {
                throw new SecurityException("The current user cannot manage security.");
            }
        }
    }
    
    
    /**
     * Confirm the current user can manage security or the given user is
     * also the current user.
     * 
     * @param user the user to compare with.
     * 
     * @throws SecurityException if not.
     */
    public void assertCurrentUserCanManageSecurityOrIsUser(SecurityUser user)
            throws SecurityException {
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        
        if (userLookup != null) {
            SecurityUser loggedInUser = userLookup.getCurrentUser();
            
            // Users acting on their own record skip the admin check. Everyone else must pass it.
            if (!ObjectUtil.isEqual(loggedInUser, user)) {
                assertCurrentUserCanManageSecurity();
            }
        }
    }
    
    /**
     * Throws only when a team admin action, a user lookup and a current user are all present and
     * the Authority denies that action on the team.
     */
    public void assertCurrentUserCanManageTeam(TeamSpace team)
            throws SecurityException {
        Action teamAdminAction = SecurityConfiguration.getInstance()
                .getTeamAdminAction();
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        
        if (teamAdminAction != null 
                && userLookup != null
                && userLookup.getCurrentUser() != null) {
            if (!Authority.getInstance()
                    .hasPermission(team, teamAdminAction)) {
                // The team name fills the %s as a translation argument.
                throw new SecurityException("The current user cannot manage the team: %s",
                        team.getName());
            }
        }
    }
    
    /**
     * Throws an exception if the current user cannot manage the given role
     * on the given team.
     * 
     * @param team the team to test with.
     * 
     * @param role the role to test.
     * 
     * @throws SecurityException if not.
     */
    public void assertCurrentUserCanManageRoleOnTeam(TeamSpace team, Role role)
            throws SecurityException {
        // determine the current user
        UserLookup userLookup = SecurityConfiguration.getInstance()
                .getUserLookup();
        
        // With no lookup or no current user there is nobody to check, so the method returns
        // without throwing.
        if (null == userLookup) {
            return;
        } 

        SecurityUser currentUser = userLookup.getCurrentUser();
        if (currentUser == null) {
            return;
        }
        
        if (!isUserManageableRoleForTeam(currentUser, team, role)) {
            throw new SecurityException("The current user cannot manage"
                    + " membership for role %s", role.getName());
        }
    }

    /**
     * @param action
     * @param securityResource
     * @return all users in a role having the action, for the resource.
     * 
     * @throws SecurityException if there is an problem looking up data.
     */
    public Set<SecurityUser> getUsersWithActionToResource(Action action,
            SecurityResource securityResource) throws SecurityException {
        // A set, so a user who reaches the resource through several roles carrying the action
        // appears only once.
        Set<SecurityUser> users = new HashSet<SecurityUser>();
        
        for (Role role : SecurityConfiguration.getRoleFactory().getAllRolesWithAction(action)) {
            users.addAll(SecurityConfiguration.getUserFactory()
                    .getUsersInRoleForResource(role, securityResource));
        }
        
        return users;
    }
}
