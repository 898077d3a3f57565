/*
 * Creates a resource directly through the factories, maps it to two new teams over REST, and
 * checks that the resource's team mappings list just those two with their labels and ids. The
 * factory calls run in a transaction begun and committed on the start listener's manager. A
 * CurrentUserHelper for the admin user stays open across that transaction and is closed after the
 * commit.
 */
package com.torrotix.security.rest.resource;

import static com.torrotix.security.rest.TestSupport.admin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.authentication.CurrentUserHelper;
import com.torrotix.security.rest.TestSupport;
import com.torrotix.security.rest.start.SecurityStartListener;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

public class ResourceResourceTest {
    @Test
    public void teamMappingsLeaveOutTheSystemTeam() throws Exception {
        TestSupport.start();
        SecurityStartListener.getTxManager().begin();
        // Makes the factory calls act as the admin user until close below.
        CurrentUserHelper helper = new CurrentUserHelper(SecurityConfiguration.getUserFactory().getUserByName("admin"));
        SecurityResourceType type = SecurityConfiguration.getResourceTypeFactory().createResourceType("Service");
        String id = SecurityConfiguration.getResourceFactory().createResource(type, "svc1").getId();
        SecurityStartListener.getTxManager().commit();
        helper.close();
        Object role = admin("POST", "/resourceRole", "{name: Owner, resourceType: Service}").json().get("id");
        Object ops = admin("POST", "/team", "{name: Ops}").json().get("id");
        admin("POST", "/team", "{name: QA}");
        admin("POST", "/team/Ops/resourceMappings", "{resource: " + id + ", resourceRole: Owner}");
        // This mapping carries no resource role, which is why its entry below has no
        // resourceRoleId.
        admin("POST", "/team/QA/resourceMappings", "{resource: " + id + "}");
        // The System Team also holds a mapping for the new resource, so the count of two below
        // shows that teamMappings leaves it out.
        assertTrue(admin("GET", "/team/System Team/resourceMappings", null).body.contains(id));

        JSONArray mappings = admin("GET", "/resource/" + id + "/teamMappings", null).array();
        assertEquals(2, mappings.length());
        // The two entries come in no fixed order, so the one with a role id is taken as the Ops
        // entry: o is 0 if the first has resourceRoleId, else 1, and 1 - o picks the other.
        int o = mappings.getJSONObject(0).has("resourceRoleId") ? 0 : 1;
        JSONObject m = mappings.getJSONObject(o);
        assertEquals("Ops " + ops + " Owner " + role + " Service " + type.getId(), m.get("teamLabel") + " "
                + m.get("teamId") + " " + m.get("resourceRoleLabel") + " " + m.get("resourceRoleId") + " "
                + m.get("resourceTypeName") + " " + m.get("resourceTypeId"));
        m = mappings.getJSONObject(1 - o);
        assertEquals("QA false", m.get("teamLabel") + " " + m.has("resourceRoleId"));
        // An unknown resource id answers with this error text.
        assertEquals("Resource could not be restored for 'x'", admin("GET", "/resource/x/teamMappings", null).error);
    }
}
