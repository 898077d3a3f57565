package com.torrotix.security.persistence.hibernate;

import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.util.HibernateTableFilter;
import com.torrotix.commons.web.util.TableFilter;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthTokenFactory;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Restrictions;

/**
 * Implements persistence operations pertaining to {@link com.torrotix.security.AuthToken}s.
 */

public class HibernateAuthTokenFactory
    extends HibernateBaseFactory
    implements AuthTokenFactory {

    /**
     * @see com.torrotix.security.persistence.AuthTokenFactory#createAuthToken(SecurityUser, long, String, String, String)
     */
    @Override
    public AuthToken createAuthToken(SecurityUser user, long expiration, String description, String sysUser, String host)
    throws SecurityException {
        // SECURE this method
        //  must have MANAGE SECURITY or be the USER
        new SecurityHelper().assertCurrentUserCanManageSecurityOrIsUser(user);

        // The permission check runs first, so a refused caller never saves a token.
        AuthToken at = new AuthToken(user, expiration, description, sysUser, host);
        getSession().save(at);

        return at;
    }

    /**
     * @see com.torrotix.security.persistence.AuthTokenFactory#deleteAuthToken(com.torrotix.security.AuthToken)
     */
    @Override
    public void deleteAuthToken(AuthToken token)
    throws SecurityException {
        // SECURE this method
        //  must have MANAGE SECURITY or be the USER
        new SecurityHelper().assertCurrentUserCanManageSecurityOrIsUser(token.getUser());

        getSession().delete(token);
    }

    /**
     * @see com.torrotix.security.persistence.AuthTokenFactory#deleteAuthTokenByToken(java.lang.String)
     */
    @Override
    public void deleteAuthTokenByToken(String token)
    throws SecurityException {
        // delete with a query instead of loading the token first
        Query deleteQuery = getSession()
            .createQuery("delete from AuthToken where token = :token");

        // The bulk delete goes straight to the database. AuthToken objects already loaded in this
        // session are not updated or evicted.
        deleteQuery.setParameter("token", token);

        deleteQuery.executeUpdate();
    }

    /**
     * @see com.torrotix.security.persistence.AuthTokenFactory#deleteExpiredAuthTokens()
     */
    @Override
    public void deleteExpiredAuthTokens()
    throws SecurityException {
        // SECURE this method
        //  must have MANAGE SECURITY
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        // Deletes every expired token in one statement, using the same strict less-than test on
        // epoch milliseconds as the batch version.
        Query deleteQuery = getSession().createQuery("delete from AuthToken where expiration < :now");
        deleteQuery.setParameter("now", Long.valueOf(System.currentTimeMillis()));
        deleteQuery.executeUpdate();
    }

    /**
     * @see com.torrotix.security.persistence.AuthTokenFactory#deleteExpiredAuthTokenBatch()
     */
    @Override
    public int deleteExpiredAuthTokenBatch()
    throws SecurityException {
        // SECURE this method
        //  must have MANAGE SECURITY
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        // find up to 1000 ids of AuthTokens that are expired
        Query selectQuery =
            getSession().createQuery("select id from AuthToken where expiration < :now order by id");
        selectQuery.setParameter("now", Long.valueOf(System.currentTimeMillis()));
        // Caps the batch at 1000 ids. Ordering by id makes each batch the lowest expired ids.
        selectQuery.setMaxResults(1000);

        @SuppressWarnings("unchecked")
        List<String> ids = selectQuery.list();

        // delete this batch of expired tokens
        for (String id : ids) {
            // fetch with UPGRADE lock before deleting
            AuthToken authToken =
                (AuthToken)getSession().get(AuthToken.class, id, LockOptions.UPGRADE);
            // The UPGRADE lock reads the row for update, so a concurrent batch waits on it. Null
            // means the token was deleted after the id query ran.
            if (authToken != null) {
                getSession().delete(authToken);
            }
        }

        // Returns the number of ids selected, which can exceed the rows actually deleted. Zero
        // means nothing had expired when the query ran.
        return ids.size();
    }

    /**
     * @see com.torrotix.security.persistence.AuthTokenFactory#getAllAuthTokens()
     */
    @Override
    public List<AuthToken> getAllAuthTokens()
    throws SecurityException {
        // SECURE this method
        //  must have MANAGE SECURITY
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        // Distinct root entity keeps joined rows from repeating a token.
        Criteria criteria = getSession().createCriteria(AuthToken.class)
            .setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return criteria.list();
    }

    /**
     * @see com.torrotix.security.persistence.AuthTokenFactory#getAuthTokenById(java.lang.String)
     */
    @Override
    public AuthToken getAuthTokenById(String id) {
        // PRECONDITIONS
        if (id == null) {
            throw new NullPointerException("id");
        }

        // NO SECURITY

        return (AuthToken) getSession().get(AuthToken.class, id);
    }

    /**
     * Gets a token from the database given the token string.
     * If several tokens match, the first one is returned.
     *
     * @param tokenString The token string to look up
     * @return The {@link AuthToken} for the token string or null if the string does not match any tokens
     */
    @SuppressWarnings("unchecked")
    public AuthToken getAuthTokenByToken(String tokenString) 
    {
        // NO SECURITY

        AuthToken token = null;

        Criteria criteria = getSession().createCriteria(AuthToken.class);
        criteria.add(Restrictions.eq("token", tokenString));

        List<AuthToken> result = criteria.list();
        // When several tokens match, the first row wins. No ordering is set, so which one comes
        // first is up to the database.
        if (!result.isEmpty()) {
            token = result.get(0);
        }

        return token;
    }


    /**
     * @see com.torrotix.security.persistence.AuthTokenFactory#getAuthTokensByFilter(TableFilter)
     */
    @Override
    public QueryResult<AuthToken> getAuthTokensByFilter(TableFilter filter) {
        HibernateTableFilter<AuthToken> hibFilter = new HibernateTableFilter<AuthToken>(filter, AuthToken.class);

        Criteria criteria = hibFilter.createCriteria();
        return hibFilter.getResult(criteria);
    }

    /**
     * @see com.torrotix.security.persistence.AuthTokenFactory#getTokenForUserAndDescription(SecurityUser, String)
     */
    @SuppressWarnings("unchecked")
    @Override
    public AuthToken getTokenForUserAndDescription(SecurityUser user, String description) {
        AuthToken token = null;

        Criteria criteria = getSession().createCriteria(AuthToken.class);
        criteria.add(Restrictions.eq("user", user));
        criteria.add(Restrictions.eq("description", description));
        // Only unexpired tokens match. A token expiring exactly now is neither returned here nor
        // yet removed by the expiry deletes, which use strict less-than.
        criteria.add(Restrictions.gt("expiration", System.currentTimeMillis()));

        List<AuthToken> result = criteria.list();
        if (!result.isEmpty()) {
            token = result.get(0);
        }

        return token;
    }
}
