/*
 * Creates, deletes and looks up Action entities through the Hibernate session, and keeps three
 * per-thread lookup caches: by name, by name and resource type, and by user and resource type.
 * Each cache sits in a ThreadLocal and records the session it was built under. It is rebuilt when
 * absent or when the session has changed, and when a TxManager exists it is cleared by work queued
 * to run when the transaction finishes. The role-based queries ask the role factory for the
 * group's or user's roles and query RoleAction in batches of at most 500 roles. They then merge
 * the matching actions and sort them with NamedComparator. The create and delete methods act on
 * the session directly and do not touch the caches.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Action;
import com.torrotix.security.Group;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.RoleActionComparator;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.ActionFactory;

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

public class HibernateActionFactory
    extends HibernateBaseFactory
    implements ActionFactory {
    private static Logger log = Logger.getLogger(HibernateActionFactory.class);

    /**
     * Holds the three caches for the enclosing factory; every lookup first fetches the calling
     * thread's cache for the current session, so entries never cross threads.
     */
    private class ActionCache {

        /**
         * Composite map key; both fields must be non-null, because hashCode and equals dereference
         * them and would throw NullPointerException otherwise.
         */
        private class NameAndTypeKey {
            private String name;
            private SecurityResourceType type;

            public NameAndTypeKey(String name, SecurityResourceType type) {
                this.name = name;
                this.type = type;
            }

            /**
             * Seeds with 47 and folds in each field with multiplier 37; for example, a name hash
             * of 1 and a type hash of 2 give 37*47+1 = 1740, then 37*1740+2 = 64382.
             */
            public int hashCode() {
                int hashCode = 47;
                hashCode = 37 * hashCode + name.hashCode();
                hashCode = 37 * hashCode + type.hashCode();
                return hashCode;
            }

            /**
             * Equal keys need both an equal name and an equal type, which matches the two fields
             * hashed above.
             */
            public boolean equals(Object other) {
                if (other instanceof NameAndTypeKey) {
                    NameAndTypeKey key = (NameAndTypeKey)other;
                    return name.equals(key.name)
                        && type.equals(key.type);
                }
                else {
                    return false;
                }
            }
        }

        /**
         * Same scheme as NameAndTypeKey but keyed on the user; a null user or type throws
         * NullPointerException as soon as the key is hashed.
         */
        private class UserAndTypeKey {
            private SecurityUser user;
            private SecurityResourceType type;

            public UserAndTypeKey(SecurityUser user, SecurityResourceType type) {
                this.user = user;
                this.type = type;
            }

            public int hashCode() {
                int hashCode = 47;
                hashCode = 37 * hashCode + user.hashCode();
                hashCode = 37 * hashCode + type.hashCode();
                return hashCode;
            }

            public boolean equals(Object other) {
                if (other instanceof UserAndTypeKey) {
                    UserAndTypeKey key = (UserAndTypeKey)other;
                    return user.equals(key.user)
                        && type.equals(key.type);
                }
                else {
                    return false;
                }
            }
        }

        /**
         * The session captured at construction is what getActionByNameAndTypeCache compares
         * against to decide whether the cached entries still belong to the current session.
         */
        private class ActionByNameAndTypeCache {
            Session sess;
            private Map<NameAndTypeKey, Action> cache;

            public ActionByNameAndTypeCache() {
                sess  = getSession();
                cache = new HashMap<NameAndTypeKey, Action>();
            }

            public synchronized Action get(String name, SecurityResourceType type) {
                return cache.get(new NameAndTypeKey(name, type));
            }

            public synchronized void put(String name, SecurityResourceType type, Action act) {
                cache.put(new NameAndTypeKey(name, type), act);
            }
        }

        /**
         * Holds whole result lists; the outer ActionCache copies lists going in and out, so this
         * map's lists are never shared with callers.
         */
        private class ActionByUserAndTypeCache {
            Session sess;
            private Map<UserAndTypeKey, List<Action>> cache;

            public ActionByUserAndTypeCache() {
                sess  = getSession();
                cache = new HashMap<UserAndTypeKey, List<Action>>();
            }

            public synchronized List<Action> get(SecurityUser user, SecurityResourceType type) {
                return cache.get(new UserAndTypeKey(user, type));
            }

            public synchronized void put(SecurityUser user, SecurityResourceType type, List<Action> act) {
                cache.put(new UserAndTypeKey(user, type), act);
            }
        }

        /**
         * Keyed on name alone, so one entry serves every resource type that shares that name.
         */
        private class ActionByNameCache {
            Session sess;
            private Map<String, Action> cache;

            public ActionByNameCache() {
                sess  = getSession();
                cache = new HashMap<String, Action>();
            }

            public synchronized Action get(String name) {
                return cache.get(name);
            }

            public synchronized void put(String name, Action act) {
                cache.put(name, act);
            }
        }

        /**
         * Each thread sees its own value, which is null until the matching create method installs
         * a cache.
         */
        private ThreadLocal<ActionByNameAndTypeCache> actByNameTypeCache = new ThreadLocal<ActionByNameAndTypeCache>();
        private ThreadLocal<ActionByUserAndTypeCache> actByUserTypeCache = new ThreadLocal<ActionByUserAndTypeCache>();
        private ThreadLocal<ActionByNameCache> actByNameCache = new ThreadLocal<ActionByNameCache>();

        /**
         * Installs a fresh, empty cache for this thread; with a TxManager, the queued finally work
         * clears the ThreadLocal so entries do not outlive the transaction, and without one the
         * cache lasts until the session changes.
         */
        private ActionByNameAndTypeCache createActionByNameAndTypeCache() {
            ActionByNameAndTypeCache cache = new ActionByNameAndTypeCache();
            actByNameTypeCache.set(cache);

            TxManager txman = getTxManager();
            if (txman != null) {
                txman.queueFinallyWork(new Runnable() {
                    public void run() {
                        actByNameTypeCache.set(null);
                    }
                });
            }

            return cache;
        }

        /**
         * Reuses the thread's cache only if it was built under the session now in use; on a
         * mismatch with a TxManager present, the finally work evidently did not run, so a stack
         * trace is logged before the cache is replaced.
         */
        private ActionByNameAndTypeCache getActionByNameAndTypeCache() {
            ActionByNameAndTypeCache cache = actByNameTypeCache.get();
            if (cache == null) {
                cache = createActionByNameAndTypeCache();
            }
            else if (!cache.sess.equals(getSession())) {
                if (getTxManager() != null) {
                    log.error("BUG: Cache accessed from 2 different sessions. Invalidating cache.", new Exception());
                }
                cache = createActionByNameAndTypeCache();
            }
            return cache;
        }

        /**
         * Returns null both on a miss and when null was stored, so callers cannot tell the two
         * apart.
         */
        public Action getActionByNameAndType(String name, SecurityResourceType type) {
            return getActionByNameAndTypeCache().get(name, type);
        }

        public void putActionByNameAndType(String name, SecurityResourceType type, Action act) {
            getActionByNameAndTypeCache().put(name, type, act);
        }

        private ActionByNameCache createActionByNameCache() {
            ActionByNameCache cache = new ActionByNameCache();
            actByNameCache.set(cache);

            TxManager txman = getTxManager();
            if (txman != null) {
                txman.queueFinallyWork(new Runnable() {
                    public void run() {
                        actByNameCache.set(null);
                    }
                });
            }

            return cache;
        }

        /**
         * Same lifecycle as the name-and-type cache: created lazily and replaced when the session
         * differs.
         */
        private ActionByNameCache getActionByNameCache() {
            ActionByNameCache cache = actByNameCache.get();
            if (cache == null) {
                cache = createActionByNameCache();
            }
            else if (!cache.sess.equals(getSession())) {
                if (getTxManager() != null) {
                    log.error("BUG: Cache accessed from 2 different sessions. Invalidating cache.", new Exception());
                }
                cache = createActionByNameCache();
            }
            return cache;
        }

        public Action getActionByName(String name) {
            return getActionByNameCache().get(name);
        }

        public void putActionByName(String name, Action act) {
            getActionByNameCache().put(name, act);
        }

        private ActionByUserAndTypeCache createActionByUserAndTypeCache() {
            ActionByUserAndTypeCache cache = new ActionByUserAndTypeCache();
            actByUserTypeCache.set(cache);

            TxManager txman = getTxManager();
            if (txman != null) {
                txman.queueFinallyWork(new Runnable() {
                    public void run() {
                        actByUserTypeCache.set(null);
                    }
                });
            }

            return cache;
        }

        /**
         * Same lifecycle as the other two caches, applied to per-user result lists.
         */
        private ActionByUserAndTypeCache getActionByUserAndTypeCache() {
            ActionByUserAndTypeCache cache = actByUserTypeCache.get();
            if (cache == null) {
                cache = createActionByUserAndTypeCache();
            }
            else if (!cache.sess.equals(getSession())) {
                if (getTxManager() != null) {
                    log.error("BUG: Cache accessed from 2 different sessions. Invalidating cache.", new Exception());
                }
                cache = createActionByUserAndTypeCache();
            }
            return cache;
        }

        /**
         * Returns a copy so that callers may sort or modify it without altering the cached list;
         * null signals a miss.
         */
        public List<Action> getActionsByUserAndType(SecurityUser user, SecurityResourceType type) {
            List<Action> rawResults = getActionByUserAndTypeCache().get(user, type);
            List<Action> results = null;
            if (rawResults != null) {
                results = new ArrayList<Action>(rawResults);
            }
            return results;
        }

        public void putActionsByUserAndType(SecurityUser user, SecurityResourceType type, List<Action> act) {
            // Stores a copy, so later changes to the caller's list do not reach the cache.
            getActionByUserAndTypeCache().put(user, type, new ArrayList<Action>(act));
        }
    }

    /**
     * A single ActionCache per factory; the real storage is per thread and per session inside it.
     */
    private ActionCache actCache = new ActionCache();

    /**
     * @see com.torrotix.security.persistence.ActionFactory#createAction(com.torrotix.security.SecurityResourceType, java.lang.String)
     */
    public Action createAction(SecurityResourceType resourceType, String name) {
        // Delegates with a null category.
        return this.createAction(resourceType, name, null);
    }

    /**
     * @see com.torrotix.security.persistence.ActionFactory#createAction(com.torrotix.security.SecurityResourceType, java.lang.String, java.lang.String)
     */
    public Action createAction(SecurityResourceType resourceType, String name, String category) {
        // PRECONDITIONS
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        if (resourceType == null) {
            throw new NullPointerException("ResourceType is required.");
        }
        
        Action action = new Action(resourceType, name, category);
        // Saves into the current session and returns the same instance.
        getSession().save(action);
        
        return action;
    }

    /**
     * @see com.torrotix.security.persistence.ActionFactory#deleteAction(com.torrotix.security.Action)
     */
    public void deleteAction(Action action) {
        getSession().delete(action);
    }

    /**
     * @see com.torrotix.security.persistence.ActionFactory#getActionById(java.lang.String)
     */
    public Action getActionById(String id) {
        // PRECONDITIONS
        if (id == null) {
            throw new NullPointerException("id");
        }

        // Session.get returns null when no row has this id.
        return (Action)getSession().get(Action.class, id);
    }

    /**
     * @see com.torrotix.security.persistence.ActionFactory#getActionByName(java.lang.String)
     */
    public Action getActionByName(String name) {
        // PRECONDITIONS
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        
        // On a miss, queries by name across all resource types and keeps the first row if several
        // types share the name; an empty result is not cached, so each later miss queries again.
        Action result = actCache.getActionByName(name);
        if (result == null) {
            Criteria criteria = getSession().createCriteria(Action.class);
            criteria.add(Restrictions.eq("name", name));

            @SuppressWarnings("unchecked")
            List<Action> list = criteria.list();
            
            if (!list.isEmpty()) {
                result = list.get(0);
                actCache.putActionByName(name, result);
            }
            
        }

        return result;
    }

    /**
     * @see com.torrotix.security.persistence.ActionFactory#getActionByNameAndResourceType(java.lang.String, 
     * com.torrotix.security.SecurityResourceType)
     */
    public Action getActionByNameAndResourceType(String name, SecurityResourceType type) {
        // PRECONDITIONS
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        if (type == null) {
            throw new NullPointerException("Security object type is required.");
        }
        
        Action act = actCache.getActionByNameAndType(name, type);
        if (act == null) {
            Criteria criteria = getSession().createCriteria(Action.class);
            criteria.add(Restrictions.eq("name", name));
            criteria.add(Restrictions.eq("resourceType", type));
    
            // uniqueResult returns null when nothing matches and throws if more than one action
            // has this name and type.
            act = (Action)criteria.uniqueResult();
            // A null result is stored too, but because get cannot distinguish it from a miss, the
            // query still runs on the next call.
            actCache.putActionByNameAndType(name, type, act);
        }

        return act;
    }

    /**
     * @see com.torrotix.security.persistence.ActionFactory#getAllActionsForRole(com.torrotix.security.Role)
     */
    @SuppressWarnings("unchecked")
    public List<RoleAction> getAllActionsForRole(Role role) {
        Criteria criteria = getSession().createCriteria(RoleAction.class);
        // The join through the action alias can repeat RoleAction rows; the distinct transformer
        // collapses them.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("role", role));
        criteria.createAlias("action", "action");
        criteria.addOrder(Order.asc("action.name"));
        List<RoleAction> result = criteria.list();
        // The database orders by action name, but this sort with RoleActionComparator decides the
        // final order of the list returned.
        Collections.sort(result, new RoleActionComparator());
        return result;
    }

    /**
     * @see com.torrotix.security.persistence.ActionFactory#getAllActionsGroupHasToResource(Group, SecurityResource)
     */
    public List<Action> getAllActionsGroupHasToResource(Group group, SecurityResource resource) {
        // Only the resource's type is used, so every resource of the same type yields the same
        // list.
        return getAllActionsGroupHasToResourceType(group, resource.getResourceType());
    }

    /**
     * @see com.torrotix.security.persistence.ActionFactory#getAllActionsGroupHasToResourceType(Group, SecurityResourceType)
     */
    public List<Action> getAllActionsGroupHasToResourceType(Group group, SecurityResourceType resourcetype) {
        // output
        List<Action> results = new ArrayList<Action>();

        // build list of roles belonging to his group (like top level select)
        List<Role> groupRoleList =
                SecurityConfiguration.getRoleFactory().getAllRolesForGroup(group);

        // With no roles, no query runs and an empty list is returned.
        if (!groupRoleList.isEmpty()) {
            // break query into chunks of 500 max
            while (groupRoleList.size() > 0) {
                // The batch is copied because subList is a view of the list that removeAll shrinks
                // next; for example, 1,200 roles are queried as batches of 500, 500 and 200.
                List<Role> groupRoles =
                        new ArrayList<Role>(groupRoleList.subList(0, Math.min(groupRoleList.size(), 500)));
                // Mutates the role factory's list, so that list must be modifiable; removeAll
                // drops every role equal to one in the batch, so each pass shortens the list and
                // the loop ends.
                groupRoleList.removeAll(groupRoles);
    
                Criteria criteria = getSession().createCriteria(RoleAction.class);
                // The projection returns each matching RoleAction's Action rather than the
                // RoleAction itself.
                criteria.setProjection(Projections.property("action"));
                criteria.add(Restrictions.in("role", groupRoles));
                // The alias lets the restriction filter on the action's resource type.
                Criteria actionAlias = criteria.createAlias("action", "a");
                actionAlias.add(Restrictions.eq("a.resourceType", resourcetype));
    
                // An action reached through several roles is added once.
                for (Action action : (List<Action>) criteria.list()) {
                    if (!results.contains(action)) {
                        results.add(action);
                    }
                }
            }
    
            // Sorted once after all batches, so the order does not depend on how the roles were
            // split.
            Collections.sort(results, new NamedComparator());
        }
        return results;
    }

    /**
     * @see com.torrotix.security.persistence.ActionFactory#getAllActionsUserHasToResource(SecurityUser, SecurityResource)
     */
    public List<Action> getAllActionsUserHasToResource(SecurityUser user, SecurityResource resource) {
        return getAllActionsUserHasToResourceType(user, resource.getResourceType());
    }

    /**
     * @see com.torrotix.security.persistence.ActionFactory#getAllActionsUserHasToResourceType(SecurityUser, SecurityResourceType)
     */
    public List<Action> getAllActionsUserHasToResourceType(SecurityUser user, SecurityResourceType resourcetype) {
        // first check in the cache
        List<Action> results = actCache.getActionsByUserAndType(user, resourcetype);

        // Null means nothing is cached for this user and type in this thread's current session; a
        // cached empty list counts as a hit.
        if (results == null) {
            // build list of roles belonging to him and his groups (like top level select)
            List<Role> userRoleList =
                    SecurityConfiguration.getRoleFactory().getAllRolesForUser(user);

            // The set merges actions that several roles or batches return, relying on Action's
            // equals and hashCode.
            Set<Action> uniqueActions = new HashSet<Action>();
            // break query into chunks of 500 max
            if (!userRoleList.isEmpty()) {
                if (log.isDebugEnabled()) {
                    log.debug("User has " + userRoleList.size() + " roles.");
                }
                
                while (userRoleList.size() > 0) {
        
                    List<Role> userRoles =
                            new ArrayList<Role>(userRoleList.subList(0, Math.min(userRoleList.size(), 500)));
                    userRoleList.removeAll(userRoles);
        
                    Criteria criteria = getSession().createCriteria(RoleAction.class);
                    criteria.setProjection(Projections.property("action"));
        
                    criteria.add(Restrictions.in("role", userRoles));
                    criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
                    Criteria actionAlias = criteria.createAlias("action", "a");
                    actionAlias.add(Restrictions.eq("a.resourceType", resourcetype));
                    uniqueActions.addAll(criteria.list());
                }
    
                // The HashSet gives no defined order, hence the sort by name.
                results = new ArrayList<Action>(uniqueActions);
                Collections.sort(results, new NamedComparator());

                if (log.isDebugEnabled()) {
                    for (Action action : results) {
                        log.debug("User has action: " + action.getName());
                    }
                }

                // Cached only when the user has roles, and the stored copy is independent of the
                // list returned here.
                actCache.putActionsByUserAndType(user, resourcetype, results);
            }
            else {
                // A user with no roles gets a fresh empty list that is not cached, so the next
                // call asks the role factory again.
                results = new ArrayList<Action>();
            }
        }

        return results;
    }
}
