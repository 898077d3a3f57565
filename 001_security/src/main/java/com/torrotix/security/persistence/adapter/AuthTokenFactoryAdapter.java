/*
 * Implements AuthTokenFactory with inert defaults: token creation and lookups return null, the
 * deletions change nothing, and the batch purge reports zero. No state is held, so results never
 * depend on call order.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.util.TableFilter;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthTokenFactory;

import java.util.List;

public class AuthTokenFactoryAdapter implements AuthTokenFactory {
    /**
     * Ignores expire and the other arguments and yields null, so no token string exists for
     * getAuthTokenByToken to find later.
     */
    @Override
    public AuthToken createAuthToken(SecurityUser user, long expire, String description, String createdBy, String createdFrom) 
    throws com.torrotix.security.SecurityException {
        return null;
    }

    @Override
    public void deleteAuthToken(AuthToken authToken) throws com.torrotix.security.SecurityException {

    }

    @Override
    public void deleteAuthTokenByToken(String token) throws com.torrotix.security.SecurityException {

    }

    @Override
    public void deleteExpiredAuthTokens() throws com.torrotix.security.SecurityException {

    }
    
    /**
     * Reports 0 tokens removed, so a loop that repeats batches until the count reaches zero stops
     * after one call.
     */
    @Override
    public int deleteExpiredAuthTokenBatch() throws com.torrotix.security.SecurityException {
        return 0;
    }

    @Override
    public List<AuthToken> getAllAuthTokens() throws com.torrotix.security.SecurityException {
        return null;
    }

    @Override
    public AuthToken getAuthTokenById(String id) {
        return null;
    }

    @Override
    public AuthToken getAuthTokenByToken(String token) {
        return null;
    }

    @Override
    public QueryResult<AuthToken> getAuthTokensByFilter(TableFilter filter) {
        return null;
    }

    @Override
    public AuthToken getTokenForUserAndDescription(SecurityUser user, String description) {
        return null;
    }
}
