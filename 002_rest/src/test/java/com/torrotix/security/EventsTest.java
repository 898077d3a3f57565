/*
 * Checks two outputs of the started application: security events handed to registered listeners,
 * and the audit lines written through the start listener's logger. The first test registers a
 * listener that records each event's simple class name and a '|' marker per delivery. It then
 * makes membership changes as admin and compares the record after a commit, after a rollback and
 * after a second commit. The second test captures the audit logger with an in-memory appender
 * while REST calls create a user and a group, and the new user then tries a delete.
 */
package com.torrotix.security;

import static com.torrotix.security.SecurityConfiguration.getGroupFactory;
import static com.torrotix.security.SecurityConfiguration.getInstance;
import static com.torrotix.security.SecurityConfiguration.getRoleFactory;
import static com.torrotix.security.SecurityConfiguration.getTeamFactory;
import static com.torrotix.security.SecurityConfiguration.getUserFactory;
import static com.torrotix.security.rest.TestSupport.admin;
import static com.torrotix.security.rest.TestSupport.basic;
import static com.torrotix.security.rest.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.authentication.CurrentUserHelper;
import com.torrotix.security.event.SecurityEvent;
import com.torrotix.security.event.SecurityEventListener;
import com.torrotix.security.rest.TestSupport;
import com.torrotix.security.rest.start.SecurityStartListener;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Security events delivered after commit only, and audit entries with the acting user.
 */
public class EventsTest {
    private static TxManager tx;

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.start();
        // Both tests run after this start and use the transaction manager it created.
        tx = SecurityStartListener.getTxManager();
    }

    @Test
    public void eventsReachTheListenerAfterCommitOnly() throws Exception {
        List<String> delivered = new ArrayList<>();
        // Each delivery adds its event names and then '|', so the record shows how many deliveries
        // happened and which events each one carried.
        SecurityEventListener listener = events -> {
            for (SecurityEvent event : events) {
                delivered.add(event.getClass().getSimpleName());
            }
            delivered.add("|");
        };
        getInstance().addEventListener(listener);
        tx.begin();
        SecurityUser admin = getUserFactory().getUserByName("admin");
        CurrentUserHelper me = new CurrentUserHelper(admin);
        TeamSpace team = getTeamFactory().createTeam("Events");
        Role role = getRoleFactory().createRole("Events");
        SecurityUser sam = getUserFactory().createUser(admin.getAuthenticationRealm(), "sam", "pw");
        getTeamFactory().addUserToTeam(team, sam, role);
        getTeamFactory().addGroupToTeam(team, getGroupFactory().createGroup(
                admin.getAuthenticationRealm().getAuthorizationRealms().iterator().next(), "Events"), role);
        // Nothing is delivered while the transaction is open, even after two membership changes.
        assertTrue(delivered.isEmpty());
        me.close();
        tx.commit();
        // One delivery with two events: only the two memberships appear, not the creation of the
        // team, role, user or group.
        assertEquals("[UserAddedToRoleEvent, GroupAddedToRoleEvent, |]", delivered.toString());

        // a rolled-back change tells nobody, and the next commit tells only its own events
        for (boolean commit : new boolean[] {false, true}) {
            tx.begin();
            me = new CurrentUserHelper(getUserFactory().getUserByName("admin"));
            getTeamFactory().addUserToTeam(getTeamFactory().getTeamByName("Events"), getUserFactory().getUserByName("admin"),
                    getRoleFactory().getRoleByName("Events"));
            me.close();
            if (commit) {
                tx.commit();
            }
            else {
                tx.rollback();
                // After the rollback the record still holds only the three entries of the first
                // commit.
                assertEquals(3, delivered.size());
            }
        }
        assertEquals("[UserAddedToRoleEvent, GroupAddedToRoleEvent, |, UserAddedToRoleEvent, |]", delivered.toString());
        // Removing the listener keeps later changes from adding to this record.
        getInstance().getEventListeners().remove(listener);
    }

    @Test
    public void auditEntriesCarryTheActingUser() throws Exception {
        StringWriter log = new StringWriter();
        // SimpleLayout turns each audit entry into a line starting "INFO - AUDIT", which the
        // assertions below match.
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger(SecurityStartListener.class).addAppender(appender);
        admin("POST", "/user", "{name:eve,password:pw,authenticationRealm:'Internal Security'}");
        admin("POST", "/group", "{name:Audited,authorizationRealm:'Internal Security'}");
        // eve, who has no role, is refused the delete and the route answers 500, yet an audit
        // entry with eve as the acting user is still written, marked Failure.
        assertEquals(500, call("DELETE", "/group/Audited", null, "Authorization", basic("eve", "pw")).status);
        Logger.getLogger(SecurityStartListener.class).removeAppender(appender);
        // The first captured line is admin's creation of eve, and the last is eve's failed delete
        // of the group.
        String[] lines = log.toString().split("\n");
        assertTrue(lines[0], lines[0].startsWith("INFO - AUDIT user=admin action=CREATE SecurityUser 'eve'"));
        String last = lines[lines.length - 1];
        assertTrue(last, last.startsWith("INFO - AUDIT user=eve action=DELETE Group 'Audited'"));
        assertTrue(last, last.contains(" Failure: "));
    }
}
