/*
 * Declares void permission assertions, one for each security area such as realms, tokens, groups,
 * roles, teams and users, plus one that also takes the SecurityUser being acted on.
 */
package com.torrotix.security;

public interface FineGrainedSecurityChecks {
    public void assertAuthRealmManagePermission();

    public void assertAuthRealmViewPermission();

    public void assertAuthTokenManagePermission();

    public void assertGroupManagePermission();

    public void assertResourceRoleManagePermission();

    public void assertResourceTypeManagePermission();

    public void assertRoleManagePermission();

    public void assertTeamManagePermission();

    public void assertUserManagePermission();
    
    public void assertUserManagePermissionOrIsUser(SecurityUser user);
}
