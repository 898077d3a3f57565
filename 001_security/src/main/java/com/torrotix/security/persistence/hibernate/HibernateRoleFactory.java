/*
 * Stores and looks up roles through a Hibernate session. It creates roles, deletes them outright
 * or soft-deletes ("ghosts") them, grants and revokes actions, and answers which roles reach a
 * user, group or team. Every method that changes data first asserts that the current user can
 * manage security. Most of them also write a Failure audit entry before rethrowing, and a Success
 * entry once the change is made. Lookups run Criteria over the RoleAction, UserRoleForTeam and
 * GroupRoleForTeam link entities, project out the role and re-sort by NamedComparator. Only
 * getAllRolesForUser reads and fills the per-thread RoleCache, which is tied to the session that
 * was current when each thread's map was created.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Action;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.RoleActionComparator;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;
import com.torrotix.security.persistence.RoleFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Session access comes from the base factory's getSession(), and the optional transaction hook
 * from getTxManager(); every query and save here goes through whatever session that returns at the
 * moment of the call.
 */
public class HibernateRoleFactory extends HibernateBaseFactory implements RoleFactory {

    private static final Logger log =  Logger.getLogger(HibernateRoleFactory.class);

    /**
     * Per-thread memo of the combined role lists built by getAllRolesForUser. Each thread's map is
     * bound to one session, so roles loaded under one session are not handed out under another.
     */
    private class RoleCache {
        /**
         * One thread's map from user to role list. It records the session that was current when it
         * was built, so later callers can tell whether it is stale.
         */
        private class UserRoleListCache {
            /**
             * Captured once in the constructor and compared with equals() against the current
             * session in getUserRoleListCache.
             */
            Session sess;
            private Map<SecurityUser, List<Role>> cache;
            
            public UserRoleListCache() {
                sess = getSession();
                cache = new HashMap<SecurityUser, List<Role>>();
            }
            
            public synchronized List<Role> get(SecurityUser user) {
                return this.cache.get(user);
            }
            
            public synchronized void put(SecurityUser user, List<Role> result) {
                this.cache.put(user, result);
            }
        }
        
        /**
         * Holds at most one map per thread. The slot is emptied by the finally work queued on the
         * TxManager, or replaced when a different session is seen.
         */
        private ThreadLocal<UserRoleListCache> userRoleListCache = new ThreadLocal<UserRoleListCache>();
        
        /**
         * Installs a fresh map for the calling thread. When a TxManager exists, it also queues
         * work that nulls the slot at the transaction's finally stage, so the next transaction on
         * this thread starts with an empty map. With no TxManager nothing is queued, and the map
         * lives until a different session is detected.
         */
        private UserRoleListCache createUserRoleListCache() {
            UserRoleListCache cache = new UserRoleListCache();
            userRoleListCache.set(cache);

            TxManager txman = getTxManager();
            if (txman != null) {
                txman.queueFinallyWork(new Runnable() {
                    @Override
                    public void run() {
                        userRoleListCache.set(null);
                    }
                });
            }
            return cache;
        }
        
        /**
         * Returns this thread's map. It is created on first use, and replaced when it was built
         * under a session that differs from what getSession() returns now.
         */
        private UserRoleListCache getUserRoleListCache() {
            UserRoleListCache cache = userRoleListCache.get();
            if (cache == null) {
                cache = createUserRoleListCache();
            }
            else if (!cache.sess.equals(getSession())) {
                // The cache belongs to another session; replace it.
                if (getTxManager() != null) {
                    // The error is logged only when a TxManager exists, and the new Exception is
                    // there just to put the calling stack in the log. Without a TxManager no
                    // clearing work was queued, so a map from an earlier session is replaced here
                    // without logging.
                    log.error("BUG: Cache accessed from 2 different sessions. Invalidating cache.", new Exception());
                }
                cache = createUserRoleListCache();
            }
            return cache;
        }
        
        /**
         * Hands back a copy, so callers can sort or add to it without touching the cached list.
         * Null means nothing was cached for this user under the current session.
         */
        public List<Role> getUserRoles(SecurityUser user) {
            List<Role> returned = getUserRoleListCache().get(user);
            if (returned != null) {
                return new ArrayList<Role>(returned);
            }
            return null;
        }
        
        /**
         * Stores a copy, so later changes to the caller's list do not leak into the cache.
         */
        public void putUserRoles(SecurityUser user, List<Role> result) {
            getUserRoleListCache().put(user, new ArrayList<Role>(result));
        }
    }

    /**
     * One instance per factory; separation between threads comes from the ThreadLocal inside it.
     */
    private RoleCache roleCache = new RoleCache();

    /**
     * Add an Action to a Role, optionally limited to a resource role.
     * @param role a Role
     * @param action an Action
     * @param resourceRole an optional resource role
     * @return the resulting RoleAction
     * @throws SecurityException
     */
    public RoleAction addActionToRole(Role role, Action action, 
            SecurityResourceRole resourceRole) throws SecurityException {
        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        if (action == null) {
            throw new NullPointerException("Action is required");
        }

        // Runs after the null checks because the failure audit entry reads the names and ids of
        // both action and role.
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (SecurityException e) {
            SecurityAuditHelper.savePermissionGrantedAuditEntry(
                    "Failure", Action.class,
                    action.getName(), action.getId(), role.getName());
            throw e;
        }
        
        // A null resourceRole looks up the unrestricted grant, so a role can hold the same action
        // once unrestricted and once per resource role. Only an exact duplicate of role, action
        // and resource role is refused.
        RoleAction roleActionResourceRole = getRoleAction(role, action, resourceRole);
        if (roleActionResourceRole != null) {
            throw new SecurityException(
                    "Role %s already had Action %s",
                    role.getName(), action.getName());
        }
        roleActionResourceRole = new RoleAction(role,
                action, resourceRole);
        getSession().save(roleActionResourceRole);

        SecurityAuditHelper.savePermissionGrantedAuditEntry(
                "Success", Action.class,
                action.getName(), action.getId(), role.getName());
        return roleActionResourceRole;
    }

    /**
     * Create a new Role.
     * @param name the Role name
     * @return the new Role
     * @throws SecurityException
     */
    public Role createRole(String name)
    throws SecurityException {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }

        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (SecurityException e) {
            SecurityAuditHelper.saveCreateAuditEntry(
                    "Failure", Role.class,
                    name, null);
            throw e;
        }
        
        // roleIsLiving goes through getRoleByName, which only finds roles with ghostedDate 0. A
        // name still held by a ghosted role can therefore be used again.
        if (roleIsLiving(name)) {
            throw new SecurityException("Role '%s' already exists", name);
        }
        
        Role role = new Role(name);
        getSession().save(role);

        SecurityAuditHelper.saveCreateAuditEntry(
                "Success", Role.class,
                name, role.getId());

        return role;
    }

    public void deleteRole(Role role) throws SecurityException {
        if (role == null) {
            throw new NullPointerException("Role was null");
        }
        // Checked before the permission check, so a role that is not deletable is refused without
        // any audit entry.
        if (!SecurityConfiguration.getInstance().isDeletable(role.getId())) {
            throw new SecurityException("Role '%s' cannot be deleted from the database.", role.getName());
        }
        
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (SecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry(
                    "Failure", Role.class,
                    role.getName(), role.getId());
            throw e;
        }
        
        // remove this role from all roleactionresourceroles
        Criteria deleteRoleActionResourceRolesCriteria =
            getSession().createCriteria(RoleAction.class);
        deleteRoleActionResourceRolesCriteria.add(
                Restrictions.eq("role", role));
        List<RoleAction> deleteRoleActionResourceRolesList =
            deleteRoleActionResourceRolesCriteria.list();
        // Link rows are loaded and deleted one at a time through the session, unlike the bulk HQL
        // deletes used by ghostRole.
        for (RoleAction rarr : deleteRoleActionResourceRolesList) {
            getSession().delete(rarr);
        }
        
        // remove this role from all userroleforteams
        Criteria deleteUserRoleForTeamsCriteria =
            getSession().createCriteria(UserRoleForTeam.class);
        deleteUserRoleForTeamsCriteria.add(Restrictions.eq("role", role));
        List<UserRoleForTeam> deleteUserRoleForTeamsList =
            deleteUserRoleForTeamsCriteria.list();
        for (UserRoleForTeam urft : deleteUserRoleForTeamsList) {
            getSession().delete(urft);
        }
        
        // remove this role from all grouproleforteams
        Criteria deleteGroupRoleForTeamsCriteria =
            getSession().createCriteria(GroupRoleForTeam.class);
        deleteGroupRoleForTeamsCriteria.add(Restrictions.eq("role", role));
        List<GroupRoleForTeam> deleteGroupRoleForTeamsList =
            deleteGroupRoleForTeamsCriteria.list();
        for (GroupRoleForTeam grft : deleteGroupRoleForTeamsList) {
            getSession().delete(grft);
        }
        
        // Deleted only after all three kinds of link rows, so none of them still refers to this
        // role.
        getSession().delete(role);

        // Name and id are read from the in-memory object, which still holds them after the delete.
        SecurityAuditHelper.saveDeleteAuditEntry(
                "Success", Role.class,
                role.getName(), role.getId());
    }

    /**
     * Perform a soft delete on the Role, deleting all associations to
     * Actions and Teams.
     * @param role
     */
    public void ghostRole(Role role) {
        if (role == null) {
            throw new NullPointerException("Role was null");
        }
        
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (SecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry(
                    "Failure", Role.class,
                    role.getName(), role.getId());
            throw e;
        }
        
        // delete all actions
        deleteAllActionsForRole(role);
        // Bulk HQL deletes go straight to the database and bypass the session's loaded objects and
        // cascades. This one and the next remove every team assignment of the role, for users and
        // for groups.
        Query deleteUserRoleOnTeam = this.getSession().createQuery(
                "delete from UserRoleForTeam urft where urft.role = :role");
        deleteUserRoleOnTeam.setParameter("role", role);
        deleteUserRoleOnTeam.executeUpdate();

        Query deleteGroupRoleOnTeam = this.getSession().createQuery(
                "delete from GroupRoleForTeam grft where grft.role = :role");
        deleteGroupRoleOnTeam.setParameter("role", role);
        deleteGroupRoleOnTeam.executeUpdate();

        // The current time in milliseconds marks the role as ghosted. getAllRoles and
        // getRoleByName only return rows with ghostedDate 0, so any nonzero value hides the role
        // from them.
        long ghostedDate = System.currentTimeMillis();
        Query ghostRoleQuery = this.getSession().createQuery(
                "update Role set ghosted_date = :ghostedDate where id = :id");
        ghostRoleQuery.setParameter("ghostedDate", ghostedDate);
        ghostRoleQuery.setParameter("id", role.getId());
        ghostRoleQuery.executeUpdate();

        // A bulk update does not change the already-loaded Role object, so its fields are set here
        // to match the row just written.
        role.setEnabled(false);
        role.setGhostedDate(ghostedDate);

        SecurityAuditHelper.saveDeleteAuditEntry(
                "Success", Role.class,
                role.getName(), role.getId());
    }

    /**
     * Get the List of all Roles.
     * @return the List of all Roles.
     */
    @SuppressWarnings("unchecked")
    public List<Role> getAllRoles() {
        // Ordered by name in the query, then re-sorted with NamedComparator, which decides the
        // returned order. Ghosted roles are excluded by the ghostedDate 0 restriction.
        Criteria criteria = getSession().createCriteria(Role.class);
        criteria.addOrder(Order.asc("name"));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        List<Role> results = criteria.list();
        Collections.sort(results, new NamedComparator());
        return results;
    }
    
    /**
     * Get a Role by ID.
     * @param id
     * @return the Role with that ID
     */
    public Role getRoleById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        // Hibernate's get returns null when no row has this id. Ghosted roles are returned too,
        // because nothing here filters on ghostedDate.
        return (Role)getSession().get(Role.class, id);
    }

    /**
     * Get a Role by name.
     * @param name
     * @return the Role with that name
     */
    public Role getRoleByName(String name) {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        Role result = null;
        Criteria criteria = getSession().createCriteria(Role.class);
        criteria.add(Restrictions.eq("name", name))
            .add(Restrictions.eq("ghostedDate", 0L));
        @SuppressWarnings("unchecked")
        List<Role> list = criteria.list();
        // Returns the first living match, or null when there is none. The query sets no order, so
        // if several living roles share the name, which one comes first is not fixed.
        if (!list.isEmpty()) {
            result = list.get(0);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public List<Role> getRolesForGroup(Group group) {
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);

        criteria.setProjection(Projections.property("role"));
        criteria.add(Restrictions.eq("group", group));
        
        List<Role> results = criteria.list();
        Collections.sort(results, new NamedComparator());
        return results;
    }
    
    /**
     * Get the List of all Roles that have a role mapping for the given User. 
     * @param user
     * @return the List of all Roles that have a role mapping for the given User 
     */
    @SuppressWarnings("unchecked")
    public List<Role> getRolesForUser(SecurityUser user) {
        if (user == null) {
            throw new NullPointerException("User is required");
        }
        // Ghosted users are refused. Only direct user assignments are read here, and a role held
        // in several teams appears once per team.
        if (user != null && user.isGhosted()) {
            throw new IllegalArgumentException("User is ghosted");
        }
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        
        criteria.setProjection(Projections.property("role"));
        criteria.add(Restrictions.eq("user", user));
        
        List<Role> results = criteria.list();
        Collections.sort(results, new NamedComparator());
        return results;
    }
    
    /**
     * Remove an Action from a Role. 
     * @param role
     * @param action
     */
    public void removeActionFromRole(Role role, Action action, 
            SecurityResourceRole resourceRole) {
        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        if (action == null) {
            throw new NullPointerException("Action is required");
        }
        
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (SecurityException e) {
            SecurityAuditHelper.savePermissionRevokedAuditEntry(
                    "Failure", Action.class,
                    action.getName(), action.getId(), role.getName());
            throw e;
        }
        
        RoleAction roleActionResourceRole = getRoleAction(role, action, resourceRole);
        // A grant that does not exist is ignored silently and produces no Success audit entry.
        if (roleActionResourceRole != null) {
            getSession().delete(roleActionResourceRole);
            
            SecurityAuditHelper.savePermissionRevokedAuditEntry(
                    "Success", Action.class,
                    action.getName(), action.getId(), role.getName());
        }
    }
    
    /**
     * Determine if a Role with the given name exists.
     * @param name a Role name.
     * @return true if a Role with that name exists.
     */
    public boolean roleExists(String name) {
        // True only for a living role, because getRoleByName only matches ghostedDate 0.
        boolean result = false;
        Role role = getRoleByName(name);
        if (role != null) {
            result = true;
        }
        return result;
    }

    /**
     * Determine if a Role with the given name exists and is not ghosted.
     * @param name a Role name.
     * @return true if a non-ghosted Role with that name exists.
     */
    public boolean roleIsLiving(String name) {
        boolean result = false;
        Role role = getRoleByName(name);
        // The found role is also checked with isGhosted(), on top of the ghostedDate filter in
        // getRoleByName.
        if (role != null && !role.isGhosted()) {
            result = true;
        }
        return result;
    }

    /**
     * Create a RoleAction for a Role, Action and ResourceRole.
     * @param role a Role
     * @param action an Action
     * @param resourceRole a ResourceRole
     * @return the new RoleAction entity.
     * @throws SecurityException
     */
    public RoleAction createRoleActionResourceRole(Role role, Action action,
            SecurityResourceRole resourceRole) throws SecurityException {
        if (role == null) {
            throw new NullPointerException("Role is required.");
        }
        if (action == null) {
            throw new NullPointerException("Action is required.");
        }
        if (resourceRole == null) {
            throw new NullPointerException("ResourceRole is required.");
        }
        // Existence is tested by name, so any living role with that name passes, and a ghosted one
        // fails.
        if (!roleExists(role.getName())) {
            throw new SecurityException("Role '%s' does not exist", role.getName());
        }

        // Unlike addActionToRole, this path requires a resource role, does not look for an
        // existing grant and writes no audit entries.
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        RoleAction roleActionResourceRole = new RoleAction(role,
                action, resourceRole);
        getSession().save(roleActionResourceRole);

        return roleActionResourceRole;
    }

    @SuppressWarnings("unchecked")
    public List<Role> getAllRolesForGroup(Group group) {
        Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);

        groupCriteria.setProjection(Projections.property("role"));
        groupCriteria.add(Restrictions.eq("group", group));

        List<Role> groupRoles = groupCriteria.list();
        Collections.sort(groupRoles, new NamedComparator());

        return groupRoles;
    }
    
    @SuppressWarnings("unchecked")
    public List<Role> getAllRolesForGroupInTeam(TeamSpace team, Group group) {
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);

        criteria.setProjection(Projections.property("role"));
        criteria.add(Restrictions.eq("group", group));
        criteria.add(Restrictions.eq("teamSpace", team));
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        
        List<Role> results = criteria.list();
        Collections.sort(results, new NamedComparator());
        return results;
    }

    @SuppressWarnings("unchecked")
    public List<Role> getAllRolesForTeam(TeamSpace team) {
        Criteria userRoleCriteria = getSession().createCriteria(UserRoleForTeam.class); 

        userRoleCriteria.setProjection(Projections.distinct(Projections.property("role")));
        userRoleCriteria.add(Restrictions.eq("teamSpace", team));
        userRoleCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        // A HashSet merges roles reached through user assignments and through group assignments,
        // so a role assigned both ways appears once. The set's iteration order is thrown away by
        // the final sort.
        Set<Role> results = new HashSet<Role>();
        results.addAll(userRoleCriteria.list());

        Criteria groupRoleCriteria = getSession().createCriteria(GroupRoleForTeam.class);

        groupRoleCriteria.setProjection(Projections.distinct(Projections.property("role"))); 
        groupRoleCriteria.add(Restrictions.eq("teamSpace", team));
        groupRoleCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        
        results.addAll(groupRoleCriteria.list());
        
        List<Role> resultsList = new ArrayList<Role>();
        resultsList.addAll(results);
        
        Collections.sort(resultsList, new NamedComparator());
        return resultsList;
    }

    @SuppressWarnings("unchecked")
    public List<Role> getAllRolesForUser(SecurityUser user) {
        // On a cache hit the result is a copy of what this thread cached earlier under the same
        // session.
        List<Role> userRoles = roleCache.getUserRoles(user);
        
        if (userRoles == null) {
            Criteria userCriteria = getSession().createCriteria(UserRoleForTeam.class);

            userCriteria.setProjection(Projections.property("role"));
            // Direct assignments of the user in any team.
            userCriteria.add(Restrictions.eq("user", user));
            
            userRoles = userCriteria.list();
            
            Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);

            groupCriteria.setProjection(Projections.property("role"));
            // Joins each GroupRoleForTeam to its group and that group's users, so every role
            // granted to a group containing the user is found, matched on user id.
            Criteria groupAlias = groupCriteria.createAlias("group", "g");
            groupAlias.createAlias("g.users", "u");
            groupAlias.add(Restrictions.eq("u.id", user.getId()));
            
            // Appended to a list, not a set, so a role appears once per link row. For example, a
            // role held directly in two teams and also through one group appears three times.
            userRoles.addAll(groupCriteria.list());
            
            Collections.sort(userRoles, new NamedComparator());

            // cached per thread for the current session
            roleCache.putUserRoles(user, userRoles);
        }

        // On a cache miss, the list just built is returned itself, while the cache keeps its own
        // copy.
        return userRoles;
    }
    
    @SuppressWarnings("unchecked")
    public List<Role> getAllRolesForUserInTeam(TeamSpace team, SecurityUser user) {
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);

        criteria.setProjection(Projections.property("role"));
        criteria.add(Restrictions.eq("user", user));
        criteria.add(Restrictions.eq("teamSpace", team));
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        List<Role> userResults = criteria.list();
        
        // The set removes duplicates between direct and group assignments within this one team.
        Set<Role> resultSet = new HashSet<Role>();
        resultSet.addAll(userResults);
        
        Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        
        groupCriteria.setProjection(Projections.property("role"));
        groupCriteria.add(Restrictions.eq("teamSpace", team));
        Criteria groupAlias = groupCriteria.createAlias("group", "g");
        groupAlias.createAlias("g.users", "u");
        // Group membership is matched on the user's id, as in getAllRolesForUser.
        groupAlias.add(Restrictions.eq("u.id", user.getId()));
        
        List<Role> groupResults = groupCriteria.list();
        
        resultSet.addAll(groupResults);
        
        List<Role> resultList = new ArrayList<Role>();
        resultList.addAll(resultSet);
        Collections.sort(resultList, new NamedComparator());
        
        return resultList;
    }
    
    /**
     * Return all Roles that have the given Action.
     * @param action an Action
     * @return all Roles that have the given Action.
     */
    @SuppressWarnings("unchecked")
    public List<Role> getAllRolesWithAction(Action action) {
        Criteria criteria = getSession().createCriteria(RoleAction.class);
        // The distinct projection yields each role once, however many resource roles its grants of
        // this action carry.
        criteria.setProjection(Projections.distinct(Projections.property("role")));
        criteria.add(Restrictions.eq("action", action));
        
        List<Role> results = criteria.list();
        Collections.sort(results, new NamedComparator());
        
        return results;
    }
    
    /**
     * Get a RoleAction for the given Role, Action, and ResourceRole
     *
     * @param role a Role
     * @param action an Action
     * @param resourceRole an optional ResourceRole
     * @return the matching RoleAction, or null
     */
    public RoleAction getRoleAction(Role role, Action action, 
            SecurityResourceRole resourceRole) {
        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        if (action == null) {
            throw new NullPointerException("Action is required");
        }
        RoleAction result = null;
        Criteria criteria = getSession().createCriteria(RoleAction.class);
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("action", action));
        // A null resourceRole selects the unrestricted grant with IS NULL instead of an equality
        // test.
        if (resourceRole == null) {
            criteria.add(Restrictions.isNull("resourceRole"));
        }
        else {
            criteria.add(Restrictions.eq("resourceRole", resourceRole));
        }
        @SuppressWarnings("unchecked")
        List<RoleAction> list = criteria.list();
        
        // Only the first row is returned; a second matching row would be ignored.
        if (!list.isEmpty()) {
            result = list.get(0);
        }
        return result;
    }
    
    /**
     * Get a List of RoleActions for the given Role and Action. 
     * @param role
     * @param action
     * @return a List of RoleActions for the given Role and Action 
     */
    @SuppressWarnings("unchecked")
    public List<RoleAction> getRoleActions(Role role, Action action) {
        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        if (action == null) {
            throw new NullPointerException("Action is required");
        }
    
        // No resource-role restriction is applied, so the unrestricted grant and every grant
        // limited to a resource role come back together, ordered by RoleActionComparator.
        Criteria criteria = getSession().createCriteria(RoleAction.class);
        
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("action", action));
        
        List<RoleAction> list = criteria.list();
        
        Collections.sort(list, new RoleActionComparator());
        
        return list;
    }

    /**
     * Asserts permission itself, so when ghostRole calls it the check runs a second time. It
     * writes no audit entry.
     */
    public void deleteAllActionsForRole(Role role) throws SecurityException {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        // The list comes from the action factory held by SecurityConfiguration, which
        // configureStandardFactories sets to a HibernateActionFactory.
        List<RoleAction> actions = SecurityConfiguration.getActionFactory()
                                                        .getAllActionsForRole(role);
        // Also taken out of the role, whose cascade would otherwise save them again on flush.
        role.getActions().removeAll(actions);
        for (RoleAction action : actions) {
            getSession().delete(action);
        }
    }
}
