/*
 * Exercises access checks, resource and ACL lookups, ghosting, and the SecurityHelper and
 * Authority answers against one fixture built once through the started application. setUp, acting
 * as admin, creates a Docs type with View and Edit actions, the Viewer and Team Admin roles, teams
 * T1 and T2 each holding one resource, four users and a group G, and commits them. Each test opens
 * its own transaction and calls as() to reload the fixture into that transaction's session and
 * bind a user. It commits when it leaves nothing lasting, and rolls back when it disables, ghosts
 * or creates objects. tearDown ends whatever a failed test left open.
 */
package com.torrotix.security;

import static com.torrotix.security.SecurityConfiguration.getActionFactory;
import static com.torrotix.security.SecurityConfiguration.getAuthorizationRealmFactory;
import static com.torrotix.security.SecurityConfiguration.getGroupFactory;
import static com.torrotix.security.SecurityConfiguration.getInstance;
import static com.torrotix.security.SecurityConfiguration.getResourceFactory;
import static com.torrotix.security.SecurityConfiguration.getResourceRoleFactory;
import static com.torrotix.security.SecurityConfiguration.getResourceTypeFactory;
import static com.torrotix.security.SecurityConfiguration.getRoleFactory;
import static com.torrotix.security.SecurityConfiguration.getTeamFactory;
import static com.torrotix.security.SecurityConfiguration.getUserFactory;
import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.authentication.CurrentUserHelper;
import com.torrotix.security.rest.TestSupport;
import com.torrotix.security.rest.start.SecurityStartListener;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Library jobs that no route reaches: access checks, resources and ACLs through the teams,
 * ghosting, and the SecurityHelper and Authority answers for the current user.
 */
public class AccessTest {
    /**
     * Transaction manager of the start made in setUp; every test begins and ends its own
     * transaction on it.
     */
    private static TxManager tx;
    /**
     * alice views r1 on t1, bob views r2 on t2 through group g, carol has no role, dave
     * administers t1 and views on t2.
     */
    private static SecurityUser admin, alice, bob, carol, dave;
    /**
     * as() reloads every static field whose declared type is assignable to Named, so each test
     * works on copies read in its own session.
     */
    private static Group g;
    private static TeamSpace t1, t2;
    private static Role viewer, teamAdmin;
    private static SecurityResourceType docs;
    private static Action view, edit;
    private static SecurityResource r1, r2;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.start();
        // getTxManager returns the manager of the start just made, so it is read only after
        // TestSupport.start.
        tx = SecurityStartListener.getTxManager();
        tx.begin();
        admin = getUserFactory().getUserByName("admin");
        // The admin is bound as the current user while the fixture is built, and the helper is
        // closed before the commit, the same order every test keeps.
        CurrentUserHelper me = new CurrentUserHelper(admin);
        docs = getResourceTypeFactory().createResourceType("Docs");
        view = getActionFactory().createAction(docs, "View");
        edit = getActionFactory().createAction(docs, "Edit");
        viewer = getRoleFactory().createRole("Viewer");
        getRoleFactory().addActionToRole(viewer, view, null);
        teamAdmin = getRoleFactory().createRole("Team Admin");
        // Team Admin grants the team admin action configured at start rather than a Docs action;
        // this is what lets dave manage T1 later.
        getRoleFactory().addActionToRole(teamAdmin, getInstance().getTeamAdminAction(), null);
        t1 = getTeamFactory().createTeam("T1");
        t2 = getTeamFactory().createTeam("T2");
        r1 = getResourceFactory().createResource(docs, "R1");
        r2 = getResourceFactory().createResource(docs, "R2");
        // T1 holds r1 and T2 holds r2; which resource each user reaches follows from these two
        // links and the memberships below.
        t1.addResource(null, r1);
        t2.addResource(null, r2);
        AuthenticationRealm realm = admin.getAuthenticationRealm();
        alice = getUserFactory().createUser(realm, "alice", "pw");
        bob = getUserFactory().createUser(realm, "bob", "pw");
        carol = getUserFactory().createUser(realm, "carol", "pw");
        dave = getUserFactory().createUser(realm, "dave", "pw");
        // G belongs to the first authorization realm of the admin's authentication realm, the same
        // realm the users are created in.
        g = getGroupFactory().createGroup(realm.getAuthorizationRealms().iterator().next(), "G");
        g.addUser(bob);
        getTeamFactory().addUserToTeam(t1, alice, viewer);
        getTeamFactory().addUserToTeam(t1, dave, teamAdmin);
        getTeamFactory().addUserToTeam(t2, dave, viewer);
        getTeamFactory().addGroupToTeam(t2, g, viewer);
        me.close();
        tx.commit();
    }

    /** A failed test leaves its user bound and its transaction open: end them. */
    @After
    public void tearDown() {
        // A passing test has already closed its helper, so a helper still bound here marks a test
        // that stopped before its own close and its commit or rollback.
        CurrentUserHelper me = CurrentUserHelper.getCurrent();
        if (me != null) {
            me.close();
            tx.rollback();
        }
    }

    @Test
    public void accessDirectlyAndThroughAGroup() throws Exception {
        tx.begin();
        CurrentUserHelper me = as("alice");
        assertTrue(getUserFactory().checkUserAccess(alice, view, r1));
        // bob reaches r2 only through G, which holds Viewer on T2; G has no role on T1, so bob is
        // no viewer of r1.
        assertTrue(getUserFactory().checkUserAccess(bob, view, r2));
        assertTrue(getUserFactory().isUserInRole(alice, viewer, r1));
        assertTrue(getUserFactory().isUserInRole(bob, viewer, r2));
        assertFalse(getUserFactory().isUserInRole(bob, viewer, r1));
        // refused: another team's resource, an action no role grants, a user with no role
        assertFalse(getUserFactory().checkUserAccess(alice, view, r2));
        assertFalse(getUserFactory().checkUserAccess(alice, edit, r1));
        assertFalse(getUserFactory().checkUserAccess(carol, view, r1));
        // the admin may do anything on a resource that a team holds
        assertTrue(getUserFactory().checkUserAccess(admin, edit, r2));
        me.close();
        tx.commit();
    }

    @Test
    public void disabledActionUserOrResourceIsRefused() throws Exception {
        tx.begin();
        // The same three ids go against each of sec_user, sec_action and sec_resource, so alice,
        // Edit and R2 are disabled whichever table holds each of them.
        for (String table : new String[] {"sec_user", "sec_action", "sec_resource"}) {
            tx.getSession().createSQLQuery("update " + table + " set enabled = false where id in (?, ?, ?)")
                    .setString(0, alice.getId()).setString(1, edit.getId()).setString(2, r2.getId()).executeUpdate();
        }
        // as() reloads the fixture after the updates, so the checks run on objects read in this
        // transaction.
        CurrentUserHelper me = as("admin");
        refused(() -> getUserFactory().checkUserAccess(alice, view, r1), "User alice is disabled");
        // The disabled action is reported although no role grants bob Edit, so the test expects
        // the enabled check to come before the role check.
        refused(() -> getUserFactory().checkUserAccess(bob, edit, r2), "Action 'Edit' is disabled");
        refused(() -> getUserFactory().checkUserAccess(bob, view, r2), "Resource R2 is disabled");
        me.close();
        tx.rollback(); // keep the fixture for the other tests
    }

    @Test
    public void resourcesAndAclComeThroughTheTeams() throws Exception {
        tx.begin();
        CurrentUserHelper me = as("alice");
        // alice's only team is T1, so r1 is her only resource.
        assertEquals(asList(r1), alice.getResources());
        assertTrue(alice.isInResource(r1));
        assertFalse(alice.isInResource(r2));
        assertEquals(asList(r2), getResourceFactory().getResourcesForGroup(g));
        // a new resource joins the system team, so the admin is in every ACL
        assertEquals(new HashSet<>(asList(new SecurityHelper().getSystemTeamSpace(), t2)),
                new HashSet<>(getTeamFactory().getAllTeamsWithResource(r2)));
        // r1's user ACL lists alice and dave through T1 and admin through the system team; no
        // group sits on T1, so its group ACL is empty.
        ACL acl = getResourceFactory().getResourceACL(r1);
        Set<SecurityUser> users = new HashSet<>();
        for (UserRoleForTeam urft : acl.getUserACLs()) {
            users.add(urft.getUser());
        }
        assertEquals(new HashSet<>(asList(alice, dave, admin)), users);
        assertTrue(acl.getGroupACLs().isEmpty());
        // r2 has one group entry, G on T2, which records both the group and the team it acts
        // through.
        acl = getResourceFactory().getResourceACL(r2);
        assertEquals(1, acl.getGroupACLs().size());
        assertEquals(g, acl.getGroupACLs().get(0).getGroup());
        assertEquals(t2, acl.getGroupACLs().get(0).getTeamSpace());
        me.close();
        tx.commit();
    }

    @Test
    public void ghostedObjectsAreHiddenAndSystemObjectsKept() throws Exception {
        tx.begin();
        CurrentUserHelper me = as("admin");
        // Ghosting Viewer hides it from name lookup and from the role list, and alice, who held
        // View on r1 only through Viewer, loses that access.
        getRoleFactory().ghostRole(viewer);
        assertNull(getRoleFactory().getRoleByName("Viewer"));
        assertFalse(getRoleFactory().getAllRoles().contains(viewer));
        assertFalse(getUserFactory().checkUserAccess(alice, view, r1));
        getUserFactory().ghostUser(carol);
        // A ghosted user makes the check throw, whereas a ghosted role only made it answer false.
        refused(() -> getUserFactory().checkUserAccess(carol, view, r1), "User carol is ghosted");
        // The admin's id is non-deletable, so even the admin acting on itself is refused.
        refused(() -> getUserFactory().deleteUser(admin), "cannot be deleted");
        me.close();
        tx.rollback(); // keep the fixture for the other tests
    }

    @Test
    public void roleActionsWithAResourceRoleAndAPlainUserCannotGhostARealm() throws Exception {
        tx.begin();
        CurrentUserHelper me = as("admin");
        SecurityResourceRole reader = getResourceRoleFactory().createResourceRole(docs, "Reader");
        // The role-action-resource-role link hands back the resource role it was created with.
        assertEquals(reader, getRoleFactory().createRoleActionResourceRole(viewer, edit, reader).getResourceRole());
        // The realm is created as admin; then alice, who holds no security admin action, tries to
        // ghost it, and after the refusal it must still be found by name.
        AuthorizationRealm extra = getAuthorizationRealmFactory().createAuthorizationRealm("Extra", "none");
        me.close();
        me = as("alice");
        refused(() -> getAuthorizationRealmFactory().ghostAuthorizationRealm(extra), "cannot manage security");
        assertEquals(extra, getAuthorizationRealmFactory().getAuthorizationRealmByName("Extra"));
        me.close();
        tx.rollback(); // keep the fixture for the other tests
    }

    @Test
    public void helperAnswersForTheCurrentUser() throws Exception {
        tx.begin();
        CurrentUserHelper me = as("alice");
        SecurityHelper helper = new SecurityHelper();
        // As alice: r1 is the only Docs resource she reaches with View, she is the only user with
        // View on r1, and T1 is the only team where she may create resources.
        assertEquals(singleton(r1.getId()), helper.getResourceIdsAccessibleForUser(docs, view, alice));
        assertEquals(singleton(alice), helper.getUsersWithActionToResource(view, r1));
        assertEquals(asList(t1), helper.getAllTeamsForCreatingResource(alice));
        // Without a team the permission is asked for the current user in any team; with a team it
        // is limited to that team, so View holds on T1 but not on T2, and Edit does not hold on
        // T1.
        assertTrue(Authority.getInstance().hasPermission(view));
        assertTrue(Authority.getInstance().hasPermission(t1, view));
        assertFalse(Authority.getInstance().hasPermission(t1, edit));
        assertFalse(Authority.getInstance().hasPermission(t2, view));
        me.close();
        tx.commit();
    }

    @Test
    public void teamAdminIsLimitedToItsTeam() throws Exception {
        tx.begin();
        CurrentUserHelper me = as("dave");
        SecurityHelper helper = new SecurityHelper();
        helper.assertCurrentUserCanManageTeam(t1);
        helper.assertCurrentUserCanManageRoleOnTeam(t1, teamAdmin);
        // dave may hand out Team Admin on T1 but no role at all on T2, where he holds only Viewer.
        assertEquals(asList(teamAdmin), helper.getUserManageableRolesForTeam(dave, t1));
        assertEquals(Collections.emptyList(), helper.getUserManageableRolesForTeam(dave, t2));
        // on t2 dave holds the viewer role but may not administer it
        refused(() -> helper.assertCurrentUserCanManageTeam(t2), "cannot manage the team: T2");
        refused(() -> helper.assertCurrentUserCanManageRoleOnTeam(t2, viewer), "membership for role Viewer");
        // the viewer role grants an action dave does not hold
        refused(() -> helper.assertCurrentUserCanManageRoleOnTeam(t1, viewer), "membership for role Viewer");
        me.close();
        tx.commit();
    }

    @Test
    public void adminPassesEveryCheck() throws Exception {
        tx.begin();
        CurrentUserHelper me = as("admin");
        SecurityHelper helper = new SecurityHelper();
        helper.assertCurrentUserCanManageTeam(t2);
        helper.assertCurrentUserCanManageRoleOnTeam(t2, viewer);
        assertEquals(getRoleFactory().getAllRoles(), helper.getUserManageableRolesForTeam(admin, t2));
        // Asked while admin is current, the teams for creating a resource come back as all teams
        // even though alice is passed, unlike the single T1 she gets as the current user.
        assertEquals(getTeamFactory().getAllTeams(), helper.getAllTeamsForCreatingResource(alice));
        // View reaches both r1 and r2 for admin, although admin holds Viewer on neither T1 nor T2.
        assertEquals(new HashSet<>(asList(r1.getId(), r2.getId())),
                helper.getResourceIdsAccessibleForUser(docs, view, admin));
        me.close();
        tx.commit();
    }

    /** Load the fixture afresh in this transaction, as a request finds it, and act as the user. */
    private static CurrentUserHelper as(String user) throws Exception {
        // Each matching static field is read, its getId is called by reflection, and the field is
        // set to the object loaded by that id in the current session; fields of other types, such
        // as tx, are left alone.
        for (Field f : AccessTest.class.getDeclaredFields()) {
            if (Named.class.isAssignableFrom(f.getType())) {
                Object id = f.getType().getMethod("getId").invoke(f.get(null));
                f.set(null, tx.getSession().get(f.getType(), (Serializable) id));
            }
        }
        // The returned helper keeps the user bound as current until closed; callers close it
        // before ending the transaction.
        return new CurrentUserHelper(getUserFactory().getUserByName(user));
    }

    /**
     * Passes only if the check throws a SecurityException whose message contains the given text; a
     * normal return fails the test, and any other exception propagates.
     */
    private static void refused(Runnable check, String message) {
        try {
            check.run();
            fail("expected a refusal: " + message);
        }
        catch (SecurityException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
