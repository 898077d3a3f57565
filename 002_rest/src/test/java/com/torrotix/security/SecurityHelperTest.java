package com.torrotix.security;

import static com.torrotix.security.rest.TestSupport.inTx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.security.rest.TestSupport;
import com.torrotix.security.rest.start.SecurityStartListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Permission checks for the current user: SecurityHelper, Authority and the default fine-grained
 * checks, on the start's wiring.
 */
public class SecurityHelperTest {
    private SecurityUser admin;
    /** alice views r1 through team t1; dave administers t1 only. */
    private SecurityUser alice;
    private SecurityUser dave;
    private TeamSpace t1;
    private TeamSpace t2;
    private Role viewer;
    private Role teamAdmin;
    private Action view;
    private SecurityResourceType docs;
    private SecurityResource r1;

    @Before
    public void setUp() throws Exception {
        TestSupport.start();
        admin = TestSupport.admin();
        inTx(admin, () -> {
            AuthenticationRealm realm = SecurityConfiguration.getAuthenticationRealmFactory()
                    .getAuthenticationRealmByName(SecurityStartListener.INTERNAL_REALM);
            docs = SecurityConfiguration.getResourceTypeFactory().createResourceType("Docs");
            view = SecurityConfiguration.getActionFactory().createAction(docs, "View");
            viewer = SecurityConfiguration.getRoleFactory().createRole("Viewer");
            SecurityConfiguration.getRoleFactory().addActionToRole(viewer, view, null);
            teamAdmin = SecurityConfiguration.getRoleFactory().createRole("Team Admin");
            SecurityConfiguration.getRoleFactory().addActionToRole(teamAdmin,
                    SecurityConfiguration.getInstance().getTeamAdminAction(), null);
            t1 = SecurityConfiguration.getTeamFactory().createTeam("T1");
            t2 = SecurityConfiguration.getTeamFactory().createTeam("T2");
            r1 = SecurityConfiguration.getResourceFactory().createResource(docs, "R1");
            t1.addResource(null, r1);
            alice = SecurityConfiguration.getUserFactory().createUser(realm, "alice", "pw");
            dave = SecurityConfiguration.getUserFactory().createUser(realm, "dave", "pw");
            SecurityConfiguration.getTeamFactory().addUserToTeam(t1, alice, viewer);
            SecurityConfiguration.getTeamFactory().addUserToTeam(t1, dave, teamAdmin);
            return null;
        });
    }

    @Test
    public void helperAnswersForTheCurrentUser() throws Exception {
        inTx(alice, () -> {
            refresh();
            SecurityHelper helper = new SecurityHelper();
            assertEquals(Collections.singleton(r1.getId()), helper.getResourceIdsAccessibleForUser(docs, view, alice));
            assertEquals(Collections.singleton(alice), helper.getUsersWithActionToResource(view, r1));
            assertEquals(Arrays.asList(t1), helper.getAllTeamsForCreatingResource(alice));
            assertTrue(Authority.getInstance().hasPermission(view));
            assertTrue(Authority.getInstance().hasPermission(t1, view));
            assertFalse(Authority.getInstance().hasPermission(t2, view));
            helper.assertCurrentUserCanManageSecurityOrIsUser(alice);
            expectRefused(() -> new DefaultFineGrainedSecurityChecks().assertUserManagePermission());
            return null;
        });
        inTx(admin, () -> {
            // a new resource joins the system team; the security admin may create on every team
            SecurityResource r2 = SecurityConfiguration.getResourceFactory().createResource(docs, "R2");
            TeamSpace system = new SecurityHelper().getSystemTeamSpace();
            assertEquals(Arrays.asList(system), SecurityConfiguration.getTeamFactory().getAllTeamsWithResource(r2));
            assertEquals(new HashSet<TeamSpace>(Arrays.asList(system, t1, t2)),
                    new HashSet<TeamSpace>(new SecurityHelper().getAllTeamsForCreatingResource(alice)));
            return null;
        });
    }

    @Test
    public void teamAdminIsLimitedToItsTeam() throws Exception {
        inTx(dave, () -> {
            refresh();
            SecurityHelper helper = new SecurityHelper();
            helper.assertCurrentUserCanManageTeam(t1);
            helper.assertCurrentUserCanManageRoleOnTeam(t1, teamAdmin);
            helper.assertCurrentUserCanManageSecurityOrIsUser(dave);
            assertEquals(Arrays.asList(teamAdmin), helper.getUserManageableRolesForTeam(dave, t1));
            assertEquals(Collections.emptyList(), helper.getUserManageableRolesForTeam(dave, t2));
            assertEquals(Arrays.asList(t1), helper.getAllTeamsForCreatingResource(dave));
            expectRefused(() -> helper.assertCurrentUserCanManageTeam(t2),
                    // the viewer role grants an action dave does not hold
                    () -> helper.assertCurrentUserCanManageRoleOnTeam(t1, viewer),
                    () -> helper.assertCurrentUserCanManageSecurityOrIsUser(alice),
                    () -> SecurityConfiguration.getTeamFactory().addUserToTeam(t2, alice, teamAdmin));
            // within its team the team admin may hand out the role it holds
            SecurityConfiguration.getTeamFactory().addUserToTeam(t1, alice, teamAdmin);
            return null;
        });
        List<Role> roles = inTx(admin, () -> SecurityConfiguration.getRoleFactory().getAllRolesForUserInTeam(t1, alice));
        assertEquals(new HashSet<Role>(Arrays.asList(teamAdmin, viewer)), new HashSet<Role>(roles));
    }

    @Test
    public void adminAndNobodyPassEveryCheck() throws Exception {
        inTx(admin, () -> {
            refresh();
            SecurityHelper helper = new SecurityHelper();
            new DefaultFineGrainedSecurityChecks().assertUserManagePermission();
            new DefaultFineGrainedSecurityChecks().assertUserManagePermissionOrIsUser(alice);
            helper.assertCurrentUserCanManageTeam(t2);
            helper.assertCurrentUserCanManageRoleOnTeam(t2, viewer);
            assertTrue(Authority.getInstance().hasPermission(t2, view));
            assertEquals(SecurityConfiguration.getRoleFactory().getAllRoles().size(),
                    helper.getUserManageableRolesForTeam(admin, t2).size());
            // all permissions: every enabled resource of the type that some team holds
            assertEquals(Collections.singleton(r1.getId()), helper.getResourceIdsAccessibleForUser(docs, view, admin));
            return null;
        });
        // with no current user the checks pass (the filter answers 401 before any of them)
        inTx(null, () -> {
            new DefaultFineGrainedSecurityChecks().assertTeamManagePermission();
            new SecurityHelper().assertCurrentUserCanManageTeam(t2);
            new SecurityHelper().assertCurrentUserCanManageRoleOnTeam(t2, viewer);
            assertFalse(Authority.getInstance().hasPermission(view));
            return null;
        });
    }

    /** Read the fixture's objects into the current session, as a request finds them. */
    private void refresh() {
        for (Object entity : new Object[] {viewer, teamAdmin, t1, t2, r1, alice, dave}) {
            SecurityStartListener.getTxManager().getSession().refresh(entity);
        }
    }

    private static void expectRefused(Runnable... works) {
        for (int i = 0; i < works.length; i++) {
            try {
                works[i].run();
                fail("expected a SecurityException from check " + i);
            }
            catch (SecurityException e) {
                // refused
            }
        }
    }
}
