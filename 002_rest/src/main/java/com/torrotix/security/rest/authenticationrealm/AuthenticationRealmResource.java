/*
 * Exposes authentication realms under the authenticationRealm path as JSON: list, read, create,
 * update, ghost, reorder, and LDAP user refresh and import. Every endpoint first calls
 * assertCurrentUserCanManageSecurity before touching any realm. Create and update share
 * saveOrCreateFromJson, which maps the submitted JSON onto a realm. getBasicJSON and getLinkedJSON
 * override the AbstractResource hooks and give a flat view and one that embeds the realm's
 * authorization realms. The move endpoints reorder realms by rewriting sortOrder across the whole
 * list.
 */
package com.torrotix.security.rest.authenticationrealm;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthenticationRealmOrderComparator;
import com.torrotix.security.AuthenticationRealmProperty;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.ldap.LdapLoginModule;
import com.torrotix.security.authentication.ldap.LdapUserCreator;
import com.torrotix.security.persistence.AuthenticationRealmFactory;
import com.torrotix.security.rest.authorizationrealm.AuthorizationRealmParam;
import com.torrotix.security.rest.authorizationrealm.AuthorizationRealmResource;
import com.torrotix.security.rest.user.UserResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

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

@Path("authenticationRealm")
public class AuthenticationRealmResource extends AbstractResource<AuthenticationRealm> {

    /**
     * Injected per request and handed to WebextTableFilter, which reads the list endpoint's query
     * options from it.
     */
    @Context
    UriInfo uriInfo;


    /**
     * Builds the flat view. The built-in realm named "Internal Security" is shown under its
     * translated name, authorization realms appear only as ids, and properties become one object
     * mapping each property name to its display value.
     */
    @Override
    protected JSONObject getBasicJSON(AuthenticationRealm realm) throws Exception {
        String name = realm.getName();
        if (name.equals("Internal Security")) { //$NON-NLS-1$
            name = TranslateUtil.getInstance().getValue("Internal Security"); //$NON-NLS-1$
        }
        JSONObject result = new JSONObject();
        result.put("id", realm.getId()); //$NON-NLS-1$
        result.put("name", name); //$NON-NLS-1$
        result.put("description", realm.getDescription()); //$NON-NLS-1$
        result.put("enabled", realm.isEnabled()); //$NON-NLS-1$
        result.put("readOnly", realm.isReadOnly()); //$NON-NLS-1$
        result.put("ghosted", realm.isGhosted()); //$NON-NLS-1$
        result.put("allowedAttempts", realm.getAllowedAttempts()); //$NON-NLS-1$
        result.put("sortOrder", realm.getSortOrder()); //$NON-NLS-1$
        result.put("loginModuleClassName", realm.getLoginModuleClassName()); //$NON-NLS-1$

        JSONArray authorizationRealmJson = new JSONArray();
        for (AuthorizationRealm authorizationRealm : realm.getAuthorizationRealms()) {
            authorizationRealmJson.put(authorizationRealm.getId());
        }
        result.put("authorizationRealmIds", authorizationRealmJson); //$NON-NLS-1$

        JSONObject jsonProps = new JSONObject();
        for (AuthenticationRealmProperty property : realm.getProperties()) {
            jsonProps.put(property.getName(), property.getDisplayValue());
        }
        result.put("properties", jsonProps); //$NON-NLS-1$

        return result;
    }


    /**
     * Unlike the basic view, this embeds each authorization realm as its BASIC JSON from
     * AuthorizationRealmResource, not just its id.
     */
    @Override
    protected JSONObject getLinkedJSON(AuthenticationRealm realm) throws Exception {
        JSONObject result = new JSONObject();

        JSONArray authorizationRealmJson = new JSONArray();
        for (AuthorizationRealm authorizationRealm : realm.getAuthorizationRealms()) {
            JSONObject entryJson = new AuthorizationRealmResource().toJSON(authorizationRealm, new JSONOutputType[] { JSONOutputType.BASIC });
            authorizationRealmJson.put(entryJson);
        }
        result.put("authorizationRealms", authorizationRealmJson); //$NON-NLS-1$

        return result;
    }


    /**
     * Filtered and paged listing driven by the request's query options. Results fall back to
     * sortOrder when the request names no order field.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAuthenticationRealms(@Context HttpServletRequest request) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        WebextTableFilter<AuthenticationRealm> filter = new WebextTableFilter<>(uriInfo, request, AuthenticationRealm.class);
        // Only realms with ghostedDate 0 are listed, so realms ghosted by the delete endpoint
        // disappear from this list.
        filter.addFilter("ghostedDate", QueryFilter.FilterType.EQUALS, 0l); //$NON-NLS-1$

        if (filter.getOrderField() == null) {
            // default order
            filter.setOrderField("sortOrder"); //$NON-NLS-1$
        }

        return this.toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }


    /**
     * Has no HTTP method annotation, so it is not an endpoint by itself. It returns every realm
     * the factory gives, ghosted ones included, with the default output types.
     */
    @Deprecated
    public Response getAuthenticationRealms() throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        List<AuthenticationRealm> realms = SecurityConfiguration.getAuthenticationRealmFactory().getAllAuthenticationRealms();
        JSONArray array = toJSON(realms, new JSONOutputType[0]);

        return Response.ok().entity(array).build();
    }


    @GET
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAuthenticationRealm(@PathParam("realm") AuthenticationRealmParam authenticationRealmParam) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        AuthenticationRealm realm = authenticationRealmParam.getValue();
        JSONObject json = toJSON(realm, new JSONOutputType[0]);
        return Response.ok().entity(json).build();
    }


    /**
     * The body must be a JSON object; unparseable input throws from the JSONObject constructor
     * before anything is saved.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createAuthenticationRealm(String input) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        JSONObject submittedJson = new JSONObject(input);
        AuthenticationRealm realm = saveOrCreateFromJson(null, submittedJson);
        return toJSON(realm, new JSONOutputType[0]);
    }


    /**
     * Changes the resolved realm in place and returns the JSON of that same instance.
     */
    @PUT
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateAuthenticationRealm(@PathParam("realm") AuthenticationRealmParam authenticationRealmParam, String input)
            throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        JSONObject submittedJson = new JSONObject(input);
        AuthenticationRealm realm = authenticationRealmParam.getValue();
        saveOrCreateFromJson(realm, submittedJson);
        return toJSON(realm, new JSONOutputType[0]);
    }


    /**
     * A null realm means create, otherwise the given realm is updated. The input key is
     * loginClassName, while the JSON output uses loginModuleClassName.
     */
    private AuthenticationRealm saveOrCreateFromJson(AuthenticationRealm realm, JSONObject submittedJson) throws Exception {
        // get values from json
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name"); //$NON-NLS-1$
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description"); //$NON-NLS-1$
        String loginClassName = JSONUtilities.getStringFromJsonObject(submittedJson, "loginClassName"); //$NON-NLS-1$
        // Read-only is not taken from the input. It is true exactly when the login class is
        // LdapLoginModule, and false for any other or missing class.
        boolean readOnly = LdapLoginModule.class.getName().equals(loginClassName);
        Integer allowedAttempts = JSONUtilities.getIntegerFromJsonObject(submittedJson, "allowedAttempts"); //$NON-NLS-1$
        if (allowedAttempts == null) {
            // A missing allowedAttempts is stored as 0.
            allowedAttempts = 0;
        }

        JSONArray authorizationRealmJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "authorizationRealms"); //$NON-NLS-1$
        Set<AuthorizationRealm> authorizationRealms = new HashSet<>();
        for (int i = 0; i < authorizationRealmJson.length(); i++) {
            String authorizationRealmString = authorizationRealmJson.getString(i);
            // Each entry must resolve through AuthorizationRealmParam, and one bad entry fails the
            // request before the realm is changed. The HashSet collapses repeated ids.
            AuthorizationRealm authorizationRealm = new AuthorizationRealmParam(authorizationRealmString).getValue();
            authorizationRealms.add(authorizationRealm);
        }

        JSONObject propertiesJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties"); //$NON-NLS-1$

        // make authenticationRealm from json
        if (realm == null) {
            AuthenticationRealmFactory factory = SecurityConfiguration.getAuthenticationRealmFactory();
            // A new realm goes after the last realm in the factory's list order. For example, if
            // that list ends with sortOrder 4, the new realm gets 5; with no realms it gets 0.
            int sortOrder = 0;
            List<AuthenticationRealm> allRealms = factory.getAllAuthenticationRealms();
            if (allRealms.size() > 0) {
                sortOrder = allRealms.get(allRealms.size() - 1).getSortOrder() + 1;
            }
            realm = factory.createAuthenticationRealm(name, loginClassName, authorizationRealms);
            realm.setSortOrder(sortOrder);
        }
        else {
            realm.setName(name);
            realm.setLoginModuleClassName(loginClassName);
            realm.setAuthorizationRealms(authorizationRealms);
        }
        // These apply to both new and existing realms.
        realm.setDescription(description);
        realm.setReadOnly(readOnly);
        realm.setAllowedAttempts(allowedAttempts);

        // Only the keys present in properties are set. Properties left out of the input are not
        // touched here.
        Iterator<?> propertyNames = propertiesJson.keys();
        while (propertyNames.hasNext()) {
            String propertyName = (String) propertyNames.next();
            String value = JSONUtilities.getStringFromJsonObject(propertiesJson, propertyName);
            realm.setProperty(propertyName, value);
        }

        return realm;
    }


    /**
     * Nothing is removed: the realm is ghosted through the factory, which hides it from the
     * filtered list.
     */
    @DELETE
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAuthenticationRealm(@PathParam("realm") AuthenticationRealmParam authenticationRealmParam) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        AuthenticationRealm realm = authenticationRealmParam.getValue();
        SecurityConfiguration.getAuthenticationRealmFactory().ghostAuthenticationRealm(realm);
        return Response.ok().build();
    }


    /**
     * Lists every user the user factory reports for this realm, with default output types.
     */
    @GET
    @Path("/{realm}/users")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getUsers(@PathParam("realm") AuthenticationRealmParam authenticationRealmParam) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        AuthenticationRealm realm = authenticationRealmParam.getValue();
        List<SecurityUser> users = SecurityConfiguration.getUserFactory().getAllUsersInRealm(realm);
        return new UserResource().toJSON(users, new JSONOutputType[0]);
    }


    @PUT
    @Path("/{realm}/moveUp")
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveAuthenticationRealmUp(@PathParam("realm") AuthenticationRealmParam authenticationRealmParam) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        List<AuthenticationRealm> realmList = SecurityConfiguration.getAuthenticationRealmFactory().getAllAuthenticationRealms();
        // Sorting first makes list positions match the current order, so swapping neighbours and
        // renumbering gives a consistent sequence.
        Collections.sort(realmList, new AuthenticationRealmOrderComparator());

        AuthenticationRealm realm = authenticationRealmParam.getValue();
        int index = realmList.indexOf(realm);
        // Index 0, the first realm, and -1, a realm not found in the list, leave the order
        // unchanged.
        if (index > 0) {
            AuthenticationRealm otherRealm = realmList.get(index - 1);
            realmList.set(index - 1, realm);
            realmList.set(index, otherRealm);

            // Renumbers every realm to its list index, so gaps close as well. For example, with
            // A=0, B=1, C=2, moving C up gives [A, C, B], so C becomes 1 and B becomes 2; only
            // changed values are written.
            for (int i = 0; i < realmList.size(); i++) {
                AuthenticationRealm r = realmList.get(i);
                if (r.getSortOrder() != i) {
                    r.setSortOrder(i);
                }
            }
        }
        return Response.ok().build();
    }


    @PUT
    @Path("/{realm}/moveDown")
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveAuthenticationRealmDown(@PathParam("realm") AuthenticationRealmParam authenticationRealmParam) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        List<AuthenticationRealm> realmList = SecurityConfiguration.getAuthenticationRealmFactory().getAllAuthenticationRealms();
        Collections.sort(realmList, new AuthenticationRealmOrderComparator());

        AuthenticationRealm realm = authenticationRealmParam.getValue();
        int index = realmList.indexOf(realm);
        // The last realm cannot move down; otherwise it swaps with its successor and renumbering
        // works as in moveUp.
        if (index < realmList.size() - 1) {
            AuthenticationRealm otherRealm = realmList.get(index + 1);
            realmList.set(index + 1, realm);
            realmList.set(index, otherRealm);

            for (int i = 0; i < realmList.size(); i++) {
                AuthenticationRealm r = realmList.get(i);
                if (r.getSortOrder() != i) {
                    r.setSortOrder(i);
                }
            }
        }
        return Response.ok().build();
    }


    /**
     * For LDAP realms, re-reads each existing user of the realm from LDAP by name. Any other realm
     * is a no-op that still returns 200.
     */
    @PUT
    @Path("/{realm}/updateUsers")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateUsers(@PathParam("realm") AuthenticationRealmParam authenticationRealmParam) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        AuthenticationRealm realm = authenticationRealmParam.getValue();
        if (realm.getLoginModuleClassName().equals(LdapLoginModule.class.getName())) {
            List<SecurityUser> users = SecurityConfiguration.getUserFactory().getAllUsersInRealm(realm);
            LdapUserCreator creator = new LdapUserCreator(realm);
            for (SecurityUser user : users) {
                creator.updateUser(user.getName(), realm);
            }
        }
        return Response.ok().build();
    }


    /**
     * The name segment is passed to LdapUserCreator.createUsers and echoed back as namePattern.
     * Non-LDAP realms import nothing and return an empty importedUsers array.
     */
    @PUT
    @Path("/{realm}/importUsers/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response importUsers(@PathParam("realm") AuthenticationRealmParam authenticationRealmParam,
                                @PathParam("name") String name) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        AuthenticationRealm realm = authenticationRealmParam.getValue();

        JSONObject returnJSON = new JSONObject();
        List<SecurityUser> usersAdded = new ArrayList<>();
        if (realm.getLoginModuleClassName().equals(LdapLoginModule.class.getName())) {
            LdapUserCreator creator = new LdapUserCreator(realm);
            usersAdded = creator.createUsers(name);
        }

        // Imported users are shown only in their BASIC form.
        JSONArray userJSONArray = new UserResource().toJSON(usersAdded, new JSONOutputType[]{JSONOutputType.BASIC});
        returnJSON.put("importedUsers", userJSONArray); //$NON-NLS-1$
        returnJSON.put("namePattern", name); //$NON-NLS-1$

        return Response.ok().entity(returnJSON).build();
    }
}
