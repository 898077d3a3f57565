package com.torrotix.security.rest.login;

import static com.torrotix.security.rest.TestSupport.basic;
import static com.torrotix.security.rest.TestSupport.inTx;
import static com.torrotix.security.rest.login.InternalLoginTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.ldap.LdapLoginModule;
import com.torrotix.security.authentication.ldap.LdapUtil;
import com.torrotix.security.authentication.ldap.PooledLdapConnection;
import com.torrotix.security.authorization.ldap.LdapAuthorizationModule;
import com.torrotix.security.rest.TestSupport;
import com.torrotix.security.rest.authenticationrealm.AuthenticationRealmParam;
import com.torrotix.security.rest.authenticationrealm.AuthenticationRealmResource;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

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
    private static SecurityUser admin;

    @BeforeClass
    public static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=reader", "reader-pw");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("test", InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
        server.add("dn: " + GROUPS, "objectClass: organizationalUnit", "ou: groups");
        for (String uid : new String[] {"alice", "bob", "carl", "dan", "jo1", "jo2"}) {
            server.add("dn: uid=" + uid + "," + PEOPLE, "objectClass: inetOrgPerson", "uid: " + uid,
                    "cn: Name of " + uid, "sn: " + uid, "mail: " + uid + "@example.com",
                    "telephoneNumber: +1 555 " + uid, "userPassword: pw-" + uid);
        }
        server.add("dn: cn=devs," + GROUPS, "objectClass: groupOfNames", "cn: devs",
                "member: uid=alice," + PEOPLE, "member: uid=carl," + PEOPLE);
        server.add("dn: cn=ops," + GROUPS, "objectClass: groupOfNames", "cn: ops", "member: uid=bob," + PEOPLE);
        server.startListening();
        url = "ldap://127.0.0.1:" + server.getListenPort();

        TestSupport.start();
        admin = TestSupport.admin();
        inTx(admin, new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                AuthorizationRealm groups = SecurityConfiguration.getAuthorizationRealmFactory()
                        .createAuthorizationRealm("LDAP Groups", LdapAuthorizationModule.class.getName());
                groups.setProperty("group-base", GROUPS);
                groups.setProperty("group-search", "(member={0})");
                groups.setProperty("group-name", "cn");
                JSONObject realm = new JSONObject().put("name", "LDAP").put("description", "directory")
                        .put("loginClassName", LdapLoginModule.class.getName())
                        .put("authorizationRealms", new JSONArray().put(groups.getId()))
                        .put("properties", new JSONObject().put("url", url)
                                .put("connection-name", "cn=reader").put("connection-password", "reader-pw")
                                .put("user-base", PEOPLE).put("user-search", "(uid={0})")
                                .put("name-attribute", "cn").put("email-attribute", "mail")
                                .put("phone-attribute", "telephoneNumber").put("blocked-user-patterns", "bob, mallory"));
                JSONObject json = new AuthenticationRealmResource().createAuthenticationRealm(realm.toString());
                assertTrue(json.getBoolean("readOnly"));
                assertEquals(url, json.getJSONObject("properties").getString("url"));
                return null;
            }
        });
    }

    @AfterClass
    public static void stop() {
        server.shutDown(true);
    }

    private static <T> T asAdmin(Callable<T> work) throws Exception {
        return inTx(admin, work);
    }

    /** @return "realm/group" of each group of the named user, sorted */
    private static Set<String> groupsOf(final String name) throws Exception {
        return asAdmin(new Callable<Set<String>>() {
            @Override
            public Set<String> call() {
                Set<String> names = new TreeSet<String>();
                for (Group group : SecurityConfiguration.getUserFactory().getUserByName(name).getGroups()) {
                    names.add(group.getAuthorizationRealm().getName() + "/" + group.getName());
                }
                return names;
            }
        });
    }

    private static SecurityUser stored(final String name) throws Exception {
        return asAdmin(new Callable<SecurityUser>() {
            @Override
            public SecurityUser call() {
                return SecurityConfiguration.getUserFactory().getUserByName(name);
            }
        });
    }

    private static void setProperty(final String name, final String value) throws Exception {
        asAdmin(new Callable<Object>() {
            @Override
            public Object call() {
                SecurityConfiguration.getAuthenticationRealmFactory().getAuthenticationRealmByName("LDAP")
                        .setProperty(name, value);
                return null;
            }
        });
    }

    @Test
    public void firstLoginCreatesTheDirectoryUser() throws Exception {
        SecurityUser alice = login("Authorization", basic("alice", "pw-alice"));
        assertEquals("alice", alice.getName());
        JSONObject json = asAdmin(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                JSONArray users = new AuthenticationRealmResource().getUsers(new AuthenticationRealmParam("LDAP"));
                for (int i = 0; i < users.length(); i++) {
                    if ("alice".equals(users.getJSONObject(i).getString("name"))) {
                        return users.getJSONObject(i);
                    }
                }
                return null;
            }
        });
        assertEquals("Name of alice", json.getString("actualName"));
        assertEquals("alice@example.com", json.getString("email"));
        assertEquals(alice.getAuthenticationRealmId(), json.getString("authenticationRealm"));
        assertEquals("[LDAP Groups/devs]", groupsOf("alice").toString());
        // a second login finds the same user
        assertEquals(alice.getId(), login("Authorization", basic("alice", "pw-alice")).getId());
    }

    @Test
    public void updateUsersBringsUsersUpToDate() throws Exception {
        login("Authorization", basic("carl", "pw-carl"));
        server.modify("uid=carl," + PEOPLE, new Modification(ModificationType.REPLACE, "mail", "carl@new.example.com"),
                new Modification(ModificationType.REPLACE, "cn", "Carl Renamed"));
        server.modify("cn=devs," + GROUPS, new Modification(ModificationType.DELETE, "member", "uid=carl," + PEOPLE));
        server.modify("cn=ops," + GROUPS, new Modification(ModificationType.ADD, "member", "uid=carl," + PEOPLE));
        assertEquals(200, asAdmin(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return new AuthenticationRealmResource().updateUsers(new AuthenticationRealmParam("LDAP")).getStatus();
            }
        }).intValue());
        assertEquals("carl@new.example.com", stored("carl").getEmail());
        assertEquals("Carl Renamed", stored("carl").getActualName());
        assertEquals("[LDAP Groups/ops]", groupsOf("carl").toString());
    }

    @Test
    public void importUsersBeforeAnyLogin() throws Exception {
        setProperty("manual-user-import", "true");
        try {
            // with manual import only imported users may log in
            assertNull(login("Authorization", basic("jo1", "pw-jo1")));
            JSONObject json = asAdmin(new Callable<JSONObject>() {
                @Override
                public JSONObject call() throws Exception {
                    return (JSONObject) new AuthenticationRealmResource()
                            .updateUsers(new AuthenticationRealmParam("LDAP"), "jo*").getEntity();
                }
            });
            assertEquals("jo*", json.getString("namePattern"));
            JSONArray imported = json.getJSONArray("importedUsers");
            assertEquals(2, imported.length());
            assertEquals("Name of jo1", stored("jo1").getActualName());
            assertEquals("jo2@example.com", stored("jo2").getEmail());
            assertEquals("+1 555 jo2", stored("jo2").getPhone());
            assertEquals(stored("jo1").getId(), login("Authorization", basic("jo1", "pw-jo1")).getId());
        }
        finally {
            setProperty("manual-user-import", "false");
        }
    }

    @Test
    public void refusedLoginsAndUserPattern() throws Exception {
        assertNull(login("Authorization", basic("alice", "wrong")));
        assertNull(login("Authorization", basic("alice", "")));
        assertNull(login("Authorization", basic("nobody", "pw-nobody")));
        // blocked by the realm's pattern even with the right password
        assertNull(login("Authorization", basic("bob", "pw-bob")));
        assertNull(stored("bob"));

        // a user pattern takes the place of the search
        setProperty("user-pattern", "uid={0}," + PEOPLE);
        setProperty("user-base", "ou=nowhere");
        try {
            assertEquals("dan", login("Authorization", basic("dan", "pw-dan")).getName());
            assertNull(login("Authorization", basic("dan", "wrong")));
        }
        finally {
            setProperty("user-pattern", "");
            setProperty("user-base", PEOPLE);
        }
    }

    @Test
    public void pooledContextCarriesThePoolSettings() throws Exception {
        InitialDirContext context = new LdapUtil().createContext(new PooledLdapConnection.PoolBuilder()
                .url(url).userDN("cn=reader").password("reader-pw").maxSize("7").timeout("1000").create());
        try {
            Hashtable<?, ?> env = context.getEnvironment();
            assertEquals("true", env.get("com.sun.jndi.ldap.connect.pool"));
            assertEquals("7", env.get("com.sun.jndi.ldap.connect.pool.maxsize"));
            assertEquals("1000", env.get("com.sun.jndi.ldap.connect.pool.timeout"));
            assertEquals("1", env.get("com.sun.jndi.ldap.connect.pool.initsize"));
            assertEquals("cn=reader", env.get("java.naming.security.principal"));
            assertEquals("Name of dan", context.getAttributes("uid=dan," + PEOPLE).get("cn").get());
        }
        finally {
            context.close();
        }
    }
}
