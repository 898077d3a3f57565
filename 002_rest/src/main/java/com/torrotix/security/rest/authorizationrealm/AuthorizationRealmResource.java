/*
 * Serves authorization realms over JAX-RS under the path "authorizationRealm": listing, fetching
 * one, creating, updating and ghosting, which also deletes the realm's groups. Every public method
 * first asserts that the current user may manage security, before it reads input or touches the
 * factory. Create and update both go through saveOrCreateFromJson, which applies the submitted
 * name, description, module class name and properties. Responses come from the inherited toJSON
 * and toResponse helpers, with getBasicJSON overriding the hook that shapes a single realm.
 */
package com.torrotix.security.rest.authorizationrealm;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.AuthorizationRealmProperty;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.persistence.GroupFactory;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("authorizationRealm")
public class AuthorizationRealmResource extends AbstractResource<AuthorizationRealm> {

    /**
     * Injected per request by JAX-RS; the listing endpoint hands it to WebextTableFilter so the
     * filter can read the query parameters.
     */
    @Context
    UriInfo uriInfo;

    @Override
    protected JSONObject getBasicJSON(AuthorizationRealm ar) throws Exception {
        // Only the output is localized: a realm stored as "Internal Security" is shown with its
        // translated name, while the stored name is left unchanged.
        String name = ar.getName();
        if (name.equals("Internal Security")) {
            name = TranslateUtil.getInstance().getValue("Internal Security");
        }
        JSONObject arObj = new JSONObject();
        arObj.put("id", ar.getId());
        arObj.put("name", name);
        arObj.put("description", ar.getDescription());
        arObj.put("authorizationModuleClassName", ar.getAuthorizationModuleClassName());
        // Properties are flattened into one object keyed by property name; if two properties share
        // a name, the later put replaces the earlier value.
        JSONObject propObj = new JSONObject();
        for (AuthorizationRealmProperty prop : ar.getProperties()) {
            propObj.put(prop.getName(), prop.getValue());
        }
        arObj.put("properties", propObj);
        return arObj;
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAuthorizationRealms(@Context HttpServletRequest request) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        // The filter derives paging, ordering and output types from the request's URI and servlet
        // request.
        WebextTableFilter<AuthorizationRealm> filter = new WebextTableFilter<AuthorizationRealm>(uriInfo, request, AuthorizationRealm.class);
        // Keeps only rows whose ghostedDate is 0, so the ghosting done by the delete endpoint is
        // applied in this listing.
        filter.addFilter("ghostedDate", QueryFilter.FilterType.EQUALS, 0L);
        // Falls back to ordering by name when the client named no order field, giving a stable
        // alphabetical default.
        if (filter.getOrderField() == null) {
            filter.setOrderField("name");
        }
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }
    
    /**
     * Has no HTTP method annotation, so it is not routed. It returns every realm the factory
     * holds, without the ghostedDate filter used by the routed listing.
     */
    @Deprecated
    public JSONArray getAuthorizationRealms() throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        List<AuthorizationRealm> allAuthRealms = SecurityConfiguration.getAuthorizationRealmFactory().getAllAuthorizationRealms();
        return toJSON(allAuthRealms);
    }

    @GET
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getAuthorizationRealm(
            @PathParam("realm") AuthorizationRealmParam authorizationRealmParam) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        return toJSON(authorizationRealmParam.getValue());
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createAuthorizationRealm(String input) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        JSONObject submittedJson = new JSONObject(input);
        // Passing null as the realm tells saveOrCreateFromJson to create a new realm instead of
        // editing one.
        AuthorizationRealm authRealm = saveOrCreateFromJson(null, submittedJson);
        return toJSON(authRealm);
    }

    @PUT
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateAuthorizationRealm(
            @PathParam("realm") AuthorizationRealmParam authorizationRealmParam, String input) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        JSONObject submittedJson = new JSONObject(input);
        AuthorizationRealm authRealm = authorizationRealmParam.getValue();
        // The realm is changed in place, so the same object is serialized after the update.
        saveOrCreateFromJson(authRealm, submittedJson);
        return toJSON(authRealm);
    }

    private AuthorizationRealm saveOrCreateFromJson(AuthorizationRealm authRealm, JSONObject submittedJson)
            throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String moduleClassName = JSONUtilities.getStringFromJsonObject(submittedJson, "authorizationModuleClassName");
        JSONObject propertiesJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");

        // Creation passes name and module class to the factory, while an update sets them on the
        // existing realm; the description is set in both cases.
        if (authRealm == null) {
            authRealm = SecurityConfiguration.getAuthorizationRealmFactory().createAuthorizationRealm(name,
                    moduleClassName);
        }
        else {
            authRealm.setAuthorizationModuleClassName(moduleClassName);
            authRealm.setName(name);
        }
        authRealm.setDescription(description);

        // Only keys present in the submitted properties object are written; the loop makes no call
        // for properties the submission leaves out.
        Iterator<?> propertyNames = propertiesJson.keys();
        while (propertyNames.hasNext()) {
            // The cast is needed because the Jettison keys iterator is untyped.
            String propertyName = (String) propertyNames.next();
            String value = JSONUtilities.getStringFromJsonObject(propertiesJson, propertyName);
            authRealm.setProperty(propertyName, value);
        }
        
        return authRealm;
    }

    @DELETE
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAuthorizationRealm(
            @PathParam("realm") AuthorizationRealmParam authorizationRealmParam) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        AuthorizationRealm authRealm = authorizationRealmParam.getValue();
        // The realm is ghosted first, then every group the group factory lists for that realm is
        // deleted one by one.
        SecurityConfiguration.getAuthorizationRealmFactory().ghostAuthorizationRealm(authRealm);
        
        // delete groups for this authorization realm as well
        GroupFactory groupFactory = SecurityConfiguration.getGroupFactory();
        for (Group group : groupFactory.getAllGroupsForAuthorizationRealm(authRealm)) {
            groupFactory.deleteGroup(group);
        }
        
        return Response.ok().build();
    }

}
