package com.torrotix.security;

import static com.torrotix.security.rest.TestSupport.inTx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.security.authentication.sso.SingleSignOnLoginModule;
import com.torrotix.security.persistence.UserFactory;
import com.torrotix.security.rest.TestSupport;
import com.torrotix.security.rest.start.SecurityStartListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;
import org.junit.Before;
import org.junit.Test;

/**
 * Access checks (checkUserAccess, isUserInRole on a resource), resources reached through teams,
 * ghosting and deletion rules, on the start's wiring.
 */
public class AccessTest {
    private SecurityUser admin;
    /** alice holds Viewer on t1 (holding r1); bob holds it through group g on t2 (holding r2). */
    private SecurityUser alice;
    private SecurityUser bob;
    private SecurityUser carol;
    private Group group;
    private TeamSpace t1;
    private TeamSpace t2;
    private Role viewer;
    private Action view;
    private Action edit;
    private SecurityResource r1;
    private SecurityResource r2;

    @Before
    public void setUp() throws Exception {
        TestSupport.start();
        admin = TestSupport.admin();
        inTx(admin, () -> {
            AuthenticationRealm realm = SecurityConfiguration.getAuthenticationRealmFactory()
                    .getAuthenticationRealmByName(SecurityStartListener.INTERNAL_REALM);
            SecurityResourceType docs = SecurityConfiguration.getResourceTypeFactory().createResourceType("Docs");
            view = SecurityConfiguration.getActionFactory().createAction(docs, "View");
            edit = SecurityConfiguration.getActionFactory().createAction(docs, "Edit");
            viewer = SecurityConfiguration.getRoleFactory().createRole("Viewer");
            SecurityConfiguration.getRoleFactory().addActionToRole(viewer, view, null);
            t1 = SecurityConfiguration.getTeamFactory().createTeam("T1");
            t2 = SecurityConfiguration.getTeamFactory().createTeam("T2");
            r1 = SecurityConfiguration.getResourceFactory().createResource(docs, "R1");
            r2 = SecurityConfiguration.getResourceFactory().createResource(docs, "R2");
            t1.addResource(null, r1);
            t2.addResource(null, r2);
            UserFactory users = SecurityConfiguration.getUserFactory();
            alice = users.createUser(realm, "alice", "pw");
            bob = users.createUser(realm, "bob", "pw");
            carol = users.createUser(realm, "carol", "pw");
            group = SecurityConfiguration.getGroupFactory().createGroup(
                    realm.getAuthorizationRealms().iterator().next(), "G");
            group.addUser(bob);
            SecurityConfiguration.getTeamFactory().addUserToTeam(t1, alice, viewer);
            SecurityConfiguration.getTeamFactory().addGroupToTeam(t2, group, viewer);
            return null;
        });
    }

    @Test
    public void accessDirectlyAndThroughAGroup() throws Exception {
        inTx(alice, () -> {
            refresh();
            UserFactory users = SecurityConfiguration.getUserFactory();
            assertTrue(users.checkUserAccess(alice, view, r1));
            assertTrue(users.checkUserAccess(bob, view, r2));
            assertTrue(users.isUserInRole(alice, viewer, r1));
            assertTrue(users.isUserInRole(bob, viewer, r2));
            // refused: another team's resource, an action no role grants, a user with no role
            assertFalse(users.checkUserAccess(alice, view, r2));
            assertFalse(users.checkUserAccess(bob, view, r1));
            assertFalse(users.checkUserAccess(alice, edit, r1));
            assertFalse(users.checkUserAccess(carol, view, r1));
            assertFalse(users.isUserInRole(alice, viewer, r2));
            assertFalse(users.isUserInRole(carol, viewer, r1));
            // the admin has all permissions on resources that a team holds
            assertTrue(users.checkUserAccess(admin, edit, r2));
            return null;
        });
    }

    @Test
    public void disabledActionUserOrResourceIsRefused() throws Exception {
        inTx(admin, () -> {
            refresh();
            Session session = SecurityStartListener.getTxManager().getSession();
            alice.setEnabled(false);
            for (String table : new String[] {"sec_action", "sec_resource"}) {
                session.createSQLQuery("update " + table + " set enabled = false where id in (:a, :b)")
                        .setString("a", edit.getId()).setString("b", r2.getId()).executeUpdate();
            }
            session.refresh(edit);
            session.refresh(r2);
            for (Object[] call : new Object[][] {{alice, view, r1}, {bob, edit, r2}, {bob, view, r2}}) {
                try {
                    SecurityConfiguration.getUserFactory().checkUserAccess(
                            (SecurityUser) call[0], (Action) call[1], (SecurityResource) call[2]);
                    fail("expected a refusal for " + Arrays.toString(call));
                }
                catch (SecurityException e) {
                    assertTrue(e.getMessage(), e.getMessage().contains("disabled"));
                }
            }
            return null;
        });
    }

    @Test
    public void resourcesAndAclComeThroughTheTeams() throws Exception {
        inTx(alice, () -> {
            refresh();
            assertEquals(Arrays.asList(r1), alice.getResources());
            assertTrue(alice.isInResource(r1));
            assertFalse(alice.isInResource(r2));
            assertEquals(Collections.emptyList(), carol.getResources());
            assertEquals(Arrays.asList(r2), SecurityConfiguration.getResourceFactory().getResourcesForGroup(group));

            // r1: alice on t1, and the admin on the system team that holds every new resource
            ACL acl = SecurityConfiguration.getResourceFactory().getResourceACL(r1);
            Set<SecurityUser> aclUsers = new HashSet<SecurityUser>();
            for (UserRoleForTeam urft : acl.getUserACLs()) {
                aclUsers.add(urft.getUser());
            }
            assertEquals(new HashSet<SecurityUser>(Arrays.asList(alice, admin)), aclUsers);
            assertTrue(acl.getGroupACLs().isEmpty());
            acl = SecurityConfiguration.getResourceFactory().getResourceACL(r2);
            assertEquals(1, acl.getGroupACLs().size());
            assertEquals(group, acl.getGroupACLs().get(0).getGroup());
            assertEquals(t2, acl.getGroupACLs().get(0).getTeamSpace());
            return null;
        });
    }

    @Test
    public void ghostedObjectsAreHiddenAndSystemObjectsKept() throws Exception {
        inTx(admin, () -> {
            refresh();
            AuthorizationRealm spare = SecurityConfiguration.getAuthorizationRealmFactory()
                    .createAuthorizationRealm("Spare", "com.example.None");
            AuthenticationRealm sso = SecurityConfiguration.getAuthenticationRealmFactory()
                    .createAuthenticationRealm("SSO", SingleSignOnLoginModule.class.getName(), group.getAuthorizationRealm());
            SecurityConfiguration.getUserFactory().ghostUser(alice);
            SecurityConfiguration.getRoleFactory().ghostRole(viewer);
            SecurityConfiguration.getAuthenticationRealmFactory().ghostAuthenticationRealm(sso);
            SecurityConfiguration.getAuthorizationRealmFactory().ghostAuthorizationRealm(spare);
            return null;
        });
        inTx(admin, () -> {
            assertNull(SecurityConfiguration.getUserFactory().getUserByName("alice"));
            assertFalse(SecurityConfiguration.getUserFactory().getAllUsers().contains(alice));
            assertNull(SecurityConfiguration.getRoleFactory().getRoleByName("Viewer"));
            assertFalse(SecurityConfiguration.getRoleFactory().getAllRoles().contains(viewer));
            assertNull(SecurityConfiguration.getAuthenticationRealmFactory().getAuthenticationRealmByName("SSO"));
            assertEquals(1, SecurityConfiguration.getAuthenticationRealmFactory().getEnabledAuthenticationRealms().size());
            assertNull(SecurityConfiguration.getAuthorizationRealmFactory().getAuthorizationRealmByName("Spare"));
            assertEquals(1, SecurityConfiguration.getAuthorizationRealmFactory().getAllAuthorizationRealms().size());
            SecurityUser ghost = SecurityConfiguration.getUserFactory().getUserById(alice.getId());
            refused(() -> SecurityConfiguration.getUserFactory().checkUserAccess(ghost, view, r1), "ghosted");
            // still mapped to the internal authentication realm, so kept
            refused(() -> SecurityConfiguration.getAuthorizationRealmFactory().ghostAuthorizationRealm(
                    group.getAuthorizationRealm()), "mapped to one or more authentication realms");
            // the system objects the start marks non-deletable
            SecurityHelper helper = new SecurityHelper();
            refused(() -> SecurityConfiguration.getUserFactory().deleteUser(admin), "cannot be deleted");
            refused(() -> SecurityConfiguration.getRoleFactory().deleteRole(helper.getSystemAdminRole()), "cannot be deleted");
            refused(() -> SecurityConfiguration.getTeamFactory().deleteTeam(helper.getSystemTeamSpace()), "cannot be deleted");
            return null;
        });
        inTx(admin, () -> {
            assertNotNull(SecurityConfiguration.getUserFactory().getUserByName("admin"));
            assertNotNull(SecurityConfiguration.getRoleFactory().getRoleByName(SecurityStartListener.SYSTEM_ROLE));
            assertNotNull(SecurityConfiguration.getTeamFactory().getTeamByName(SecurityStartListener.SYSTEM_TEAM));
            return null;
        });
    }

    /** Read the fixture's objects into the current session, as a request finds them. */
    private void refresh() {
        Session session = SecurityStartListener.getTxManager().getSession();
        for (Object entity : new Object[] {alice, bob, carol, group, t1, t2, viewer, view, edit, r1, r2}) {
            session.refresh(entity);
        }
    }

    private static void refused(Runnable work, String message) {
        try {
            work.run();
            fail("expected a refusal: " + message);
        }
        catch (TranslatableException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
