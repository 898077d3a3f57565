package com.torrotix.security;

/**
 * Policy interface for user security policy implementations.
 * 
 */
public interface SecurityPolicy {
    /**
     * Confirms that a password is allowable, as determined by the policy.
     * 
     * @param user the user as a candidate for the password.
     * 
     * @param passwordToTry the password to try for the user.
     * 
     * @throws SecurityException when the password is not acceptable.
     */
    public void assertPasswordIsAcceptable(SecurityUser user, String passwordToTry)
            throws SecurityException;
    
    /**
     * Confirms that a user can add a resource to a team with the given role.
     * 
     * @param user the user.
     * 
     * @param resource the resource to confirm.
     * 
     * @param team the team to which it will be added.
     * 
     * @param role the role to which it will be added.
     * 
     * @throws SecurityException if not accepted.
     */
    public void assertUserCanAddResourceToTeam(SecurityUser user, SecurityResource resource,
            TeamSpace team, SecurityResourceRole role) throws SecurityException;

    /**
     * Confirms that a user can remove a resource from a team with the given role.
     * 
     * @param user the user.
     * 
     * @param resource the resource to confirm.
     * 
     * @param team the team from which it will be removed.
     * 
     * @param role the role from which it will be removed.
     * 
     * @throws SecurityException if not accepted.
     */
    public void assertUserCanRemoveResourceFromTeam(SecurityUser user, SecurityResource resource,
            TeamSpace team, SecurityResourceRole role) throws SecurityException;
}
