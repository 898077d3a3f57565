/*
 * Seeds two internal users and a group holding one of them, then a Dev role and three resources of
 * a new Application type made through the factories, then Prod and Test resource roles. The tests
 * then exercise the team endpoints: list, create, update, delete, role mappings and valid members,
 * resource mappings and their batch forms, unmapped resources, and refusals. Resource ids are kept
 * in a shared JSONObject so request bodies can name resources. Results are compared as short
 * strings from names, which turns each array entry into its chosen field values joined by ':' and
 * separates entries by spaces.
 */
package com.torrotix.security.rest.team;

import static com.torrotix.security.rest.TestSupport.admin;
import static com.torrotix.security.rest.TestSupport.basic;
import static com.torrotix.security.rest.TestSupport.call;
import static org.junit.Assert.assertEquals;

import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.authentication.CurrentUserHelper;
import com.torrotix.security.rest.TestSupport;
import com.torrotix.security.rest.start.SecurityStartListener;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class TeamResourceTest {
    /**
     * Role-mapping bodies: U maps a single user to Dev, D the group.
     */
    private static final String U = "{user: ursula, role: Dev}", D = "{group: devs, role: Dev}";
    /**
     * Field lists for names: a role mapping shows its user or group then its role, and a resource
     * mapping shows its resource then its role.
     */
    private static final String[] ROLES = {"user", "group", "role"}, RESOURCES = {"resource", "resourceRole"};
    /**
     * Resource name to id, filled in start and read by res and the batch bodies.
     */
    private static final JSONObject ids = new JSONObject();

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.start();
        // The text completes both authenticationRealm for users and authorizationRealm for the
        // group, and it closes the JSON object.
        String realm = "Realm: 'Internal Security'}";
        for (String user : "ursula victor".split(" ")) {
            admin("POST", "/user", "{name: " + user + ", password: secret1, authentication" + realm);
        }
        admin("POST", "/group", "{name: devs, users: [victor], authorization" + realm);
        admin("POST", "/role", "{name: Dev}");
        SecurityStartListener.getTxManager().begin();
        // The factory calls act as the admin user inside the transaction, and the helper is closed
        // after the commit.
        CurrentUserHelper helper = new CurrentUserHelper(SecurityConfiguration.getUserFactory().getUserByName("admin"));
        SecurityResourceType type = SecurityConfiguration.getResourceTypeFactory().createResourceType("Application");
        for (String name : "web1 web2 app1".split(" ")) {
            ids.put(name, SecurityConfiguration.getResourceFactory().createResource(type, name).getId());
        }
        SecurityStartListener.getTxManager().commit();
        helper.close();
        for (String role : "Prod Test".split(" ")) {
            admin("POST", "/resourceRole", "{name: " + role + ", resourceType: Application}");
        }
    }

    /**
     * Posts a team with the given fields and role mappings, which may be empty, and returns its
     * id.
     */
    private static String team(String fields, String roleMappings) throws Exception {
        return admin("POST", "/team", "{" + fields + ", roleMappings: [" + roleMappings + "]}").json().getString("id");
    }

    private static String res(String resource, String resourceRole) throws Exception {
        // A null role writes "resourceRole: null", which the tests use as a mapping without a
        // role.
        return "{resource: " + ids.get(resource) + ", resourceRole: " + resourceRole + "}";
    }

    private static JSONArray get(String path) throws Exception {
        return admin("GET", path, null).array();
    }

    /** Per entry: fields (objects by name) joined by ':', nulls left out. */
    private static String names(JSONArray array, String... fields) throws Exception {
        String result = "";
        for (int i = 0; i < array.length(); i++) {
            String entry = "";
            for (String field : fields) {
                // A missing field gives null and adds nothing to the entry.
                Object v = array.getJSONObject(i).opt(field);
                // Objects show their name field and other values show as they are, each with a
                // leading ':'; a user u with role Dev gives ":u:Dev".
                entry += v == null ? "" : ":" + (v instanceof JSONObject ? ((JSONObject) v).get("name") : v);
            }
            // substring(1) drops the first ':', so ":u:Dev" becomes "u:Dev".
            result += " " + entry.substring(1);
        }
        // trim removes the space before the first entry.
        return result.trim();
    }

    private static String shown(String path) throws Exception {
        JSONObject team = admin("GET", path, null).json();
        // Gives name, description (null when absent), isDeletable and the role mappings as one
        // line.
        return team.get("name") + " " + team.opt("description") + " " + team.get("isDeletable") + " "
                + names(team.getJSONArray("roleMappings"), ROLES);
    }

    private static String teams(String query) throws Exception {
        return names(admin("GET", "/team?" + query, null).json().getJSONArray("records"), "name");
    }

    @Test
    public void listSortsAndFiltersByUsername() throws Exception {
        team("name: Gamma, description: a", D);
        team("name: Beta, description: b", "{user: victor, role: Dev}");
        team("name: Alpha, description: c", "{user: victor, role: Dev}, " + D);
        // Gamma maps only the group, so the username filter counts membership through groups, and
        // capital letters still match.
        String query = "name=Alpha&name=Beta&name=Gamma&name=System Team&username=VICTOR";
        assertEquals("Alpha Beta Gamma", teams(query));
        // Descriptions a, b and c belong to Gamma, Beta and Alpha, so the ascending description
        // sort gives Gamma Beta Alpha.
        assertEquals("Gamma Beta Alpha", teams(query + "&sort=description"));
    }

    @Test
    public void createAndGet() throws Exception {
        String id = team("name: Delta, description: d", U + ", " + D);
        assertEquals("Delta d true ursula:Dev devs:Dev", shown("/team/" + id));
    }

    @Test
    public void updateReplacesRoleMappingsWhenGiven() throws Exception {
        String path = "/team/" + team("name: Epsilon", U + ", " + D);
        String body = "{name: Zeta, description: z, roleMappings: [" + D + ", {user: admin, role: Dev}]}";
        assertEquals("Zeta", admin("PUT", path, body).json().get("name"));
        // Given roleMappings replace the old set: the single user's mapping is gone and the
        // admin's is added.
        assertEquals("Zeta z true admin:Dev devs:Dev", shown(path));
        admin("PUT", path, "{name: Eta}");
        // Without roleMappings the mappings are kept, while the omitted description comes back as
        // null.
        assertEquals("Eta null true admin:Dev devs:Dev", shown(path));
    }

    @Test
    public void deleteWithMappings() throws Exception {
        String id = team("name: Theta", U + ", " + D);
        admin("POST", "/team/" + id + "/resourceMappings", res("app1", null));
        // A team holding role and resource mappings can still be deleted.
        assertEquals(200, admin("DELETE", "/team/" + id, null).status);
        assertEquals("Team could not be restored for '" + id + "'", admin("GET", "/team/" + id, null).error);
    }

    @Test
    public void roleMappingsAndValidMembers() throws Exception {
        String path = "/team/" + team("name: Iota", "") + "/roleMappings";
        admin("POST", path, U);
        admin("POST", path, D);
        assertEquals("ursula:Dev devs:Dev", names(get(path), ROLES));
        admin("DELETE", path, D);
        assertEquals("ursula:Dev", names(get(path), ROLES));
        // The user already mapped to Dev is left out of the valid members, which list the other
        // users and the group with their type.
        assertEquals("admin:user devs:group victor:user", names(get(path + "/Dev/validMembers"), "name", "type"));
        admin("DELETE", path, U);
        assertEquals(0, get(path).length());
    }

    @Test
    public void resourceMappingsAndBatches() throws Exception {
        String path = "/team/" + team("name: Lambda", "") + "/", one = path + "resourceMappings";
        admin("POST", one, res("web1", "Prod"));
        admin("POST", one, res("app1", null));
        // A mapping without a role shows only its resource; entries are sorted so app1 comes
        // before web1.
        assertEquals("app1 web1:Prod", names(get(one), RESOURCES));
        admin("DELETE", one, res("web1", "Prod"));
        assertEquals("app1", names(get(one), RESOURCES));
        String batch = "{resources: [" + ids.get("web1") + ", " + ids.get("app1") + "], resourceRole: Test}";
        admin("PUT", path + "batchResourceMappings", batch);
        // The batch maps each listed resource to Test; app1's mapping without a role stays as a
        // separate entry.
        assertEquals("app1 app1:Test web1:Test", names(get(one), RESOURCES));
        // The batch delete removes only the Test mappings.
        admin("DELETE", path + "batchResourceMappings", batch);
        assertEquals("app1", names(get(one), RESOURCES));
    }

    @Test
    public void byTypeAndUnmappedResources() throws Exception {
        String path = "/team/" + team("name: Mu", "") + "/";
        for (String mapping : new String[] {res("web2", "Prod"), res("web2", "Test"), res("web1", null)}) {
            admin("POST", path + "resourceMappings", mapping);
        }
        JSONArray byType = get(path + "resourceMappings/Application");
        assertEquals("web1 web2", names(byType, "resource"));
        // web2 appears once, with both of its roles gathered under it.
        assertEquals("Prod Test", names(byType.getJSONObject(1).getJSONArray("resourceRoles"), "name"));
        path += "unmappedResources/Application";
        // web1 has a mapping without a role and is left out, while web2 with only role mappings is
        // still listed.
        assertEquals("app1 web2", names(get(path), "name"));
        // For Prod, web2 is mapped already; the name filter, a URL-encoded backslash before '*',
        // narrows the rest to web1.
        assertEquals("web1", names(get(path + "/Prod?name=%5C*b1"), "name"));
    }

    @Test
    public void refusals() throws Exception {
        String path = "/team/" + team("name: Omicron", "");
        String[] ursula = {"Authorization", basic("ursula", "secret1")};
        // A user without admin rights can't create a team, delete one or add its role mappings.
        assertEquals(500, call("POST", "/team", "{name: Pi}", ursula).status);
        assertEquals(500, call("DELETE", path, null, ursula).status);
        assertEquals(500, call("POST", path + "/roleMappings", U, ursula).status);
        // The System Team can't be deleted, and a second team named Omicron is refused.
        assertEquals(500, admin("DELETE", "/team/System Team", null).status);
        assertEquals(500, admin("POST", "/team", "{name: Omicron}").status);
        String batch = "{resources: [" + ids.get("web1") + ", x]}";
        // The unknown id x fails the batch with this error text.
        assertEquals("Resource could not be restored for 'x'",
                admin("PUT", path + "/batchResourceMappings", batch).error);
        assertEquals("Omicron", teams("name=Omicron&name=Pi"));
        // No mapping of web1 was kept either, so the failed batch left nothing behind.
        assertEquals(0, get(path + "/resourceMappings").length());
    }
}
