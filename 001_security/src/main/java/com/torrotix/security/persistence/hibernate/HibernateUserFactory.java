/*
 * Looks up, creates, deletes and ghosts security users through a Hibernate session, and answers
 * whether a user holds a role or may perform an action on a resource. Membership queries combine
 * direct user-role-on-team links with roles a user inherits through group membership, remove
 * duplicates with sets and sort with NamedComparator. checkUserAccess stores each answer in a
 * per-thread cache tied to the current session, which the transaction manager clears when its work
 * finishes. Mutating operations first check that the current user can manage security and write a
 * success or failure audit entry. Ghosting and password changes go through native SQL updates on
 * the user table, so the loaded user object is patched by hand afterwards.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.commons.net.NetUtils;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Action;
import com.torrotix.security.AuthToken;
import com.torrotix.security.AuthenticationRealm;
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
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;
import com.torrotix.security.persistence.ResourceFactory;
import com.torrotix.security.persistence.UserFactory;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;

/**
 * The Hibernate specific implementation of the UserFactory
 */
public class HibernateUserFactory extends HibernateBaseFactory implements UserFactory {
    private static final Logger log = Logger.getLogger(HibernateUserFactory.class);
    
    /**
     * Contains the ephemeral cache used by a thread to cache a user's rights on an action on a resource.
     *
     */
    private class UserCache {
        /**
         * A class for building a key out of a user+action+resource for use in maps.
         */
        private class UserActionAndResourceKey {
            /**
             * The three parts of the key must all be non-null, which the constructor enforces, so
             * hashCode and equals can call methods on them without checks.
             */
            SecurityUser user;
            Action action;
            SecurityResource resource;
            
            @Override
            public int hashCode() {
                // Combines the three parts in a fixed order: if action, resource and user hashed
                // to 1, 2 and 3, the result would be 31*1+1=32, then 31*32+2=994, then
                // 31*994+3=30817.
                final int prime = 31;
                int result = 1;
                result = prime * result + action.hashCode();
                result = prime * result + resource.hashCode();
                result = prime * result + user.hashCode();
                return result;
            }

            @Override
            public boolean equals(Object obj) {
                // Two keys are equal only when user, action and resource are each equal by their
                // own equals, matching the fields used in hashCode.
                if(obj instanceof UserActionAndResourceKey) {
                    UserActionAndResourceKey other = (UserActionAndResourceKey)obj;
                    return user.equals(other.user) && action.equals(other.action) && resource.equals(other.resource);
                }
                else
                    return false;
            }

            public UserActionAndResourceKey(SecurityUser user, Action action, SecurityResource resource) {
                // Rejecting nulls here keeps every key usable in a HashMap, because hashCode and
                // equals call methods on all three fields.
                if(user == null)
                    throw new IllegalArgumentException("User must be non null");
                if(action == null)
                    throw new IllegalArgumentException("Action must be non null");
                if(resource == null)
                    throw new IllegalArgumentException("Resource must be non null");
                this.user = user;
                this.action = action;
                this.resource = resource;
            }
        }

        /**
         * The implementation of a user+action+resource key -> boolean mapping. Will store an explicit true/false value.
         */
        private class UserAccessCheckCache {
            /**
             * getUserAccessCheckCache compares this session with the current one and discards the
             * cache when they differ, so cached answers are not reused once the session changes.
             */
            Session sess;
            /**
             * Holds explicit true and false answers; a missing key means the check has not been
             * made yet.
             */
            private Map<UserActionAndResourceKey, Boolean> cache;

            public UserAccessCheckCache() {
                sess= getSession();
                cache = new HashMap<>();
            }

            /**
             * Retrieves an entry from the cache, if any exists.
             * @param user
             * @param action
             * @param resource
             * @return null if no value exists (!)
             */
            public synchronized Boolean get(SecurityUser user, Action action, SecurityResource resource) {
                // A fresh key object is built for each lookup; it still finds a stored entry
                // because keys compare by value.
                return cache.get(new UserActionAndResourceKey(user, action, resource));
            }

            /**
             * Puts an entry into the cache
             * @param user
             * @param action
             * @param resource
             * @param result 
             */
            public synchronized void put(SecurityUser user, Action action, SecurityResource resource, boolean result) {
                // Overwrites any earlier answer for the same user, action and resource.
                cache.put(new UserActionAndResourceKey(user, action, resource), result);
            }
        }

        // Note on synchronisation: the ThreadLocal provides synchronisation over each thread and within the cache
        // itself. Technically a map must be synchronized for stable iterator behaviour but since iteration over
        // this cache is not supported it should be considered thread safe at this level.

        private ThreadLocal<UserAccessCheckCache> userAccessCheckCache = new ThreadLocal<UserAccessCheckCache>();
        
        /**
         * Creates and returns a reference to a new UserAccessCheckCache.
         * Flushes any existing cache.
         * @return the new cache, stored on the current thread
         */
        private UserAccessCheckCache createUserAccessCheckCache() {
            // The new cache replaces any cache already on this thread, so earlier answers are
            // dropped.
            UserAccessCheckCache cache = new UserAccessCheckCache();
            userAccessCheckCache.set(cache);
            // When a transaction manager is present, work queued for its finally phase removes the
            // cache from the thread, so the next transaction starts empty; without a manager the
            // cache stays on the thread until a different session is seen.
            TxManager txman = getTxManager();
            if(txman!=null) {
                txman.queueFinallyWork(new Runnable() {
                    @Override
                    public void run() {
                        // Sets the thread slot to null rather than clearing the map, so the next
                        // access creates a new cache bound to the session current at that time.
                        userAccessCheckCache.set(null);
                    }
                });
            }
            return cache;
        }
        
        /**
         * Get the UserAccessCheckCache from the local thread if any exists, or a new one if the cache was not present
         * @return a UserAccessCheckCache. If no cache was present, a new one will be created, stored on the current
         * thread.
         */
        private UserAccessCheckCache getUserAccessCheckCache() {
            UserAccessCheckCache cache = userAccessCheckCache.get();
            // A null slot means no cache has been made on this thread yet, or the queued finally
            // work has cleared it.
            if(cache == null)
                cache = createUserAccessCheckCache();
            else if (!cache.sess.equals(getSession())) {
                // With a transaction manager the finally work is expected to have cleared the
                // cache, so meeting another session is logged as an error with a stack trace;
                // without one, a session change is expected and the cache is replaced silently.
                if(getTxManager()!=null) {
                    log.error("BUG: Cache accessed from 2 different sessions. Invalidating cache.", new Exception());
                }
                cache = createUserAccessCheckCache();
            }
            return cache;
        }
        
        /**
         * Retrieves the cached value for a checkUserAccess query, or null if no stored value exists
         * @param user
         * @param action
         * @param resource
         * @return null or a Boolean value
         */
        public Boolean checkUserAccess(SecurityUser user, Action action, SecurityResource resource) {
            // A null return tells checkUserAccess to run the database query and then store its
            // answer through putUserAccess.
            return getUserAccessCheckCache().get(user, action, resource);
        }
        
        /**
         * Puts a checkUserAccess result in the cache
         * @param user
         * @param action
         * @param resource
         * @param result
         */
        public void putUserAccess(SecurityUser user, Action action, SecurityResource resource, boolean result) {
            getUserAccessCheckCache().put(user, action, resource, result);
        }
    }
    
    /**
     * One UserCache per factory; its ThreadLocal keeps the answers of each thread that uses this
     * factory apart.
     */
    private UserCache userCache = new UserCache();

    /**
     * Deletes a user for good. The user must be marked deletable in the security configuration and
     * the current user must be able to manage security; a permission failure is audited before the
     * exception is rethrown. Role-on-team links are deleted before the user itself, and a success
     * audit entry is written last.
     */
    public void deleteUser(SecurityUser user) throws SecurityException {
        
        if (user == null) {
            throw new NullPointerException("User is required.");
        }
        // The configuration check runs before the permission check, so a user that is not
        // deletable is refused without any audit entry.
        if (!SecurityConfiguration.getInstance().isDeletable(user.getId())) {
            throw new SecurityException("User '%s' cannot be deleted from the database.", user.getName());
        }

        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (SecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure",
                    SecurityUser.class, user.getName(), user.getId());
            throw e;
        }


        // The UserRoleForTeam rows that reference the user are loaded and deleted one by one
        // before the user, so no such link is left pointing at a deleted user.
        Criteria deleteUserRoleForTeamsCriteria =
            getSession().createCriteria(UserRoleForTeam.class);
        deleteUserRoleForTeamsCriteria.add(Restrictions.eq("user", user));

        @SuppressWarnings("unchecked")
        List<UserRoleForTeam> deleteUserRoleForTeamsList = deleteUserRoleForTeamsCriteria.list();

        for (UserRoleForTeam urft : deleteUserRoleForTeamsList) {
            getSession().delete(urft);
        }

        getSession().delete(user);
        SecurityAuditHelper.saveDeleteAuditEntry("Success",
                SecurityUser.class, user.getName(), user.getId());
    }


    /**
     * Returns every user whose ghostedDate is 0, which marks users that have not been ghosted,
     * since ghostUser stores the current time there. The database orders the rows by name and the
     * list is then sorted again with NamedComparator.
     */
    public List<SecurityUser> getAllUsers() {
        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        criteria.add(Restrictions.eq("ghostedDate", Long.valueOf(0)));
        // DISTINCT_ROOT_ENTITY drops repeated root users that joined associations could otherwise
        // produce.
        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        criteria.addOrder(Order.asc("name"));
        
		@SuppressWarnings("unchecked")
        List<SecurityUser> result = criteria.list();
        Collections.sort(result, new NamedComparator());
        return result;
    }


    /**
     * Resolves a user from a JSON auth token with a required "token" field and optional "host" and
     * "sysUser" fields. The first stored AuthToken with that token supplies the user, and null is
     * returned instead if the host, system user or expiry checks fail. No matching token also
     * returns null.
     */
    @SuppressWarnings("unchecked")
    public SecurityUser getUserByAuthToken(String tokenJson) {
        SecurityUser user = null;
        String token = null;
        String host = null;
        String osUser = null;
        JSONObject json = null;
        
        try {
            json = new JSONObject(tokenJson);
            // A missing "token" field throws JSONException just as malformed JSON does, so both
            // become IllegalArgumentException.
            token = json.getString("token");
        } catch (JSONException e) {
            throw new IllegalArgumentException("Unparsable JSON sent for auth token", e);
        }
        try {
            // "sysUser" and "host" are optional; a missing field becomes null and is treated the
            // same as an empty string below.
            osUser = json.getString("sysUser");
        } catch (JSONException e) {
            osUser = null;
        }
        try {
            host = json.getString("host");
        } catch (JSONException e) {
            host = null;
        }
        
        Criteria criteria = getSession().createCriteria(AuthToken.class);
        criteria.add(Restrictions.eq("token", token));

        List<AuthToken> result = criteria.list();
        if (!result.isEmpty()) {
            // The user is taken from the token before any checks, and each failed check below
            // resets it to null.
            user = result.get(0).getUser();
            
            // now check host and system user
            
            // host check
            AuthToken authToken = result.get(0);
            // A token stored with a host can only be used when the request sends a host; a token
            // stored without a host accepts any host or none.
            if ((host == null) || (host.length() == 0)) {
                // host was not sent, but expected
                // actually a permissions issue for an invalid host combination
                if ((authToken.getHost() != null) && (authToken.getHost().length() != 0)) {
                    user = null;
                }
            }
            else { 
                // host was sent. matches?
                if ((authToken.getHost() != null) && (authToken.getHost().length() != 0)) {
                    // if the auth token exists w/ a host, we should be using cidr matching
                	if (!NetUtils.isIpInCidr(host, authToken.getHost())) {
                		user = null;
                	}
                }
            }
            // Skipped once the host check has rejected the token. The system user must match
            // exactly when either side has one, and both sides empty or absent is accepted.
            if (user != null) {
                // system user check
                
                if ((osUser == null) || (osUser.equals(""))) {
                    // system user was not sent, but it is expected
                    if ((authToken.getSystemUser() != null) && !(authToken.getSystemUser().equals(""))) {
                        // this is here because we reject an auth token that is defined with a system user
                        // from having the possibility to authenticate by sending blank
                        user = null;
                    }
                }
                else {
                    // system user was sent, but not expected
                    if ((authToken.getSystemUser() == null) || (authToken.getSystemUser().equals(""))) {
                        user = null;
                    }
                    else {
                        // the system users don't match
                        if (!authToken.getSystemUser().equals(osUser)) {
                            user = null;
                        }
                    }
                }
            }
            
            // Expiry is compared in milliseconds against the token's expiration after the other
            // checks, so an expired token yields null whatever the other checks decided.
            if (System.currentTimeMillis() > authToken.getExpiration()) {
                user = null;
            }
        }
        return user;
    }


    /**
     * Returns the first user whose email matches exactly, ghosted or not, or null when none match;
     * a null email throws IllegalArgumentException.
     */
    public SecurityUser getUserByEmail(AuthenticationRealm authenticationRealm, String email) {
        SecurityUser user = null;
        
        if (email == null)
            throw new IllegalArgumentException("email is required");
        
        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        criteria.add(Restrictions.eq("email", email));
        
        @SuppressWarnings("unchecked")
        List<SecurityUser> result = criteria.list();
        if (!result.isEmpty()) {
            user = result.get(0);
        }
        return user;
    }
    

    /**
     * Loads the user by primary key; Session.get returns null when no row has that id.
     */
    public SecurityUser getUserById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        return (SecurityUser)getSession().get(SecurityUser.class, id);
    }


    /**
     * Finds a non-ghosted user in the given realm by name, ignoring case, and returns the first
     * match or null.
     */
    public SecurityUser getUserByName(AuthenticationRealm authenticationRealm, String name) {
        SecurityUser user = null;
        
        if (name == null) {
            throw new NullPointerException("name");
        }
        
        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        criteria.add(Restrictions.eq("authenticationRealm", authenticationRealm));
        criteria.add(Restrictions.eq("name", name).ignoreCase());
        criteria.add(Restrictions.eq("ghostedDate", Long.valueOf(0)));
        
        @SuppressWarnings("unchecked")
        List<SecurityUser> result = criteria.list();
        if (!result.isEmpty()) {
            user = result.get(0);
        }
        return user;
    }
    

    /**
     * Searches all realms for a non-ghosted user with this name, ignoring case, and picks the one
     * whose realm has the lowest sort order.
     */
    public SecurityUser getUserByName(String name) {
        SecurityUser result = null;
        
        // no user can be found for no name
        if (name == null) {
            throw new NullPointerException("name");
        }
        
        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        criteria.add(Restrictions.eq("name", name).ignoreCase());
        criteria.add(Restrictions.eq("ghostedDate", Long.valueOf(0)));
        
        @SuppressWarnings("unchecked")
        List<SecurityUser> resultList = criteria.list();

        // Starting at Integer.MAX_VALUE lets the first user always qualify. Because the test is
        // <=, a later user with an equal sort order replaces an earlier one, so realms ordered 2,
        // 1, 1 give the user from the third.
        Integer minimumOrder = Integer.MAX_VALUE;
        
        for (SecurityUser user : resultList) {
            if (user.getAuthenticationRealm().getSortOrder() <= minimumOrder) {
                minimumOrder = user.getAuthenticationRealm().getSortOrder();
                result = user;
            }
        }
        return result;
    }
    

    /**
     * Authenticates a user. The name "PasswordIsAuthToken" switches to token mode, where the
     * password holds the token JSON and the realm plays no part. Otherwise the user is looked up
     * in the realm and returned only when checkPassword accepts the password. Null means
     * authentication failed.
     */
    public SecurityUser getUserByNameAndPassword(AuthenticationRealm authenticationRealm, String name, String password) throws GeneralSecurityException {
        SecurityUser user = null;
       
        // first check for an authentication token
        if ("PasswordIsAuthToken".equals(name)) {
            String authToken = password;
            user = getUserByAuthToken(authToken);
        }
        else {
            // if it isn't an authentication token, proceed with the database lookup
            SecurityUser userToCheck = getUserByName(authenticationRealm, name);
            if ((userToCheck != null) && (userToCheck.checkPassword(password))) {
                user = userToCheck;
            }
        }
        return user;
    }


    /**
     * Retires a user without deleting the row. Role-on-team links are removed, group memberships
     * are dropped unless the user is already ghosted, the ghost date is set to now and the
     * password cleared. A failed permission check writes a failure audit entry before rethrowing,
     * and success writes a success entry.
     */
    public void ghostUser(SecurityUser user) throws SecurityException {
        //verify user can manage security
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (SecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure",
                    SecurityUser.class, user.getName(), user.getId());
            throw e;
        }

        // A bulk HQL delete removes every role link in one statement; bulk deletes bypass the
        // session, so UserRoleForTeam objects already loaded in it are not changed.
        Query deleteUserRoleForTeam = getSession().createQuery("delete from UserRoleForTeam u2t where u2t.user = :user");
        deleteUserRoleForTeam.setParameter("user", user);
        deleteUserRoleForTeam.executeUpdate();

        // delete from all groups if not already ghosted
        if (!user.isGhosted()) {
            removeUserFromAllGroups(user);
        }

        // set the ghost date to now
        long ghostedDate = System.currentTimeMillis();
        // Both updates use native SQL on the user table, which is why enabled and ghostedDate are
        // then also set on the in-memory user object, so callers see the new state.
        updateUserGhosted(user.getId(), ghostedDate);
        
        // null out the password
        updateUserPassword(user.getId(), null);

        // set the current object
        user.setEnabled(false);
        user.setGhostedDate(ghostedDate);
        
        SecurityAuditHelper.saveDeleteAuditEntry("Success",
                SecurityUser.class, user.getName(), user.getId());
    }


    /**
     * Changes a user's password after a series of checks: the current user must manage security or
     * be this user, the user must not be ghosted, the password must be non-empty and the realm
     * must not be read-only. The password is hashed, the plain text is checked against the
     * security policy, and then the hash is written through native SQL.
     */
    public void setUserPassword(SecurityUser user, String password)
            throws SecurityException {
        new SecurityHelper().assertCurrentUserCanManageSecurityOrIsUser(user);

        Check.nonNull(user, "user");
        if (user.isGhosted()) {
            throw new IllegalArgumentException("User is ghosted.");
        }
        if (StringUtil.isEmpty(password)) {
            throw new IllegalArgumentException("Password is required.");
        }

        //prohibit password changes for users of read-only realms
        if (user.getAuthenticationRealm().isReadOnly()) {
            throw new SecurityException("User's authentication realm is read-only. Password can not be changed.");
        }

        //hash the password
        String encryptedPassword = null;
        try {
            // Any failure while hashing is wrapped in a SecurityException, so callers see a single
            // exception type.
            encryptedPassword = CryptStringUtil.hash(password);
		} catch (Exception e) {
            throw new SecurityException("Could not encrypt password", e);
        }

        // The policy sees the plain password, not the hash; if it rejects the password, nothing
        // has been written yet.
        assertUserPasswordIsAcceptable(user, password);

        // False means not exactly one row was changed, as when no row has this id.
        if (!updateUserPassword(user.getId(), encryptedPassword)) {
            throw new SecurityException(
                    "User password not updated. User not found.");
        }
    }


    /**
     * Delegates to the configured SecurityPolicy; with no policy or a null password nothing is
     * checked, which lets createUser pass a user created without a password.
     */
    private void assertUserPasswordIsAcceptable(SecurityUser user, String password) {
        SecurityPolicy policy = SecurityConfiguration.getInstance().getSecurityPolicy();
        if ((policy != null) && (password != null)) {
            policy.assertPasswordIsAcceptable(user, password);
        }
    }
    
    
    /**
     * The two-argument form compares names case-sensitively.
     */
    public boolean userExists(AuthenticationRealm authenticationRealm, String name) {
        return userExists(authenticationRealm, name, true);
    }
    
    /**
     * True when at least one non-ghosted user in the realm has this name; ghosted users never
     * block reuse of a name here.
     */
    public boolean userExists(AuthenticationRealm authenticationRealm, String name, boolean caseSensitive) {
        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        criteria.add(Restrictions.eq("ghostedDate", Long.valueOf(0)));
        criteria.add(Restrictions.eq("authenticationRealm", authenticationRealm));
        if (caseSensitive) {
            criteria.add(Restrictions.eq("name", name));
        } else {
            criteria.add(Restrictions.eq("name", name).ignoreCase());
        }
        return !criteria.list().isEmpty();
    }


    /**
     * Creates and saves a new user in the realm. The duplicate check runs before the permission
     * check, so a duplicate name fails without an audit entry; a permission failure is audited
     * with a null id, since no user exists yet. The password policy is checked against the built
     * user before it is saved, and the id assigned on save goes into the success audit entry.
     */
    public SecurityUser createUser(AuthenticationRealm authenticationRealm,
            String name, String password) throws SecurityException {

        if (authenticationRealm == null) {
            throw new NullPointerException("AuthenticationRealm is required.");
        }
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        
        //ensure that a user w/ the same name is not already defined
        if (userExists(authenticationRealm, name)) {
            // The existence check is case-sensitive, so "Alice" does not clash with an existing
            // "alice".
            throw new SecurityException("User identified by '%s' already exists", name);
        }

        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (SecurityException e) {
            SecurityAuditHelper.saveCreateAuditEntry(
                    "Failure", SecurityUser.class, name, null);
            throw e;
        }

        SecurityUser user = new SecurityUser(authenticationRealm, name, password);

        assertUserPasswordIsAcceptable(user, password);

        getSession().save(user);
        
        SecurityAuditHelper.saveCreateAuditEntry("Success",
                SecurityUser.class, name, user.getId());

        return user;

    }


    /**
     * Removes the user from each of their groups through Group.removeUser, so the change is made
     * on the group side of the membership.
     */
    public void removeUserFromAllGroups(SecurityUser user) {
        List<Group> userGroups = user.getGroups();
        for (Group group : userGroups) {
            group.removeUser(user);
        }
    }
    
    
    /**
     * Finds every direct role-on-team link for the user and removes each one through its
     * TeamSpace, so the team's own removal logic runs instead of a plain delete.
     */
    public void removeUserFromAllTeams(SecurityUser user) {
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.add(Restrictions.eq("user", user));
        
        @SuppressWarnings("unchecked")
        List<UserRoleForTeam> results = criteria.list();
        
        for (UserRoleForTeam userRole : results) {
            userRole.getTeamSpace().removeUserFromRole(user, userRole.getRole());
        }
    }
    
    
    public List<SecurityUser> getAllUsersInRealm(AuthenticationRealm authenticationRealm) {
        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        criteria.add(Restrictions.eq("authenticationRealm", authenticationRealm));
        criteria.add(Restrictions.eq("ghostedDate", Long.valueOf(0)));
        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        @SuppressWarnings("unchecked")
        List<SecurityUser> result = criteria.list();

        Collections.sort(result, new NamedComparator());
        return result;
    }


    /**
     * Collects users who hold the role on any team, either directly or through a group that holds
     * it, removes duplicates with a set and sorts them with NamedComparator; a null role throws
     * IllegalArgumentException.
     */
    public List<SecurityUser> getAllUsersInRole(Role role) {
        if (role == null) {
            throw new IllegalArgumentException("Role is required.");
        }

        Set<SecurityUser> results_set = new HashSet<SecurityUser>();

        //add users explicitly assigned to the role on a team
        Criteria userCriteria = getSession().createCriteria(UserRoleForTeam.class);
        userCriteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        // The projection returns the linked users themselves rather than the UserRoleForTeam rows.
        userCriteria.setProjection(Projections.property("user"));
        userCriteria.add(Restrictions.eq("role", role));

        @SuppressWarnings("unchecked")
        List<SecurityUser> usersFromTeam = userCriteria.list();

        results_set.addAll(usersFromTeam);

        //add users explicitly assigned to the role on a group
        Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupCriteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        groupCriteria.setProjection(Projections.property("group"));
        groupCriteria.add(Restrictions.eq("role", role));

        @SuppressWarnings("unchecked")
        List<Group> groupsFromTeam = groupCriteria.list();

        // Group members are added through each group's user collection, so membership comes from
        // the loaded group, not from this query.
        for (Group g : groupsFromTeam) {
            results_set.addAll(g.getUsers());
        }

        List<SecurityUser> listResults = new ArrayList<SecurityUser>();
        listResults.addAll(results_set);

        Collections.sort(listResults, new NamedComparator());

        return listResults;
    }

    /**
     * Unions users who hold the role directly on teams that use the resource with members of
     * groups that the group factory reports as holding the role for the resource; the set removes
     * users reached both ways before sorting.
     */
    public List<SecurityUser> getAllUsersInRoleForResource(Role role, SecurityResource resource) {

        Set<SecurityUser> userSet = new HashSet<SecurityUser>();
        // Get users with direct assignment of the role on a team that uses the
        // resource
        userSet.addAll(getUsersInRoleForResource(role, resource));
        // Get users that are in groups that are assigned to the role on a team
        // that uses the resource
        for (Group group : SecurityConfiguration.getGroupFactory().getGroupsInRoleForResource(role, resource)) {
            for (SecurityUser user : group.getUsers()) {
                userSet.add(user);
            }
        }

        List<SecurityUser> userList = new ArrayList<SecurityUser>(userSet);

        Collections.sort(userList, new NamedComparator());

        return userList;
    }
    
    /**
     * Like getAllUsersInRole but limited to one team: direct holders of the role on that team plus
     * members of groups holding it there, without duplicates and sorted.
     */
    public List<SecurityUser> getAllUsersInRoleOnTeam(TeamSpace team, Role role) {
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.setProjection(Projections.property("user"));
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("teamSpace", team));
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        @SuppressWarnings("unchecked")
        List<SecurityUser> result = criteria.list();

        Set<SecurityUser> userSet = new HashSet<SecurityUser>();
        userSet.addAll(result);
        
        Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupCriteria.setProjection(Projections.property("group"));
        groupCriteria.add(Restrictions.eq("role", role));
        groupCriteria.add(Restrictions.eq("teamSpace", team));
        groupCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        
        @SuppressWarnings("unchecked")
        List<Group> groupsInRole = groupCriteria.list();
        
        for (Group g : groupsInRole) {
            userSet.addAll(g.getUsers());
        }
        
        result = new ArrayList<SecurityUser>();
        result.addAll(userSet);
        Collections.sort(result, new NamedComparator());

        return result;
    }


    /**
     * Returns users with any role on the team, directly or through a group, in one query: the user
     * id must appear in one of two subqueries, and the results are ordered by name.
     */
    public List<SecurityUser> getAllUsersInTeam(TeamSpace team) {
        
        Criteria crit = getSession().createCriteria(SecurityUser.class);
        DetachedCriteria UFTcrit = DetachedCriteria.forClass(UserRoleForTeam.class);
        UFTcrit.setProjection(Projections.property("user.id"));
        UFTcrit.add(Restrictions.eq("teamSpace",team));
        
        DetachedCriteria UFGOTcrit = DetachedCriteria.forClass(GroupRoleForTeam.class);
        UFGOTcrit.add(Restrictions.eq("teamSpace", team));
        // The aliases join each group-role row to its group and then to the group's users, so the
        // subquery yields member ids rather than group ids.
        UFGOTcrit.createAlias("group","g");
        UFGOTcrit.createAlias("g.users","u");
        UFGOTcrit.setProjection(Projections.property("u.id"));
        
        crit.add(Restrictions.or(Property.forName("id").in(UFGOTcrit),
                Property.forName("id").in(UFTcrit)));
        crit.addOrder(Order.asc("name"));
        @SuppressWarnings("unchecked")
        List<SecurityUser> result = crit.list();
        return result;
    }


    /**
     * Get all of the users with at least one role in the given teamSpace
     * 
     * @param teamSpace The team to query
     * @return A list of users with at least one role in the given teamSpace
     * @deprecated In favor of getAllUsersInTeam
     */
    @Deprecated
    public List<SecurityUser> getUsersInAnyRoleForTeam(TeamSpace teamSpace) {
        return getAllUsersInTeam(teamSpace);
    }
    
    
    /**
     * Returns users who hold the role directly on any team that uses the resource, sorted; holders
     * through groups are not included. A null role or resource throws NullPointerException.
     */
    public List<SecurityUser> getUsersInRoleForResource(Role role, SecurityResource resource) {
        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        if (resource == null) {
            throw new NullPointerException("Resource is required");
        }
        
        // retrieve all teams using the given resource
        Criteria teamCriteria = getSession().createCriteria(ResourceForTeam.class);
        teamCriteria.setProjection(Projections.property("teamSpace"));
        teamCriteria.add(Restrictions.eq("resource", resource));
        teamCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        @SuppressWarnings("unchecked")
        List<TeamSpace> teamList = teamCriteria.list();
        
        List<SecurityUser> users = new ArrayList<SecurityUser>();
        
        // loop and get users for up to maximum team to query size
        while (teamList.size() > 0) {
            // Teams are taken in batches of at most 500 for the IN restriction, so 1,200 teams
            // give batches of 500, 500 and 200 and three queries; removeAll shrinks the list until
            // the loop ends.
            List<TeamSpace> teams = new ArrayList<TeamSpace>(teamList.subList(0, Math.min(teamList.size(), 500)));
            teamList.removeAll(teams);
            

            Criteria userCriteria = getSession().createCriteria(UserRoleForTeam.class);
            userCriteria.setProjection(Projections.property("user"));
            userCriteria.add(Restrictions.eq("role", role));
            userCriteria.add(Restrictions.in("teamSpace", teams));
            userCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

            @SuppressWarnings("unchecked")
            List<SecurityUser> resultList = userCriteria.list();
        
            users.addAll(resultList);
        }
        Collections.sort(users, new NamedComparator());
        return users;
    }


    /**
     * Returns the direct holders of the role on one team, sorted by NamedComparator.
     */
    public List<SecurityUser> getUsersInRoleForTeam(Role role, TeamSpace team) {
        List<SecurityUser> results;
        
        results = new ArrayList<SecurityUser>();
        
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.setProjection(Projections.property("user"));
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("teamSpace", team));
        
        @SuppressWarnings("unchecked")
		List<SecurityUser> resultList = criteria.list();
        
        results.addAll(resultList);
        
        Collections.sort(results, new NamedComparator());
        return results;
    }



/**
 * Answers whether the user has the role on any team that uses the resource, directly or through a
 * group, with one native SQL union; any returned row means yes. The user must be present, not
 * ghosted and enabled, and the resource must be enabled or disabling, or a SecurityException is
 * thrown.
 */
@SuppressWarnings("unchecked")
	@Deprecated
    public boolean isUserInRole(SecurityUser user, Role role, SecurityResource resource)
        throws SecurityException {
        boolean result = false;

        if (user == null) {
            throw new SecurityException("You must authenticate!");
        }

        if (user.isGhosted()) {
            throw new SecurityException("User %s is ghosted",
                        user.getName());
        }

        if (!user.isEnabled()) {
            throw new SecurityException("User %s is disabled",
                    user.getName());
        }

        if (!resource.isEnabled() && !resource.isDisabling()) {
            throw new SecurityException(
                    "Resource '%s' is disabled",
                    resource.getName());
        }

        // Hibernate replaces {h-schema} with the configured default schema. The first branch joins
        // direct user roles to the teams that use the resource; the second reaches group roles
        // through the user's group memberships.
        Session session = getSession();

        //Check for direct roles on teams, and for
        //inherited role via a group, the corresponding teams, and the user's groups.
        //This is all done in one statement.
        Query query = session.createSQLQuery(
                "select 1 from {h-schema}sec_user_role_on_team surot "
                + "inner join {h-schema}sec_resource_for_team srtt on srtt.sec_team_space_id = "
                + "surot.sec_team_space_id where surot.sec_user_id = :user and "
                + "surot.sec_role_id = :role and srtt.sec_resource_id = :resource_id " +
                        "union select 1 from "
                + "{h-schema}sec_group_role_on_team sgrot inner join {h-schema}sec_group g on "
                + "g.id = sgrot.sec_group_id inner join {h-schema}sec_user_to_group u2g on "
                + "u2g.sec_group_id = g.id inner join {h-schema}sec_resource_for_team srtt on srtt.sec_team_space_id "
                + "= sgrot.sec_team_space_id where u2g.sec_user_id = :user and sgrot.sec_role_id = :role and srtt.sec_resource_id = :resource_id ");

        query.setString("user", user.getId());
        query.setString("role", role.getId());
        query.setString("resource_id", resource.getId());

        // Each branch selects the constant 1, so only whether any row comes back matters.
        result = query.list().size() > 0;

        return result;
    }


/**
 * True when the user holds the role directly on at least one team; group membership is not
 * considered.
 */
public boolean isUserInRoleForAnyTeam(SecurityUser user, Role role) {
    boolean result = false;
    
        if (user == null) {
            throw new NullPointerException("User is required");
        }
        
        if (role == null) {
            throw new NullPointerException("Role is required");
        }
    
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.add(Restrictions.eq("user", user));
        criteria.add(Restrictions.eq("role", role));
        
        @SuppressWarnings("unchecked")
		List<UserRoleForTeam> results = criteria.list();
        
        if (!results.isEmpty()) {
            result = true;
        }
        
        return result;
    }


    /**
     * True when the user holds the role directly on the given team; roles held through groups are
     * not counted.
     */
    public boolean isUserInRoleForTeam(SecurityUser user, Role role, TeamSpace teamSpace) {

        boolean result = false;

        if (user == null) {
            throw new NullPointerException("User is required");
        }

        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required");
        }

        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);

        criteria.add(Restrictions.eq("user", user));
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));

        @SuppressWarnings("unchecked")
        List<UserRoleForTeam> results = criteria.list();
        if (!results.isEmpty()) {
            result = true;
		}
        return result;
    }

    /**
     * Decides whether the user may perform the action on the resource. It rejects missing
     * arguments, a disabled action, a ghosted or disabled user, and a resource that is neither
     * enabled nor disabling, then consults the per-thread cache. On a miss it runs the resource
     * factory's query for resources the user has this action on, narrows it to this resource and
     * caches the answer.
     */
    @Override
    public boolean checkUserAccess(SecurityUser user, Action action, SecurityResource resource)
        throws SecurityException {
        boolean result = false;

        if (user == null) {
            throw new SecurityException("User is required");
        }

        if (action == null) {
            throw new SecurityException("Action is required");
        }

        if (resource == null) {
            throw new SecurityException("Resource is required");
        }
        
        if (!action.isEnabled()) {
            throw new SecurityException(
                    "Action '%s' is disabled",
                    action.getName());
        }
        if (user.isGhosted()) {
            throw new SecurityException("User %s is ghosted",
                user.getName());
        }
        
        if (!user.isEnabled()) {
            throw new SecurityException("User %s is disabled",
                user.getName());
        }

        if (!resource.isEnabled() && !resource.isDisabling()) {
            throw new SecurityException(
                    "Resource %s is disabled", resource.getName());
        }
        
        // The validations run before the cache lookup, so a user disabled during a transaction is
        // refused even when an earlier true answer is cached.
        Boolean cacheResult = userCache.checkUserAccess(user, action, resource);
        
        if(cacheResult!=null) {
            result = cacheResult.booleanValue();
        } else {
            ResourceFactory factory = SecurityConfiguration.getResourceFactory();
            // The query is built by HibernateResourceFactory, so with any other configured
            // resource factory this method throws.
            if(!(factory instanceof HibernateResourceFactory)) {
                throw new UnsupportedOperationException("This method requires the use of Hibernate");
            }
            
            DetachedCriteria criteria = ((HibernateResourceFactory)factory).getCriteriaForResourcesUserHasActionTo(user, action, resource.getResourceType());
            criteria.add(Restrictions.eq("resource", resource));
            // Clearing the projection makes the criteria return the matching entities; only
            // whether that list is non-empty is used.
            criteria.setProjection(null);
            
            TxManager txManager = getTxManager();
            Criteria executableCriteria;
            
            // Uses the transaction manager to bind the detached criteria when there is one, and
            // otherwise binds it to the current session.
            if(txManager!=null)
                executableCriteria = txManager.getExecutableCriteria(criteria);
            else
                executableCriteria = criteria.getExecutableCriteria(getSession());
            
            if (executableCriteria.list().size() > 0) {
                result = true;
            }

            // False answers are cached too, so repeated denials within the same session skip the
            // query.
            userCache.putUserAccess(user, action, resource, result);
        }
        return result;
    }


    /**
     * Writes the ghost date straight to the user table; returns true only when exactly one row
     * changed, so an unknown id gives false.
     */
    private boolean updateUserGhosted(String userId, long ghostedDate) {
        SQLQuery query = getSession().createSQLQuery(
                "update {h-schema}sec_user set ghosted_date = :ghostedDate where id = :id");
        query.setLong("ghostedDate", ghostedDate);
        query.setString("id", userId);
        return query.executeUpdate() == 1;
    }


    /**
     * Same single-row rule as updateUserGhosted; ghostUser passes null here to clear the stored
     * password, while setUserPassword passes the hash.
     */
    private boolean updateUserPassword(String userId, String password) {
        SQLQuery query = getSession().createSQLQuery(
                "update {h-schema}sec_user set password = :password where id = :id");
        query.setString("password", password);
        query.setString("id", userId);
        return query.executeUpdate() == 1;
    }


}
