/*
 * Implements every fine-grained security assertion by delegating to SecurityHelper, so all but one
 * method reduce to the same check that the current user can manage security. Each method builds
 * its own helper for that call and keeps no fields, so the methods share no state and can be
 * called in any order. The one method taking a SecurityUser also passes when the current user is
 * that user.
 */
package com.torrotix.security;

public class DefaultFineGrainedSecurityChecks implements FineGrainedSecurityChecks {

    @Override
    public void assertAuthRealmManagePermission() {
        SecurityHelper helper = new SecurityHelper();
        helper.assertCurrentUserCanManageSecurity();
    }

    @Override
    public void assertAuthRealmViewPermission() {
        // Viewing a realm goes through the same manage-security check as managing one, so both
        // permissions pass or fail together.
        SecurityHelper helper = new SecurityHelper();
        helper.assertCurrentUserCanManageSecurity();
    }

    @Override
    public void assertAuthTokenManagePermission() {
        SecurityHelper helper = new SecurityHelper();
        helper.assertCurrentUserCanManageSecurity();
    }

    @Override
    public void assertGroupManagePermission() {
        SecurityHelper helper = new SecurityHelper();
        helper.assertCurrentUserCanManageSecurity();
    }

    @Override
    public void assertResourceRoleManagePermission() {
        SecurityHelper helper = new SecurityHelper();
        helper.assertCurrentUserCanManageSecurity();
    }

    @Override
    public void assertResourceTypeManagePermission() {
        SecurityHelper helper = new SecurityHelper();
        helper.assertCurrentUserCanManageSecurity();
    }

    @Override
    public void assertRoleManagePermission() {
        SecurityHelper helper = new SecurityHelper();
        helper.assertCurrentUserCanManageSecurity();
    }

    @Override
    public void assertTeamManagePermission() {
        SecurityHelper helper = new SecurityHelper();
        helper.assertCurrentUserCanManageSecurity();
    }

    @Override
    public void assertUserManagePermission() {
        SecurityHelper helper = new SecurityHelper();
        helper.assertCurrentUserCanManageSecurity();
    }
    
    @Override
    public void assertUserManagePermissionOrIsUser(SecurityUser user) {
        SecurityHelper helper = new SecurityHelper();
        helper.assertCurrentUserCanManageSecurityOrIsUser(user);
    }

}
