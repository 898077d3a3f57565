/*
 * Manages teams and their links to users, groups and resources, stored as TeamSpace,
 * UserRoleForTeam, GroupRoleForTeam and ResourceForTeam rows in the Hibernate session from
 * getSession(). Methods that change data mostly follow the same order: reject null arguments,
 * check the current user's permission through SecurityHelper or the configured SecurityPolicy,
 * write a "Failure" audit entry and rethrow if that check fails, then save or delete and write a
 * "Success" entry. Private lookups find an existing link so that adds and removes can act on it.
 * getAllTeamsForUser memoizes its answer in a per-thread cache that is tied to the current session
 * and cleared by the transaction manager's finally work.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Action;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityPolicy;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserLookup;
import com.torrotix.security.UserRoleForTeam;
import com.torrotix.security.event.eventType.GroupAddedToRoleEvent;
import com.torrotix.security.event.eventType.UserAddedToRoleEvent;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate implementation of TeamFactory; every query and write goes through the session supplied
 * by HibernateBaseFactory.
 */
public class HibernateTeamFactory extends HibernateBaseFactory implements
        TeamFactory {
    
    private static final Logger log = Logger.getLogger(HibernateTeamFactory.class);
    
    /**
     * Grants a group a role on a team. Unlike addUserToTeam, an existing identical link raises a
     * SecurityException instead of being returned. The permission check runs before the duplicate
     * check, so a caller without rights gets a failure audit entry even when the link already
     * exists.
     */
    public GroupRoleForTeam addGroupToTeam(TeamSpace team, Group group, Role role) 
            throws SecurityException {
        // The null checks must come before the permission try block, because its catch block reads
        // the names and ids of group, role and team for the audit entry.
        if (team == null) {
            throw new NullPointerException("TeamSpace is required");
        }
        
        if (group == null) {
            throw new NullPointerException("Group is required");
        }
        
        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        
        try {
            // Throws SecurityException when the current user may not manage this role on this
            // team; it is caught only to audit the failure and is then rethrown.
            new SecurityHelper().assertCurrentUserCanManageRoleOnTeam(team, role);
        }
        catch (SecurityException e) {
            SecurityAuditHelper.saveAddGroupToTeamAuditEntry("Failure", Group.class, group.getName(), group.getId(), 
                    role.getName(), team.getName());
            throw e;
        }
        
        GroupRoleForTeam groupRoleForTeam = getGroupRoleForTeam(group, role, team);
        if (groupRoleForTeam != null) {
            throw new SecurityException("Team %s already had Group %s", team.getName(), 
                    group.getName());
        }
        
        groupRoleForTeam = new GroupRoleForTeam(group, role, team);
        getSession().save(groupRoleForTeam);
        SecurityAuditHelper.saveAddGroupToTeamAuditEntry("Success", Group.class, group.getName(), group.getId(), 
                role.getName(), team.getName());
        
        // The event is built and fired only when listeners are configured.
        if (SecurityConfiguration.getInstance().hasEventListeners()) {
            new GroupAddedToRoleEvent(group, team).fire();
        }
        
        return groupRoleForTeam;
    }

    /**
     * Gives a user a role on a team and returns the link. The call is idempotent: if the link
     * already exists it is returned as is, with no audit entry and no event. getUserRoleForTeam
     * throws a RuntimeException for a ghosted user, and that check comes after the permission
     * check.
     */
    public UserRoleForTeam addUserToTeam(TeamSpace team, SecurityUser user, Role role) 
            throws SecurityException {
        if (team == null) {
            throw new NullPointerException("TeamSpace is required");
        }
        
        if (user == null) {
            throw new NullPointerException("User is required");
        }
        
        if (role == null) {
            throw new NullPointerException("Role are required");
        }
        
        try {
            new SecurityHelper().assertCurrentUserCanManageRoleOnTeam(team, role);
        }
        catch (SecurityException e) {
            SecurityAuditHelper.saveAddUserToTeamAuditEntry("Failure", SecurityUser.class, user.getName(), user.getId(), 
                    role.getName(), team.getName());
            throw e;
        }
        
        UserRoleForTeam userRoleForTeam = getUserRoleForTeam(user, role, team);
        
        // Only a newly created link is saved, audited and announced to listeners.
        if (userRoleForTeam == null) {
            userRoleForTeam = new UserRoleForTeam(user, role, team);
            getSession().save(userRoleForTeam);
            SecurityAuditHelper.saveAddUserToTeamAuditEntry("Success", SecurityUser.class, user.getName(), user.getId(), 
                    role.getName(), team.getName());
            
            if (SecurityConfiguration.getInstance().hasEventListeners()) {
                new UserAddedToRoleEvent(user, team).fire();
            }
        }
        
        return userRoleForTeam;
    }

    /**
     * Creates a team with a unique name. The uniqueness check runs before the permission check, so
     * a duplicate name raises "already exists" without writing any audit entry.
     */
    public TeamSpace createTeam(String name) throws SecurityException {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        
        if (teamExists(name)) {
            throw new SecurityException("TeamSpace '%s' already exists", name);
        }
        
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (SecurityException e) {
            // No team exists yet on failure, so the audit entry carries a null id.
            SecurityAuditHelper.saveCreateAuditEntry("Failure", TeamSpace.class, name, null);
            throw e;
        }

        TeamSpace teamSpace = new TeamSpace(name);
        getSession().save(teamSpace);
        // The id is read only after save, once the session has handled the new entity.
        SecurityAuditHelper.saveCreateAuditEntry("Success", TeamSpace.class, name, teamSpace.getId());
        
        return teamSpace;
    }

    /**
     * Deletes a team together with every user, group and resource link pointing at it. The
     * configuration can mark team ids as not deletable; that test runs before the permission
     * check, so such a refusal writes no audit entry.
     */
    public void deleteTeam(TeamSpace team) throws SecurityException {
        if (team == null) {
            throw new NullPointerException("TeamSpace was null");
        }
        
        if (!SecurityConfiguration.getInstance().isDeletable(team.getId())) {
            throw new SecurityException("Team '%s' cannot be deleted from the database.", 
                    team.getName());
        }
        
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (SecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", TeamSpace.class, team.getName(), team.getId());
            throw e;
        }

        // The three kinds of link rows are loaded and deleted one by one before the team itself,
        // so that no link row is left referring to a deleted team.
        Criteria deleteUserRoleForTeamsCriteria = getSession().createCriteria(UserRoleForTeam.class);
        deleteUserRoleForTeamsCriteria.add(Restrictions.eq("teamSpace", team));
        List<UserRoleForTeam> deleteUserRoleForTeamsList = deleteUserRoleForTeamsCriteria.list();
        for (UserRoleForTeam urft : deleteUserRoleForTeamsList) {
            getSession().delete(urft);
        }
        
        Criteria deleteGroupRoleForTeamsCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        deleteGroupRoleForTeamsCriteria.add(Restrictions.eq("teamSpace", team));
        List<GroupRoleForTeam> deleteGroupRoleForTeamsList = deleteGroupRoleForTeamsCriteria.list();
        for (GroupRoleForTeam grft : deleteGroupRoleForTeamsList) {
            getSession().delete(grft);
        }
        
        Criteria deleteResourceForTeamsCriteria = getSession().createCriteria(ResourceForTeam.class);
        deleteResourceForTeamsCriteria.add(Restrictions.eq("teamSpace", team));
        List<ResourceForTeam> deleteResourceForTeamsList = deleteResourceForTeamsCriteria.list();
        for (ResourceForTeam rft : deleteResourceForTeamsList) {
            getSession().delete(rft);
        }

        getSession().delete(team);
        SecurityAuditHelper.saveDeleteAuditEntry("Success", TeamSpace.class, team.getName(), team.getId());
    }

    /**
     * Returns every team. The query orders by name, but the list is sorted again with
     * NamedComparator, so the final order is the comparator's. DISTINCT_ROOT_ENTITY removes
     * repeated root entities from the result in memory.
     */
    @SuppressWarnings("unchecked")
    public List<TeamSpace> getAllTeams() {
        Criteria criteria = getSession().createCriteria(TeamSpace.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.addOrder(Order.asc("name"));
        
        List<TeamSpace> result = criteria.list();
        Collections.sort(result, new NamedComparator());
        
        return result;
    }

    /**
     * Returns the teams in which the group holds any role. The projection yields the teamSpace of
     * each matching link row with no distinct step, so a team where the group holds two roles
     * appears twice.
     */
    @SuppressWarnings("unchecked")
    public List<TeamSpace> getAllTeamsForGroup(Group group) {
        Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupCriteria.setProjection(Projections.property("teamSpace")); 
        groupCriteria.add(Restrictions.eq("group", group));
        List<TeamSpace> results = groupCriteria.list();
        Collections.sort(results, new NamedComparator());
        return results;
    }

    /**
     * Per-thread map from a user to that user's team list, bound to the session that was current
     * when it was created. Lists are copied on both put and get, so callers can change what they
     * receive without touching the cached data.
     */
    private class TeamCache {
        /**
         * Records the session that was current at construction; getUserTeamListCache compares it
         * with the current session to detect use of the cache across sessions.
         */
        private class UserTeamListCache {
            Session sess;
            private Map<SecurityUser, List<TeamSpace>> cache;
            
            public UserTeamListCache() {
                sess = getSession();
                cache = new HashMap<SecurityUser, List<TeamSpace>>();
            }
    
            /**
             * The synchronized get and put guard the HashMap, although each instance is normally
             * reachable only from the thread that holds it in the ThreadLocal.
             */
            public synchronized List<TeamSpace> get(SecurityUser user) {
                return cache.get(user);
            }
            
            public synchronized void put(SecurityUser user, List<TeamSpace> result) {
                cache.put(user, result);
            }
        }
        
        /**
         * Each thread sees its own cache instance, so the shared TeamCache field never mixes
         * results from different threads.
         */
        private ThreadLocal<UserTeamListCache> userTeamListCache = new ThreadLocal<UserTeamListCache>();
        
        /**
         * Installs a fresh cache for the calling thread. When a TxManager exists, it also queues
         * finally work that clears the ThreadLocal, so cached team lists do not outlive the
         * transaction. Without a TxManager the cache stays until a session mismatch replaces it.
         */
        private UserTeamListCache createUserTeamListCache() {
            UserTeamListCache cache = new UserTeamListCache();
            userTeamListCache.set(cache);
            
            TxManager txman = getTxManager();
            if (txman != null) {
                txman.queueFinallyWork(
                        new Runnable() {
                            public void run() {
                                userTeamListCache.set(null);
                            }
                        }
                    );
            }
            return cache;
        }
        
        /**
         * Three cases: no cache yet, so one is created; a cache bound to another session, so it is
         * replaced, with an error logged only under a TxManager; otherwise the existing cache is
         * reused.
         */
        private UserTeamListCache getUserTeamListCache() {
            UserTeamListCache cache = userTeamListCache.get();
            if (cache == null) {
                cache = createUserTeamListCache();
            }
            else if (!cache.sess.equals(getSession())) {
                if (getTxManager() != null) {
                    // The new Exception is passed only so that the log entry includes a stack
                    // trace of the caller.
                    log.error("BUG: Cache accessed from 2 different sessions. Invalidating cache.", 
                            new Exception());
                }
                cache = createUserTeamListCache();
            }
            return cache;
        }
        
        /**
         * Returns null when nothing is cached for the user, which keeps a cached empty list
         * distinct from a miss.
         */
        public List<TeamSpace> getUserTeams(SecurityUser user) {
            List<TeamSpace> returned = getUserTeamListCache().get(user);
            if (returned != null) {
                return new ArrayList<TeamSpace>(returned);
            }
            return null;
        }
        
        public void putUserTeams(SecurityUser user, List<TeamSpace> result) {
            getUserTeamListCache().put(user, new ArrayList<TeamSpace>(result));
        }
    }
    
    private TeamCache teamCache = new TeamCache();
    
    /**
     * Returns every team the user reaches directly or through group membership, sorted by
     * NamedComparator. On a cache miss the list is built with two queries and a copy is cached.
     * The caller gets the freshly built list on a miss and a copy on a hit, so changing the
     * returned list never alters the cache.
     */
    @SuppressWarnings("unchecked")
    public List<TeamSpace> getAllTeamsForUser(SecurityUser user) {
        List<TeamSpace> results = teamCache.getUserTeams(user);
        
        /*
           Get the set of teams mapped to the user directly
           Get the set of teams mapped to any of the user's groups
        */
        if (results == null) {
            // Direct links: teams from UserRoleForTeam rows for this user.
            Criteria userCriteria = getSession().createCriteria(UserRoleForTeam.class); 
            userCriteria.setProjection(Projections.property("teamSpace")); 
            userCriteria.add(Restrictions.eq("user", user));
            userCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
            results = userCriteria.list();
           
            Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class); 
            groupCriteria.setProjection(Projections.property("teamSpace"));
        
            // Exclude teams already found directly, in chunks of at most 500 teams
            if (!results.isEmpty()) {
                List<TeamSpace> resultsCopy = new ArrayList<TeamSpace>(results);
                // Every chunk adds another NOT IN restriction to the same group criteria; for
                // example, 1200 directly found teams add three restrictions, of 500, 500 and 200
                // teams.
                while (resultsCopy.size() > 0) {
                    final int maxOracleTeams = 500;
                    List<TeamSpace> resultList = new ArrayList<TeamSpace>(resultsCopy.subList(0, 
                            Math.min(resultsCopy.size(), maxOracleTeams)));
                    
                    // Removing the taken chunk shrinks the copy so the loop ends after the last
                    // chunk; the copy keeps results itself intact.
                    resultsCopy.removeAll(resultList);
                    groupCriteria.add(Restrictions.not(Restrictions.in("teamSpace", resultList)));
                }
            }
            
            // The aliases join each link row to its group and the group's users, keeping only rows
            // whose group contains this user's id.
            Criteria g = groupCriteria.createAlias("group", "g");
            Criteria gu = g.createAlias("g.users", "u");
            gu.add(Restrictions.eq("u.id", user.getId()));
            groupCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
            
            // Teams reached through groups are appended to the direct ones; the exclusion above
            // means a team found directly is not added again from a group.
            results.addAll(groupCriteria.list());
            
            Collections.sort(results, new NamedComparator());
            
            teamCache.putUserTeams(user, results);
        }
        return results;
    }

    /**
     * Returns the teams where any user or any group holds the role. The two query results are
     * merged in a HashSet, so a team used by both a user and a group appears once; this relies on
     * TeamSpace equality. The set is then copied into a list and sorted by NamedComparator.
     */
    @SuppressWarnings("unchecked")
    public List<TeamSpace> getAllTeamsUsingRole(Role role) {
        Criteria userCriteria = getSession().createCriteria(UserRoleForTeam.class);
        userCriteria.setProjection(Projections.distinct(Projections.property("teamSpace")));
        userCriteria.add(Restrictions.eq("role", role));
        userCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        List<TeamSpace> userTeams = userCriteria.list();
        
        Set<TeamSpace> results = new HashSet<TeamSpace>();
        for (TeamSpace teamSpace : userTeams) {
            results.add(teamSpace);
        }
        
        Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupCriteria.setProjection(Projections.distinct(Projections.property("teamSpace")));
        groupCriteria.add(Restrictions.eq("role", role));
        groupCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        List<TeamSpace> groupTeams = groupCriteria.list();

        for (TeamSpace teamSpace : groupTeams) {
            results.add(teamSpace);
        }
        
        List<TeamSpace> resultsList = new ArrayList<TeamSpace>();
        resultsList.addAll(results);
        Collections.sort(resultsList, new NamedComparator());
        return resultsList;
    }
     
    /**
     * Collects, for each role that carries the action, the teams where the user holds that role
     * directly or through a group, and merges them in a HashSet. This runs one set of queries per
     * role. An empty role list gives an empty result. Sorting uses the natural ordering of
     * TeamSpace, not NamedComparator as in the other queries.
     */
    @SuppressWarnings("unchecked")
    public List<TeamSpace> getAllTeamsWhereUserHasAction(SecurityUser user, Action action) {
        List<Role> roles = SecurityConfiguration.getRoleFactory().getAllRolesWithAction(action);
        
        Set<TeamSpace> teamSet = new HashSet<TeamSpace>();
        for (Role role : roles) {
            teamSet.addAll(getAllTeamsWithUserInRole(user, role));
        }
        List<TeamSpace> result = new ArrayList<TeamSpace>(teamSet);
        Collections.sort(result);
        return result;
    }
    
    /**
     * Returns the distinct teams holding the resource under any resource role, or with none,
     * sorted by NamedComparator.
     */
    @SuppressWarnings("unchecked")
    public List<TeamSpace> getAllTeamsWithResource(SecurityResource resource) {
        if (resource == null) {
            throw new NullPointerException("Resource is required");
        }
        
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.setProjection(Projections.distinct(Projections.property("teamSpace")));   
        criteria.add(Restrictions.eq("resource", resource));
        
        List<TeamSpace> results = criteria.list();
        Collections.sort(results, new NamedComparator());
        
        return results;
    }

    /**
     * Returns the teams where the user holds the role directly or through one of the user's
     * groups, as given by the group factory. Group links are queried with IN lists of at most 500
     * groups; for example, 1100 groups take three queries, of 500, 500 and 100 groups.
     */
    @SuppressWarnings("unchecked")
    public List<TeamSpace> getAllTeamsWithUserInRole(SecurityUser user, Role role) {
        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        List<TeamSpace> results = new ArrayList<TeamSpace>();
            
        Criteria userCriteria = getSession().createCriteria(UserRoleForTeam.class);
        userCriteria.setProjection(Projections.property("teamSpace"));
        userCriteria.add(Restrictions.eq("user", user));
        userCriteria.add(Restrictions.eq("role", role));
        results = userCriteria.list();
        
        List<Group> groupList = SecurityConfiguration.getGroupFactory().getGroupsForUser(user);
        if (!groupList.isEmpty()) {
            
            // Query the group roles in chunks of at most 500 groups
            while (groupList.size() > 0) {
                final int maxOracleGroups = 500;
                List<Group> groups = new ArrayList<Group>(groupList.subList(0, 
                        Math.min(groupList.size(), maxOracleGroups)));
                
                // Dropping the chunk just queried is what lets the loop end.
                groupList.removeAll(groups);

                Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
                groupCriteria.setProjection(Projections.property("teamSpace"));
                groupCriteria.add(Restrictions.in("group", groups));
                groupCriteria.add(Restrictions.eq("role", role));
                results.addAll(groupCriteria.list());
            }
            
            // Removes teams reached both directly and through several groups; the sort below
            // restores a stable order. When the user has no groups, the direct list is returned
            // without this step.
            HashSet<TeamSpace> resultSet = new HashSet<TeamSpace>();
            resultSet.addAll(results);
            results = new ArrayList<TeamSpace>(resultSet);
        }
        
        Collections.sort(results, new NamedComparator());
        return results;
    }

    /**
     * Session.get returns null when no team has this id.
     */
    public TeamSpace getTeamById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        return (TeamSpace) getSession().get(TeamSpace.class, id); 
    }

    /**
     * Returns the first team with exactly this name, or null. createTeam's teamExists check keeps
     * names unique among teams created through this class.
     */
    public TeamSpace getTeamByName(String name) {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        
        TeamSpace result = null;
        Criteria criteria = getSession().createCriteria(TeamSpace.class);
        
        criteria.add(Restrictions.eq("name", name));
        
        List<TeamSpace> list = criteria.list();
        if (!(list.isEmpty())) {
            result = list.get(0);
        }
        
        return result;
    }

    /**
     * A null name is rejected with a NullPointerException by getTeamByName.
     */
    public boolean teamExists(String name) {
        boolean result = false;
        
        TeamSpace teamSpace = getTeamByName(name);
        if (teamSpace != null) {
            result = true;
        }
       
        return result;
    }
    /**
     * Removes a user's role on a team if the link exists; otherwise nothing happens and no success
     * entry is written. The link lookup runs before the permission check, so a ghosted user raises
     * a RuntimeException even for a caller without rights. Rethrowing SecurityException without a
     * throws clause compiles only because it is an unchecked exception.
     */
    public void removeUserFromRole(TeamSpace teamSpace, SecurityUser user, Role role) {
        UserRoleForTeam userRoleForTeam = getUserRoleForTeam(user, role, teamSpace);
        
        try {
            new SecurityHelper().assertCurrentUserCanManageRoleOnTeam(teamSpace, role);
        }
        catch (SecurityException e) {
            SecurityAuditHelper.saveRemoveUserFromTeamAuditEntry("Failure", SecurityUser.class, user.getName(), user.getId(), 
                    role.getName(), teamSpace.getName());
            throw e;
        }
        
        if (userRoleForTeam != null) {
            getSession().delete(userRoleForTeam);
            SecurityAuditHelper.saveRemoveUserFromTeamAuditEntry("Success", SecurityUser.class, user.getName(), user.getId(), 
                    role.getName(), teamSpace.getName());
        }
    }

    /**
     * Same three-way match as getGroupRoleForTeam, but with null checks, and it returns whether
     * any link row exists.
     */
    @SuppressWarnings("unchecked")
    public boolean isGroupInRoleForTeam(Group group, Role role, TeamSpace teamSpace) {
        boolean result = false;
        if (group == null) {
            throw new NullPointerException("Group is required");
        }
        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required");
        }
        
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
        criteria.add(Restrictions.eq("group", group));
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        List<GroupRoleForTeam> results = criteria.list();
        
        if (!results.isEmpty()) {
            result = true;
        }
        
        return result;
    }
    
    /**
     * Removes a group's role on a team if the link exists, otherwise it does nothing. As in
     * removeUserFromRole, the lookup runs before the permission check.
     */
    public void removeGroupFromRole(TeamSpace teamSpace, Group group, Role role) {
        GroupRoleForTeam groupRoleForTeam = getGroupRoleForTeam(group, role, teamSpace);
        
        try {
            new SecurityHelper().assertCurrentUserCanManageRoleOnTeam(teamSpace, role);
        }
        catch (SecurityException e) {
            SecurityAuditHelper.saveRemoveUserFromTeamAuditEntry("Failure", Group.class, group.getName(), group.getId(), 
                    role.getName(), teamSpace.getName());
            throw e;
        }
        
        if (groupRoleForTeam != null) {
            getSession().delete(groupRoleForTeam);
            SecurityAuditHelper.saveRemoveUserFromTeamAuditEntry("Success", Group.class, group.getName(), group.getId(), 
                    role.getName(), teamSpace.getName());
        }
    }

	/**
	 * The policy check runs only when both a SecurityPolicy and a UserLookup are configured and
	 * there is a current user who is not flagged with all permissions; in any other case removal
	 * goes ahead with no permission check.
	 */
	@Override
	public void removeResourceFromTeam(TeamSpace teamSpace, SecurityResourceRole role, SecurityResource resource) 
			throws SecurityException {
        SecurityPolicy securityPolicy = SecurityConfiguration.getInstance().getSecurityPolicy();
		UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        if (securityPolicy != null && userLookup != null) {
	        SecurityUser user = userLookup.getCurrentUser();
	        if (user != null && !SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {
	    		try {
                    securityPolicy.assertUserCanRemoveResourceFromTeam(user, resource, teamSpace, role);
                }
                catch (SecurityException e) {
                    SecurityAuditHelper.saveObjectRemovedAsAuditEntry("Failure", SecurityResource.class, resource.getName(), resource.getId(), teamSpace.getName(), role, resource);
                    throw e;
                }
	        }
        }
	    
	    // A null role matches only the link that has no resource role; see getResourceForTeam.
	    ResourceForTeam resourceForTeam = getResourceForTeam(role, resource, teamSpace);
	    if (resourceForTeam != null) {
	        getSession().delete(resourceForTeam);
	        SecurityAuditHelper.saveObjectRemovedAsAuditEntry("Success", SecurityResource.class, resource.getName(), resource.getId(), teamSpace.getName(), role, resource);
	    }
	}

	/**
	 * Links a resource to a team, optionally under a resource role (null is allowed), and returns
	 * the new or existing link. Permission checks use the same gating as removeResourceFromTeam.
	 * An existing link is returned without an audit entry.
	 */
	public ResourceForTeam addResourceRoleForResourceToTeam(SecurityResourceRole resourceRole, SecurityResource resource, 
			TeamSpace team) throws SecurityException {
		if (resource == null) {
	        throw new NullPointerException("Resource is required");
	    }
	    
	    if (team == null) {
	        throw new NullPointerException("TeamSpace is required");
	    }
	    
		// The debug message is built only when debug logging is on; the new Exception adds a stack
		// trace showing who requested the addition.
		if (log.isDebugEnabled()) {
			StringBuilder message = new StringBuilder();
			
			message.append("Adding resource ").append(resource.getName()).append(":").append(resource.getId());
			message.append(" to team ").append(team.getName()).append(":").append(team.getId());
			if (resourceRole != null) {
				message.append(" with role ").append(resourceRole.getName()).append(":").append(resourceRole.getId());
			}
	    	
			log.debug(message.toString(), new Exception());
		}
	    
		SecurityPolicy securityPolicy = SecurityConfiguration.getInstance().getSecurityPolicy();
		UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        if (securityPolicy != null && userLookup != null) {
	        SecurityUser user = userLookup.getCurrentUser();
	        if (user != null && !SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {
	            try {
	                securityPolicy.assertUserCanAddResourceToTeam(user, resource, team, resourceRole);
	            }
	            catch (SecurityException e) {
	                SecurityAuditHelper.saveObjectAddedAsAuditEntry("Failure", SecurityResource.class, resource.getName(), resource.getId(), team.getName(), resourceRole, resource);
	                throw e;
	            }
	        }
        }
	    
	    ResourceForTeam resourceForTeam = null;
        // A resource that isNew cannot have saved links yet, so the lookup query is skipped and a
        // new link is always saved.
        if (!resource.isNew()) {
            resourceForTeam = getResourceForTeam(resourceRole, resource, team);
        }
	    
	    if (resource.isNew() || resourceForTeam == null) {
	        resourceForTeam = new ResourceForTeam(resourceRole, resource, team);
	        getSession().save(resourceForTeam);
	        
	        SecurityAuditHelper.saveObjectAddedAsAuditEntry("Success", SecurityResource.class, resource.getName(), resource.getId(), team.getName(), resourceRole, resource);
	    }
	    
	    return resourceForTeam;
	}

    /**
     * Finds the first link row for this resource role, resource and team, or returns null. A null
     * role is matched with IS NULL because a plain SQL equality against null matches no rows.
     */
    private ResourceForTeam getResourceForTeam(SecurityResourceRole resourceRole, SecurityResource resource, 
                    TeamSpace teamSpace) {
        ResourceForTeam result = null;
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        if (resourceRole == null) {
            criteria.add(Restrictions.isNull("resourceRole"));
        }
        else {
            criteria.add(Restrictions.eq("resourceRole", resourceRole));
        }
        criteria.add(Restrictions.eq("resource", resource));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        
        @SuppressWarnings("unchecked")
        List<ResourceForTeam> results = criteria.list();
        // Only the first row is used; any further matching rows are ignored.
        if (!results.isEmpty()) {
            result = results.get(0);
        }
        
        return result;
    }

    /**
     * Finds the group's link for this role on this team, or returns null; addGroupToTeam uses it
     * to reject duplicates and removeGroupFromRole uses it to find the row to delete.
     */
    private GroupRoleForTeam getGroupRoleForTeam(Group group, Role role, TeamSpace teamSpace) {
        GroupRoleForTeam result = null;
        
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        criteria.add(Restrictions.eq("group", group));
        criteria.add(Restrictions.eq("role", role));
        
        @SuppressWarnings("unchecked")
        List<GroupRoleForTeam> results = criteria.list();
        if (!results.isEmpty()) {
            result = results.get(0);
        }    
        
        return result;      
    }
    
    /**
     * Ghosted users are rejected with a RuntimeException before the query, so addUserToTeam and
     * removeUserFromRole fail for them; a null user passes the guard and the query runs with it.
     */
    private UserRoleForTeam getUserRoleForTeam(SecurityUser user, Role role, TeamSpace teamSpace) {
        UserRoleForTeam result = null;
        
        if (user != null && user.isGhosted()) {
            throw new RuntimeException("User is ghosted");
        }
        
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        criteria.add(Restrictions.eq("user", user));
        criteria.add(Restrictions.eq("role", role));
        
        @SuppressWarnings("unchecked")
        List<UserRoleForTeam> results = criteria.list();
        if (!results.isEmpty()) {
            result = results.get(0);
        }    
        
        return result;
    } 

}
