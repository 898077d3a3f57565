/*
 * Tests the LDAP realms against an in-memory UnboundID directory on loopback, holding seven people
 * and a few groups. The setup registers an LDAP authorization realm that finds groups by member,
 * and an LDAP authentication realm that searches people through a reader account. Logins over HTTP
 * Basic then create or refresh users and groups in the program's database. set() changes realm
 * properties for one test and a finally block restores them. The last test builds JNDI contexts
 * with LdapUtil directly.
 */
package com.torrotix.security.rest.login;

import static com.torrotix.security.rest.TestSupport.admin;
import static com.torrotix.security.rest.TestSupport.basic;
import static com.torrotix.security.rest.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.security.authentication.ldap.LdapConnection;
import com.torrotix.security.authentication.ldap.LdapUtil;
import com.torrotix.security.authentication.ldap.PooledLdapConnection;
import com.torrotix.security.rest.TestSupport;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.InetAddress;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LdapLoginTest {
    private static final String PEOPLE = "ou=people,dc=example,dc=com";
    private static final String GROUPS = "ou=groups,dc=example,dc=com";
    private static InMemoryDirectoryServer server;
    private static String url;
    /**
     * Kept so set() can resend the whole realm with only new properties.
     */
    private static JSONObject realm;
    private static String realmId;

    @BeforeClass
    public static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Extra bind credentials outside the tree, used as the realm's connection-name and
        // connection-password.
        config.addAdditionalBindCredentials("cn=reader", "reader-pw");
        // Port 0 takes a free port, read back once listening.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("test", InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
        server.add("dn: " + GROUPS, "objectClass: organizationalUnit", "ou: groups");
        // Each person gets password "pw-<uid>", cn "Name of <uid>" and mail "<uid>@example.com",
        // which the tests check against.
        for (String uid : "alice bob dan jo1 jo2 kim kip".split(" ")) {
            server.add("dn: uid=" + uid + "," + PEOPLE, "objectClass: inetOrgPerson", "uid: " + uid, "sn: " + uid,
                    "cn: Name of " + uid, "mail: " + uid + "@example.com", "userPassword: pw-" + uid);
        }
        // devs holds alice, kim and kip; ops holds bob.
        server.add("dn: cn=devs," + GROUPS, "objectClass: groupOfNames", "cn: devs", "member: uid=alice," + PEOPLE,
                "member: uid=kim," + PEOPLE, "member: uid=kip," + PEOPLE);
        server.add("dn: cn=ops," + GROUPS, "objectClass: groupOfNames", "cn: ops", "member: uid=bob," + PEOPLE);
        // a group below the base, found by the default subtree search, and an entry without a group name
        server.add("dn: ou=teams," + GROUPS, "objectClass: organizationalUnit", "ou: teams");
        server.add("dn: cn=qa,ou=teams," + GROUPS, "objectClass: groupOfNames", "cn: qa", "member: uid=alice," + PEOPLE);
        // extensibleObject lets this unit carry a member attribute without a cn, so the group
        // search finds an entry with no group name for alice.
        server.add("dn: ou=nameless," + GROUPS, "objectClass: organizationalUnit", "objectClass: extensibleObject",
                "ou: nameless", "member: uid=alice," + PEOPLE);
        server.startListening();
        url = "ldap://127.0.0.1:" + server.getListenPort();

        TestSupport.start();
        // The group realm searches below GROUPS with member={0} and names groups by cn.
        String groups = admin("POST", "/authorizationRealm", new JSONObject().put("name", "LDAP Groups")
                .put("authorizationModuleClassName", "com.torrotix.security.authorization.ldap.LdapAuthorizationModule")
                .put("properties", new JSONObject().put("group-base", GROUPS).put("group-search", "(member={0})")
                        .put("group-name", "cn"))).json().getString("id");
        // Users are found by uid below PEOPLE using the reader account. Display name and email
        // come from cn and mail, and "bob" matches blocked-user-patterns.
        realm = new JSONObject().put("name", "LDAP")
                .put("loginClassName", "com.torrotix.security.authentication.ldap.LdapLoginModule")
                .put("authorizationRealms", new JSONArray().put(groups))
                .put("properties", new JSONObject().put("url", url).put("connection-name", "cn=reader")
                        .put("connection-password", "reader-pw").put("user-base", PEOPLE).put("user-search", "(uid={0})")
                        .put("name-attribute", "cn").put("email-attribute", "mail").put("blocked-user-patterns", "bob"));
        JSONObject json = admin("POST", "/authenticationRealm", realm).json();
        // A realm with the LDAP login class comes back read-only.
        assertTrue(json.getBoolean("readOnly"));
        realmId = json.getString("id");
    }

    @AfterClass
    public static void stop() {
        server.shutDown(true);
    }

    private static TestSupport.Answer login(String name, String password) throws Exception {
        // Logs in as the user and reads its own record, so one call checks the login and returns
        // the user.
        return call("GET", "/user/" + name, null, "Authorization", basic(name, password));
    }

    private static boolean inGroup(String user, String group) throws Exception {
        // A substring check on the members JSON, which needs the compact form "name":"user".
        return admin("GET", "/group/" + group + "/members", null).body.contains("\"name\":\"" + user + "\"");
    }

    private static void set(String... properties) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < properties.length; i += 2) {
            json.put(properties[i], properties[i + 1]);
        }
        // Sends only the given properties. Updates merge properties, so the others stay as set in
        // start(), and a value of "" is used to clear one.
        assertEquals(200, admin("PUT", "/authenticationRealm/LDAP", realm.put("properties", json)).status);
    }

    @Test
    public void firstLoginCreatesTheDirectoryUser() throws Exception {
        JSONObject alice = login("alice", "pw-alice").json();
        assertEquals("Name of alice", alice.getString("actualName"));
        assertEquals("alice@example.com", alice.getString("email"));
        assertEquals(realmId, alice.getString("authenticationRealm"));
        assertTrue(inGroup("alice", "devs"));
        // qa lies one level below the group base and is found because the search covers the
        // subtree. The entry without a cn does not stop the login.
        assertTrue(inGroup("alice", "qa"));
        // A second login finds the same user and does not create another.
        assertEquals(alice.getString("id"), login("alice", "pw-alice").json().getString("id"));
    }

    @Test
    public void updateUsersRefreshesFoundUsersAndKeepsRemovedOnes() throws Exception {
        assertEquals(200, login("kim", "pw-kim").status);
        assertEquals(200, login("kip", "pw-kip").status);
        // kip leaves the directory, and kim gets a new name, a new mail and moves from devs to
        // ops.
        server.delete("uid=kip," + PEOPLE);
        server.modify("uid=kim," + PEOPLE, new Modification(ModificationType.REPLACE, "mail", "kim@new.example.com"),
                new Modification(ModificationType.REPLACE, "cn", "Kim Renamed"));
        server.modify("cn=devs," + GROUPS, new Modification(ModificationType.DELETE, "member", "uid=kim," + PEOPLE));
        server.modify("cn=ops," + GROUPS, new Modification(ModificationType.ADD, "member", "uid=kim," + PEOPLE));
        // updateUsers refreshes kim from the directory. kip, no longer found, is kept with his old
        // name, email and groups.
        assertEquals(200, admin("PUT", "/authenticationRealm/LDAP/updateUsers", null).status);
        JSONObject kim = admin("GET", "/user/kim", null).json();
        assertEquals("Kim Renamed", kim.getString("actualName"));
        assertEquals("kim@new.example.com", kim.getString("email"));
        assertTrue(inGroup("kim", "ops"));
        assertFalse(inGroup("kim", "devs"));
        JSONObject kip = admin("GET", "/user/kip", null).json();
        assertEquals("Name of kip", kip.getString("actualName"));
        assertEquals("kip@example.com", kip.getString("email"));
        assertTrue(inGroup("kip", "devs"));
        assertFalse(inGroup("kip", "ops"));
    }

    @Test
    public void importUsersBeforeAnyLogin() throws Exception {
        set("manual-user-import", "true");
        try {
            // With manual import on, a directory user with no record in the program cannot log in.
            assertEquals(401, login("jo1", "pw-jo1").status);
            // The pattern jo* imports both jo1 and jo2, giving 2, and afterwards jo1 can log in.
            JSONObject json = admin("PUT", "/authenticationRealm/LDAP/importUsers/jo*", null).json();
            assertEquals(2, json.getJSONArray("importedUsers").length());
            assertEquals("jo2@example.com", admin("GET", "/user/jo2", null).json().getString("email"));
            assertEquals("Name of jo1", login("jo1", "pw-jo1").json().getString("actualName"));
        }
        finally {
            set("manual-user-import", "false");
        }
    }

    @Test
    public void refusedLoginsAndUserPattern() throws Exception {
        assertEquals(401, login("alice", "wrong").status);
        assertEquals(401, login("alice", "").status);
        assertEquals(401, login("nobody", "pw-nobody").status);
        assertEquals(401, login("bob", "pw-bob").status);
        // bob, blocked by pattern, was refused and never created.
        assertEquals(404, admin("GET", "/user/bob", null).status);

        set("user-pattern", "uid={0}," + PEOPLE, "user-base", "ou=nowhere");
        try {
            // user-base now points nowhere, so dan's login succeeding shows the DN is built from
            // user-pattern. The wrong password is still refused.
            assertEquals(200, login("dan", "pw-dan").status);
            assertEquals(401, login("dan", "wrong").status);
        }
        finally {
            set("user-pattern", "", "user-base", PEOPLE);
        }
    }

    @Test
    public void contextsCarryOnlyTheirOwnSettings() throws Exception {
        LdapUtil util = new LdapUtil();
        // Pool size and timeout are given as strings and land in the JNDI environment as the
        // connect.pool keys. Reading dan's cn shows the reader bind works.
        InitialDirContext context = util.createContext(new PooledLdapConnection.PoolBuilder()
                .url(url).userDN("cn=reader").password("reader-pw").maxSize("7").timeout("1000").create());
        Hashtable<?, ?> env = context.getEnvironment();
        assertEquals("7", env.get("com.sun.jndi.ldap.connect.pool.maxsize"));
        assertEquals("1000", env.get("com.sun.jndi.ldap.connect.pool.timeout"));
        assertEquals("Name of dan", context.getAttributes("uid=dan," + PEOPLE).get("cn").get());
        context.close();
        // the same util, anonymous and unpooled
        context = util.createContext(new LdapConnection.AuthenticationBuilder().url(url).create());
        // The same LdapUtil then builds an anonymous, unpooled context that has no principal and
        // no pool setting from the first one.
        assertNull(context.getEnvironment().get(Context.SECURITY_PRINCIPAL));
        assertNull(context.getEnvironment().get("com.sun.jndi.ldap.connect.pool"));
        context.close();
    }
}
