package com.torrotix.security;

/**
 * Finds the user the current request (thread) runs as. Set on SecurityConfiguration by the
 * start-up code.
 */
public interface UserLookup {

    /**
     * @return the current user, or null when no user is bound.
     */
    SecurityUser getCurrentUser();
}
