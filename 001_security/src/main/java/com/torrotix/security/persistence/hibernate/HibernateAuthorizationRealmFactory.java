/*
 * Stores and looks up authorization realms through the Hibernate session inherited from
 * HibernateBaseFactory. A realm counts as live while its ghostedDate is 0, and the name lookup and
 * the full listing filter on that, so ghosted rows stay in the table but drop out of those
 * results. Creating, deleting and ghosting first require the current user to manage security.
 * Deleting is done by ghosting, which refuses while any authentication realm still maps the realm,
 * then removes the realm's property rows and stamps ghosted_date with a native SQL update.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.persistence.AuthorizationRealmFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class HibernateAuthorizationRealmFactory extends HibernateBaseFactory implements AuthorizationRealmFactory {
    
    @Override
    public boolean authorizationRealmExists(String name) {
        // Existence is derived from the name lookup, which only matches realms with ghostedDate 0,
        // so a ghosted realm reports false.
        boolean result = false;
        AuthorizationRealm authorizationRealm = getAuthorizationRealmByName(name);
        if (authorizationRealm != null) {
            result = true;
        }
        return result;
    }

    /**
     * Also relies on getAuthorizationRealmByName, so a ghosted realm with the same name is not
     * counted and does not block creation of a new one.
     */
    public boolean authorizationRealmExistsUnghosted(String name) {
        boolean result = false;
        AuthorizationRealm authorizationRealm = getAuthorizationRealmByName(name);
        if (authorizationRealm != null) {
            result = true;
        }
        return result;
    }
    
    @Override
    public AuthorizationRealm createAuthorizationRealm(String name, String moduleName) 
    		throws com.torrotix.security.SecurityException {
        // The permission check runs before the argument checks, so an unauthorized caller fails
        // even with null arguments.
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        if (moduleName == null) {
        	throw new NullPointerException("Module name is required.");
        }
        
        // Duplicate live names are rejected; the message is a format string with the name filling
        // %s.
        if (authorizationRealmExistsUnghosted(name)) {
            throw new com.torrotix.security.SecurityException("AuthorizationRealm '%s' already exists", name);
        }
        AuthorizationRealm authorizationRealm = new AuthorizationRealm(name, moduleName);
        // Saving attaches the new realm to the current session; when it reaches the database
        // depends on the surrounding transaction.
        getSession().save(authorizationRealm);
        return authorizationRealm;
    }
    
    @Override
    public void deleteAuthorizationRealm(AuthorizationRealm realm) throws com.torrotix.security.SecurityException {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        // No row is removed: deletion ghosts the realm, and ghostAuthorizationRealm repeats the
        // permission check.
        ghostAuthorizationRealm(realm);
    }

    @Override
    public List<AuthorizationRealm> getAllAuthorizationRealms() {
        // Only live realms are listed, ordered by name; DISTINCT_ROOT_ENTITY collapses repeated
        // root entities that joined rows could produce.
        Criteria criteria = getSession().createCriteria(AuthorizationRealm.class)
            .addOrder(Order.asc("name"))
            .add(Restrictions.eq("ghostedDate", 0L))
            .setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return criteria.list();
    }
    
    @Override
    public AuthorizationRealm getAuthorizationRealmById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        // Unlike the name lookup, this does not filter on ghostedDate, so a ghosted realm can
        // still be returned by id; a missing id gives null.
        return (AuthorizationRealm) getSession().get(AuthorizationRealm.class, id);
    }
    
    @Override
    public AuthorizationRealm getAuthorizationRealmByName(String name) {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        
        AuthorizationRealm result = null;
        Criteria criteria = getSession().createCriteria(AuthorizationRealm.class);
        // If several live realms share the name, the first row returned wins.
        criteria
            .add(Restrictions.eq("name", name))
            .add(Restrictions.eq("ghostedDate", 0L));
        List<AuthorizationRealm> list = criteria.list();
        if (!list.isEmpty()) {
            result = list.get(0);
        }
        return result;
    }
    
    @Override
    public void ghostAuthorizationRealm(AuthorizationRealm realm) throws com.torrotix.security.SecurityException {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        // Every authentication realm is loaded and scanned in memory; the contains check depends
        // on AuthorizationRealm equality.
        List<AuthenticationRealm> authcRealms = SecurityConfiguration.getAuthenticationRealmFactory().getAllAuthenticationRealms();
        
        List<String> mappedRealms = new ArrayList<String>();
        for (AuthenticationRealm authcRealm : authcRealms) {
            if (authcRealm.getAuthorizationRealms().contains(realm)) {
                mappedRealms.add(authcRealm.getName());
            }
        }
        
        // With mappings from realms A and B, the message ends with "Mapped authentication realms:
        // A, B" and nothing is changed.
        if (!mappedRealms.isEmpty()) {
            throw new TranslatableException("The authorization realm " + realm.getName() + " cannot be deleted. "
                + "It is currently mapped to one or more authentication realms. "
                + "Remove the mappings and attempt deletion again. "
                + "Mapped authentication realms: "
                + StringUtils.join(mappedRealms, ", "));
        }
        
        // This HQL bulk delete goes straight to the database, so property rows are gone before the
        // realm is marked ghosted.
        Query deletePropertyQuery = getSession().createQuery(
            "delete from AuthorizationRealmProperty arp where arp.id.realm = :realm"
        );
        deletePropertyQuery.setParameter("realm", realm);
        deletePropertyQuery.executeUpdate();
        
        // One timestamp is written to both the row and the in-memory object so they agree; being
        // nonzero, it excludes the realm from every ghostedDate = 0 filter in this class.
        long ghostedDate = System.currentTimeMillis();
        updateAuthorizationRealmGhosted(realm.getId(), ghostedDate);
        realm.setGhostedDate(ghostedDate);
    }
    
    /**
     * @return true if 1 row was updated.
     */
    private boolean updateAuthorizationRealmGhosted(String realmId, long ghostedDate) {
        // Native SQL against sec_authorization_realm; the result is true only when exactly one row
        // changed, and false for an unknown id.
        SQLQuery query = getSession().createSQLQuery("update sec_authorization_realm "
            + "set ghosted_date = :ghostedDate "
            + "where id = :id");
        query.setLong("ghostedDate", ghostedDate);
        query.setString("id", realmId);
        return (query.executeUpdate() == 1); // 1 row should have been affected
    }
}
