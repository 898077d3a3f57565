package com.torrotix.security.rest.resource;

import static com.torrotix.security.rest.TestSupport.inTx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.rest.TestSupport;

import javax.ws.rs.WebApplicationException;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

public class ResourceResourceTest {

    @Test
    public void teamMappingsLeaveOutTheSystemTeam() throws Exception {
        TestSupport.start();
        SecurityUser admin = TestSupport.admin();
        final String[] ids = inTx(admin, () -> {
            SecurityResourceType type = SecurityConfiguration.getResourceTypeFactory().createResourceType("Service");
            SecurityResourceRole owner = SecurityConfiguration.getResourceRoleFactory().createResourceRole(type, "Owner");
            // a new resource joins the System Team
            SecurityResource resource = SecurityConfiguration.getResourceFactory().createResource(type, "svc1");
            TeamSpace ops = SecurityConfiguration.getTeamFactory().createTeam("Ops");
            ops.addResource(owner, resource);
            SecurityConfiguration.getTeamFactory().createTeam("QA").addResource(null, resource);
            return new String[] {resource.getId(), type.getId(), owner.getId(), ops.getId()};
        });
        assertEquals(Integer.valueOf(3), inTx(null, () -> SecurityConfiguration.getResourceFactory()
                .getResourceTeamMappings(SecurityConfiguration.getResourceFactory().getResourceById(ids[0])).size()));

        JSONArray mappings = inTx(admin, () -> new ResourceResource().getResourceTeamMappings(new ResourceParam(ids[0])));
        assertEquals(2, mappings.length());
        int first = mappings.getJSONObject(0).getString("teamLabel").equals("Ops") ? 0 : 1;
        JSONObject ops = mappings.getJSONObject(first);
        JSONObject qa = mappings.getJSONObject(1 - first);
        assertEquals(ids[3], ops.getString("teamId"));
        assertEquals(ids[2], ops.getString("resourceRoleId"));
        assertEquals("Owner", ops.getString("resourceRoleLabel"));
        assertEquals(ids[1], ops.getString("resourceTypeId"));
        assertEquals("Service", ops.getString("resourceTypeName"));
        assertEquals("QA", qa.getString("teamLabel"));
        assertFalse(qa.has("resourceRoleId"));

        try {
            inTx(admin, () -> new ResourceResource().getResourceTeamMappings(new ResourceParam("nope")));
            fail("unknown resource");
        }
        catch (WebApplicationException e) {
            assertEquals(500, e.getResponse().getStatus());
            assertEquals("Resource could not be restored for 'nope'", e.getResponse().getMetadata().getFirst("Error-Message"));
        }
    }
}
