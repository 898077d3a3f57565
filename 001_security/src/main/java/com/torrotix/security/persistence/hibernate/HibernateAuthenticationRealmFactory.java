/*
 * Persists and reads AuthenticationRealm entities through the Hibernate session. Name lookups and
 * the realm listings filter on ghostedDate = 0, so a ghosted realm drops out of them but can still
 * be loaded by id. Ghosting is a soft delete done in three steps: ghost each of the realm's users,
 * bulk-delete the realm's properties with HQL, then write ghosted_date with a native SQL update
 * and mirror the change on the in-memory object. Creating and ghosting assert the manage-security
 * permission; the read methods do not.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthenticationRealmFactory;
import com.torrotix.security.persistence.UserFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class HibernateAuthenticationRealmFactory
    extends HibernateBaseFactory
    implements AuthenticationRealmFactory
{
    private static final Logger log = Logger.getLogger(HibernateAuthenticationRealmFactory.class);
    
    /**
     * @see com.torrotix.security.persistence.AuthenticationRealmFactory#authenticationRealmExists(String)
     */
    @Override
    public boolean authenticationRealmExists(String name) {
        // initialization
        // NO SECURITY
        boolean result = false;

        // body
        AuthenticationRealm authenticationRealm = getAuthenticationRealmByName(name);
        // Delegates to the name lookup, so only non-ghosted realms count, and a null name throws
        // NullPointerException from that lookup.
        if (authenticationRealm != null) {
            result = true;
        }

        // output
        return result;
    }
    
    /**
     * @see com.torrotix.security.persistence.AuthenticationRealmFactory#createAuthenticationRealm(java.lang.String, java.lang.String, AuthorizationRealm)
     */
    @Override
    public AuthenticationRealm createAuthenticationRealm(String name, String moduleName, AuthorizationRealm authorizationRealm)
    throws SecurityException {
        // PRECONDITIONS
        if (authorizationRealm == null) {
            throw new NullPointerException("AuthorizationRealm is required");
        }
        
        // body
        Set<AuthorizationRealm> authorizationRealms = new HashSet<AuthorizationRealm>();
        // Wraps the single realm in a set so that the collection overload does all the validation
        // and saving.
        authorizationRealms.add(authorizationRealm);

        return createAuthenticationRealm(name, moduleName, authorizationRealms);
    }
    
    /**
     * @see com.torrotix.security.persistence.AuthenticationRealmFactory#createAuthenticationRealm(String, String, Collection)
     */
    @Override
    public AuthenticationRealm createAuthenticationRealm(String name, String moduleName, Collection<AuthorizationRealm> authRealms)
    throws SecurityException {
        // PRECONDITIONS
        if (name == null) {
            throw new NullPointerException("Name is required");
        }
        if (moduleName == null) {
            throw new NullPointerException("Module name is required");
        }
        // An empty collection is rejected with the same NullPointerException as a null one.
        if (authRealms == null || authRealms.size() == 0) {
            throw new NullPointerException("AuthorizationRealm is required");
        }
            
        // SECURE this operation
        //  must have MANAGE SECURITY
        
        // body
        if (authenticationRealmExists(name)) {
            // The duplicate-name check runs before the permission assertion, so an existing name
            // raises this SecurityException first; a ghosted realm with the same name does not
            // block creation.
            throw new SecurityException("AuthenticationRealm '%s' already exists", name);
        }
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        AuthenticationRealm realm = new AuthenticationRealm(name, moduleName, authRealms);
        
        getSession().save(realm);
        
        return realm;
    }

    /**
     * @see com.torrotix.security.persistence.AuthenticationRealmFactory#getAllAuthenticationRealms()
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<AuthenticationRealm> getAllAuthenticationRealms() {
        // INITIALIZATION
        // NO PRECONDITIONS
        // NO SECURITY

        // body
        Criteria criteria = getSession().createCriteria(AuthenticationRealm.class)
            .add(Restrictions.eq("ghostedDate", 0L))
            .addOrder(Order.asc("sortOrder"));
        // Lists non-ghosted realms only, in ascending sortOrder.
        List<AuthenticationRealm> result = criteria.list();

        // output
        return result;
    }
    
    /**
     * @see com.torrotix.security.persistence.AuthenticationRealmFactory#getAuthenticationRealmById(java.lang.String)
     */
    @Override
    public AuthenticationRealm getAuthenticationRealmById(String id) {
        // PRECONDITIONS
        if (id == null) {
            throw new NullPointerException("id");
        }

        // NO SECURITY
        
        return (AuthenticationRealm) getSession().get(AuthenticationRealm.class, id);
    }
    
    /**
     * @see com.torrotix.security.persistence.AuthenticationRealmFactory#getAuthenticationRealmByName(java.lang.String)
     */
    @SuppressWarnings("unchecked")
    @Override
    public AuthenticationRealm getAuthenticationRealmByName(String name) {
        // PRECONDITIONS
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        
        // NO SECURITY
        
        AuthenticationRealm result = null;

        // Restricting to ghostedDate 0 lets a new realm reuse the name of a ghosted one without
        // conflicting here.
        Criteria criteria = getSession().createCriteria(AuthenticationRealm.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("name", name));

        List<AuthenticationRealm> list = criteria.list();
        if (!list.isEmpty()) {
            // If several non-ghosted realms share the name, the first row returned is used; with
            // no match the result stays null.
            result = list.get(0);
        }

        return result;
    }

    /**
     * @see com.torrotix.security.persistence.AuthenticationRealmFactory#getDisabledAuthenticationRealms()
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<AuthenticationRealm> getDisabledAuthenticationRealms() {
        // PRECONDITIONS
        // NONE

        // NO SECURITY

        Criteria criteria = getSession().createCriteria(AuthenticationRealm.class)
            .add(Restrictions.eq("enabled", Boolean.FALSE))
            .add(Restrictions.eq("ghostedDate", 0L))
            .addOrder(Order.asc("sortOrder"))
            .setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        // Non-ghosted realms whose enabled flag is false, in sortOrder; a ghosted realm appears in
        // neither this list nor the enabled one.
        return criteria.list();
    }

    /**
     * @see com.torrotix.security.persistence.AuthenticationRealmFactory#getEnabledAuthenticationRealms()
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<AuthenticationRealm> getEnabledAuthenticationRealms() {
        // PRECONDITIONS
        // NONE

        // NO SECURITY

        Criteria criteria = getSession().createCriteria(AuthenticationRealm.class)
            .add(Restrictions.eq("enabled", Boolean.TRUE))
            .add(Restrictions.eq("ghostedDate", 0L))
            .addOrder(Order.asc("sortOrder"))
            .setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return criteria.list();
    }

    /**
     * @see com.torrotix.security.persistence.AuthenticationRealmFactory#ghostAuthenticationRealm(com.torrotix.security.AuthenticationRealm)
     */
    @Override
    public void ghostAuthenticationRealm(AuthenticationRealm realm)
    throws SecurityException {
        // SECURE this method
        //  must have MANAGE SECURITY
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        // get UserFactory for users
        UserFactory userFactory = 
                SecurityConfiguration.getUserFactory();

        // get all the users in the realm and ghost them
        List<SecurityUser> realmUsers = 
                userFactory.getAllUsersInRealm(realm);
        for (SecurityUser user : realmUsers) {
            // Users who are already ghosted are skipped, so ghostUser runs at most once per user
            // in this pass.
            if (!user.isGhosted()) {
                userFactory.ghostUser(user);
                log.trace("SecurityUser deleted: " + user.getName());
            }
        }

        // remove all the AuthRealmProperties
        Query deletePropertyQuery =
                getSession().createQuery("delete from AuthenticationRealmProperty arp where arp.id.realm = :realm");
        deletePropertyQuery.setParameter("realm", realm);
        // A bulk HQL delete runs straight against the database and does not update property
        // objects already loaded in the session.
        deletePropertyQuery.executeUpdate();

        // do an update of ghost date via SQL
        long ghostedDate = System.currentTimeMillis();
        // The native update bypasses the session, and its boolean result is ignored here.
        updateAuthenticationRealmGhosted(realm.getId(), ghostedDate);

        // set the fields locally as well
        realm.setEnabled(false);
        // Mirrors the update on the loaded object, since the SQL statement does not change it;
        // enabled is set only on the object, not in that statement.
        realm.setGhostedDate(ghostedDate);
    }

    /**
     * Sets the ghosted date of the authRealm directly via SQL.
     *  @param realmId id of the realm to update
     *  @param ghostedDate the ghosted date to set
     *  @return true if exactly one row was updated
     */
    private boolean updateAuthenticationRealmGhosted(String realmId, long ghostedDate) {
        // Hibernate replaces {h-schema} with the configured default schema, so the table name
        // follows the mapping's schema setting.
        SQLQuery query = getSession()
            .createSQLQuery("update {h-schema}sec_authentication_realm " 
                        + "set ghosted_date = :ghostedDate "
                        + "where id = :id");
        query.setLong("ghostedDate", ghostedDate);
        query.setString("id", realmId);

        // Returns false when no row has this id, for example after the realm was deleted.
        return query.executeUpdate() == 1;
    }
}
