package com.torrotix.security.persistence;

import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.util.TableFilter;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityUser;

import java.util.List;

/**
 * Persistence operations for auth tokens, looked up by id, by token string or by filter.
 * deleteExpiredAuthTokenBatch reports how many tokens one pass removed, unlike
 * deleteExpiredAuthTokens. getTokenForUserAndDescription creates a token when none matches the
 * user and description, so it is not a pure lookup and can write.
 */
public interface AuthTokenFactory {

    /**
     * Create a new authentication token
     *
     * @param user - the user to create a token for
     * @param expires - a time the token expires
     * @param description - an optional description of the token
     * @param sysUser - an optional system user the request must name
     * @param host - an optional host the request must come from
     * @return the token
     * @throws SecurityException
     */
    AuthToken createAuthToken(
            SecurityUser user,
            long expires,
            String description,
            String sysUser,
            String host)
    throws SecurityException;


    /**
     * Delete the specified auth token
     *
     * @param token - the token to delete
     * @throws SecurityException
     */
   void deleteAuthToken(AuthToken token)
   throws SecurityException;


    /**
     * Delete the specified auth token
     *
     * @param token - the token to delete
     * @throws SecurityException
     */
    void deleteAuthTokenByToken(String token)
    throws SecurityException;


    /**
     * Delete all expired authentication tokens.
     *
     * @throws SecurityException
     */
    void deleteExpiredAuthTokens()
    throws SecurityException;


    /**
     * @return the number of deleted auth tokens
     * @throws SecurityException
     */
    int deleteExpiredAuthTokenBatch()
    throws SecurityException;


    /**
     * @return the tokens
     * @throws SecurityException
     */
    List<AuthToken> getAllAuthTokens()
    throws SecurityException;


    /**
     * Get's an auth token by its id.
     *
     * @param id
     * @return
     */
    AuthToken getAuthTokenById(String id);


    /**
     * Get's an auth token by its token.
     *
     * @param token
     * @return
     */
    AuthToken getAuthTokenByToken(String token);


    /**
     * Get's a query result of AuthTokens using the supplied
     * filter.
     *
     * @param requiredFilter
     * @return
     */
    QueryResult<AuthToken> getAuthTokensByFilter(TableFilter requiredFilter);


    /**
     * Get's the existing token for user if any for the supplied
     * description. If none exists a new one will be created.
     *
     * @param user to get token for.
     * @param description of token.
     * @return the token.
     */
    AuthToken getTokenForUserAndDescription(SecurityUser user, String description);
}
