package com.torrotix.security;

import static com.torrotix.security.rest.TestSupport.inTx;
import static com.torrotix.security.rest.TestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.security.authentication.sso.SingleSignOnAuthenticationProperties;
import com.torrotix.security.authentication.sso.SingleSignOnLoginModule;
import com.torrotix.security.event.SecurityEvent;
import com.torrotix.security.event.SecurityEventListener;
import com.torrotix.security.event.eventType.GroupAddedToRoleEvent;
import com.torrotix.security.event.eventType.UserAddedToRoleEvent;
import com.torrotix.security.event.eventType.UserCreatedEvent;
import com.torrotix.security.rest.TestSupport;
import com.torrotix.security.rest.start.SecurityFilter;
import com.torrotix.security.rest.start.SecurityStartListener;
import com.torrotix.security.rest.team.TeamParam;
import com.torrotix.security.rest.team.TeamResource;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Security events delivered after commit, and audit entries with the acting user.
 */
public class EventsTest {
    /** The batches the listener received, each event as "EventClass:name". */
    private final List<List<String>> delivered = new ArrayList<List<String>>();
    private final SecurityEventListener listener = new SecurityEventListener() {
        @Override
        public void handle(List<SecurityEvent> events) {
            List<String> batch = new ArrayList<String>();
            for (SecurityEvent event : events) {
                String name = event instanceof UserCreatedEvent ? ((UserCreatedEvent) event).getUser().getName()
                        : event instanceof UserAddedToRoleEvent ? ((UserAddedToRoleEvent) event).getUser().getName()
                        : ((GroupAddedToRoleEvent) event).getGroup().getName();
                batch.add(event.getClass().getSimpleName() + ":" + name);
            }
            delivered.add(batch);
        }
    };
    private SecurityUser admin;

    @Before
    public void setUp() throws Exception {
        TestSupport.start();
        admin = TestSupport.admin();
        SecurityConfiguration.getInstance().addEventListener(listener);
    }

    @After
    public void tearDown() {
        SecurityConfiguration.getInstance().getEventListeners().remove(listener);
    }

    @Test
    public void eventsReachTheListenerAfterCommitOnly() throws Exception {
        String[] ids = inTx(admin, () -> {
            AuthenticationRealm sso = SecurityConfiguration.getAuthenticationRealmFactory().createAuthenticationRealm(
                    "SSO", SingleSignOnLoginModule.class.getName(), SecurityConfiguration
                            .getAuthorizationRealmFactory().getAuthorizationRealmByName(SecurityStartListener.INTERNAL_REALM));
            sso.setProperty(SingleSignOnAuthenticationProperties.USER_HEADER_PROPERTY, "X-User");
            Group group = SecurityConfiguration.getGroupFactory().createGroup(
                    sso.getAuthorizationRealms().iterator().next(), "G");
            return new String[] {SecurityConfiguration.getTeamFactory().createTeam("T").getId(),
                SecurityConfiguration.getRoleFactory().createRole("Viewer").getId(), group.getId()};
        });

        // the first login through the SSO realm creates the user; the event waits for the commit
        SecurityUser sam = inTx(null, () -> {
            SecurityUser user = SecurityFilter.authenticate(request("X-User", "sam"));
            assertEquals("sam", user.getName());
            assertTrue(delivered.isEmpty());
            return user;
        });
        assertEquals("[[UserCreatedEvent:sam]]", delivered.toString());

        // a login rolled back creates nobody and tells nobody
        delivered.clear();
        try {
            inTx(null, () -> {
                assertNotNull(SecurityFilter.authenticate(request("X-User", "tom")));
                throw new IllegalStateException("request failed");
            });
            fail();
        }
        catch (IllegalStateException e) {
            assertTrue(delivered.isEmpty());
        }

        // adding a user and a group to a role on a team through the REST resource: one event each
        inTx(admin, () -> {
            TeamResource teams = new TeamResource();
            assertEquals(200, teams.addRoleMapping(new TeamParam(ids[0]),
                    "{\"role\":\"" + ids[1] + "\",\"user\":\"" + sam.getId() + "\"}").getStatus());
            assertEquals(200, teams.addRoleMapping(new TeamParam(ids[0]),
                    "{\"role\":\"" + ids[1] + "\",\"group\":\"" + ids[2] + "\"}").getStatus());
            assertTrue(delivered.isEmpty());
            return null;
        });
        assertEquals("[[UserAddedToRoleEvent:sam, GroupAddedToRoleEvent:G]]", delivered.toString());
        inTx(admin, () -> {
            assertNull(SecurityConfiguration.getUserFactory().getUserByName("tom"));
            TeamSpace team = SecurityConfiguration.getTeamFactory().getTeamById(ids[0]);
            Role role = SecurityConfiguration.getRoleFactory().getRoleById(ids[1]);
            assertTrue(SecurityConfiguration.getUserFactory().isUserInRoleForTeam(
                    SecurityConfiguration.getUserFactory().getUserById(sam.getId()), role, team));
            assertTrue(SecurityConfiguration.getTeamFactory().isGroupInRoleForTeam(
                    SecurityConfiguration.getGroupFactory().getGroupById(ids[2]), role, team));
            return null;
        });
    }

    @Test
    public void auditEntriesCarryTheActingUser() throws Exception {
        // the start's audit factory writes each entry to the log
        List<String> logged = new ArrayList<String>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                logged.add(event.getRenderedMessage());
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger(SecurityStartListener.class).addAppender(appender);
        try {
            inTx(admin, () -> SecurityConfiguration.getTeamFactory().createTeam("Logged"));
            SecurityUser eve = inTx(admin, () -> SecurityConfiguration.getUserFactory()
                    .createUser(admin.getAuthenticationRealm(), "eve", "pw"));
            inTx(eve, () -> SecurityConfiguration.getGroupFactory().createGroup(SecurityConfiguration
                    .getAuthorizationRealmFactory().getAuthorizationRealmByName(SecurityStartListener.INTERNAL_REALM), "Denied"));
            fail("eve may not manage security");
        }
        catch (SecurityException e) {
            assertEquals("The current user cannot manage security.", e.getMessage());
        }
        finally {
            Logger.getLogger(SecurityStartListener.class).removeAppender(appender);
        }
        assertEquals(3, logged.size());
        assertTrue(logged.get(0), logged.get(0).startsWith("AUDIT user=admin action=CREATE TeamSpace 'Logged'"));
        assertTrue(logged.get(1), logged.get(1).startsWith("AUDIT user=admin action=CREATE SecurityUser 'eve'"));
        assertTrue(logged.get(2), logged.get(2).startsWith("AUDIT user=eve action=CREATE Group 'Denied'"));
        assertTrue(logged.get(2), logged.get(2).contains(" Failure: Create Group"));
    }
}
