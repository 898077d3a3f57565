package com.torrotix.security.authorization.ldap;

import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authorization.AuthorizationException;
import com.torrotix.security.authorization.AuthorizationModule;
import com.torrotix.security.persistence.GroupFactory;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.callback.Callback;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Retrieves group memberships for a user from an LDAP server, if those mappings 
 * exist.  The user name and Distinguished Name (DN) of the user should be 
 * provided in the authorization context.  {@link #CONTEXT_AUTHORIZATION_CONTEXT_PROPERTY}
 * {@link #USER_DN_AUTHORIZATION_CONTEXT_PROPERTY} {@link #USER_NAME_AUTHORIZATION_CONTEXT_PROPERTY}
 * 
 * @see LdapAuthorizationProperties
 */
public class LdapAuthorizationModule
implements AuthorizationModule {
    
    private static final Logger log = 
        Logger.getLogger(LdapAuthorizationModule.class);

    public static final String CONTEXT_AUTHORIZATION_CONTEXT_PROPERTY =
        "LDAPInitialDirectoryContext";
    public static final String USER_DN_AUTHORIZATION_CONTEXT_PROPERTY = 
        "UserDN";
    public static final String USER_NAME_AUTHORIZATION_CONTEXT_PROPERTY =
        "UserName";
    
    
    public Callback[] getCallbacks(AuthorizationRealm realm) {
        return null;
    }
    
    /**
     * @param user must have the user name and user DN in the context data 
     *             as an {@value #USER_NAME_AUTHORIZATION_CONTEXT_PROPERTY} 
     *             attribute and 
     *             as an {@value #USER_DN_AUTHORIZATION_CONTEXT_PROPERTY} 
     *             attribute, respectively.  
     */
    public Group[] getUserGroups(
            SecurityUser user, AuthorizationRealm realm,
            Map<String, Object> context,
            Callback[] authorizationCallbacks)
    throws AuthorizationException {


        //
        //  Get the necessary data from the context.
        //
        final InitialDirContext directoryContext =
            (InitialDirContext) context.get(
                CONTEXT_AUTHORIZATION_CONTEXT_PROPERTY);
        String userDN = (String) context.get(
            USER_DN_AUTHORIZATION_CONTEXT_PROPERTY);
        String userName = (String) context.get(
            USER_NAME_AUTHORIZATION_CONTEXT_PROPERTY);

        if (directoryContext == null) {
            throw new AuthorizationException(
                "LdapAuthorizationModule expected a " +
                "InitialDirContext object in the context as '" +
                CONTEXT_AUTHORIZATION_CONTEXT_PROPERTY + "'.");
        }
        
        if (StringUtils.isEmpty(userDN)) {
            throw new AuthorizationException(
                    "LdapAuthorizationModule expected a user DN value " +
                    "in the context as '" +
                    USER_DN_AUTHORIZATION_CONTEXT_PROPERTY + "'.");
        }

        if (StringUtils.isEmpty(userName)) {
            throw new AuthorizationException(
                    "LdapAuthorizationModule expected a user name value " +
                    "in the context as '" +
                    USER_NAME_AUTHORIZATION_CONTEXT_PROPERTY + "'.");
        }
        
        //  Set up the authorization properties for the outgoing search.
        LdapAuthorizationProperties props =
            new LdapAuthorizationProperties(realm);
        
        //
        //  Get the names of all groups referenced by the user.
        //
        Set<String> groupNames = new HashSet<String>();
        
        //  Map the group names from the user's attribute.
        if (StringUtils.isNotEmpty(props.getGroupAttribute())) {
            log.debug("LDAP Group Definition: Attribute");
            
            try {
                Attributes attrs = directoryContext.getAttributes(userDN);
                
                Attribute atr = attrs.get(props.getGroupAttribute());
                if (atr != null) {
                    NamingEnumeration<String> enu = (NamingEnumeration<String>) atr.getAll();
                    while (enu.hasMore()) {
                        String ldapGroupName = enu.next();
                        if (log.isDebugEnabled()) {
                            log.debug(
                                "Found LDAP group '" + ldapGroupName + 
                                "' for user '" + user.getName() + "'.");
                        }
                        String[] mappedGroupNames = props.getMappedGroups(ldapGroupName);
    
                        if (mappedGroupNames != null) {
                            Collections.addAll(groupNames, mappedGroupNames);
                        }
                    }
                }
            }
            catch (NamingException e) {
                throw new AuthorizationException(
                        String.format("Group attribute search failed for user %s: %s",
                            userDN, e.getMessage()), e);
            }
        }
        //  Map the group names based on a search.
        else if (StringUtils.isNotEmpty(props.getGroupSearch())) {
            log.debug("LDAP Group Definition: Search");
            
            MessageFormat searchFormat = new MessageFormat(props.getGroupSearch());

            // Escape the field characters within the userDN and the userName.
            String search = searchFormat.format(
                    new String[] { escapeSearch(userDN), escapeSearch(userName) });

            if (log.isDebugEnabled()) {
                log.debug("LDAP Group Search: " + search);
            }

            SearchControls controls = new SearchControls();
    
            // Specify the search scope.  Normally, the object in question is a group,
            // so the scope is one-level.  In the event that the LDAP tree is group-
            // prolific, the search can be set to subtree to allow the search to go
            // beyond the immediate entry scope.
            if (props.isGroupSearchSubtree()) {
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            }
            else {
                controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            }
            
            // Only the group name attribute is needed from each result.
            controls.setReturningAttributes(new String[] {props.getGroupName()});

            try {
                NamingEnumeration<SearchResult> results = 
                    directoryContext.search(
                            props.getGroupSearchBase(), 
                            search, controls);
                while (results.hasMore()) {
                    SearchResult result = results.next();
                    
                    Attributes attrs = result.getAttributes();
                    Attribute atr = attrs.get(props.getGroupName());
                    // An entry without the group name attribute names no group.
                    if (atr == null) {
                        continue;
                    }
                    
                    NamingEnumeration<String> enu = (NamingEnumeration<String>) atr.getAll();
                    while (enu.hasMore()) {
                        String ldapGroupName = enu.next();
                        if (log.isDebugEnabled()) {
                            log.debug(
                                "Found LDAP group '" + ldapGroupName + 
                                "' for user '" + user.getName() + "'.");
                        }
                        String[] mappedGroupNames = props.getMappedGroups(ldapGroupName);
        
                        if (mappedGroupNames != null) {
                            Collections.addAll(groupNames, mappedGroupNames);
                        }
                    }
                }
                results.close();
            }
            catch (NamingException e) {
                throw new AuthorizationException(
                        String.format("Group tree search failed for user %s: %s",
                            userDN, e.getMessage()), e);
            }
        }
        
        //
        //  Ensure that all of the mapped groups exist and convert them to
        //  Groups.  
        //
        GroupFactory manager = SecurityConfiguration.getGroupFactory();
        
        Set<Group> groups = new HashSet<Group>();
        
        // Make sure we found some groups before we try to map them.
        if (!groupNames.isEmpty()) {
            
            // Loop through each of the groups and create the group in the database
            // accordingly.
            String groupName;
            for (Iterator<String> groupNamesIt = groupNames.iterator(); groupNamesIt.hasNext(); ) {
                groupName = groupNamesIt.next();
                
                if (StringUtils.isBlank(groupName)) {
                    continue;
                }
                
                Group group = null;
                
                if (log.isDebugEnabled()) {
                    log.debug("Checking for existing group '" + groupName + "'.");
                }
                
                // Check to see if we already have the group in the database.
                if (manager.groupExists(realm, groupName)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Found existing group '" + groupName + "'.");
                    }
                    group = manager.getGroupByName(realm, groupName);
                }
                else {
                    try {
                        group = manager.createGroup(realm, groupName);
                        
                        if (log.isDebugEnabled()) {
                            log.debug("Created security group '" + groupName + "' from LDAP.");
                        }
                    }
                    catch (com.torrotix.security.SecurityException e) {
                        throw new AuthorizationException(
                                String.format("Group creation failed for group %s: %s",
                                    groupName, e.getMessage()), e);
                    }
                    
                    // Enable the group.
                    group.setEnabled(true);
                    
                    HibernateSecurityConfig.getInstance().getSessionLookup().getSession().save(group);
                }
                
                groups.add(group);
            }
        }
        
        return groups.toArray(new Group[groups.size()]);
    }
    
    /**
     * Escape that part of a search value that could be used to fake a search for users 
     * by a provided user name.  The reserved characters for RFC2254 are escaped.  This 
     * should happen before the actual string is formatted into an LDAP query.
     * 
     * @param s the non-<code>null</code> string provided in the search
     * @return the escaped search string
     */
    private String escapeSearch(String s) {
        String search = s;
        search = StringUtils.replace(search, "\\", "\\5c");
        search = StringUtils.replace(search, "(", "\\28");
        search = StringUtils.replace(search, ")", "\\29");
        search = StringUtils.replace(search, "*", "\\2A");
        search = StringUtils.replace(search, "\0", "\\00");
        
        return search;
    }
}
