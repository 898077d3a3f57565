/*
 * Turns a groups header from a single sign-on request into local groups of an authorization realm,
 * and creates any that are missing. getCallbacks asks for one HttpHeaderCallback named by the
 * realm's properties. getUserGroups expects that same array back and reads the header value from
 * its first element. The header is split, optionally filtered and reduced by a regex, and mapped
 * through the realm's properties to local group names; each name is then fetched or created.
 */
package com.torrotix.security.authorization.sso;

import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.HttpHeaderCallback;
import com.torrotix.security.authorization.AuthorizationException;
import com.torrotix.security.authorization.AuthorizationModule;
import com.torrotix.security.persistence.GroupFactory;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;

import org.apache.log4j.Logger;

public class SingleSignOnAuthorizationModule
implements AuthorizationModule {

    private static final Logger log =
        Logger.getLogger(SingleSignOnAuthorizationModule.class);


    /**
     * @see AuthorizationModule#getCallbacks(AuthorizationRealm)
     */
    public Callback[] getCallbacks(AuthorizationRealm realm) {
        SingleSignOnAuthorizationProperties props =
            new SingleSignOnAuthorizationProperties(realm);
        return new Callback[] {
            new HttpHeaderCallback(props.getGroupsHeaderName())
        };
    }


    /**
     * @see AuthorizationModule#getUserGroups(SecurityUser, AuthorizationRealm, Map, Callback[])
     */
    public Group[] getUserGroups(SecurityUser user, AuthorizationRealm realm,
            Map<String, Object> context, Callback[] authorizationCallbacks)
            throws AuthorizationException {
        SingleSignOnAuthorizationProperties props =
            new SingleSignOnAuthorizationProperties(realm);

        // The cast and index assume the array built by getCallbacks; any other first element
        // throws ClassCastException.
        HttpHeaderCallback callback = (HttpHeaderCallback)authorizationCallbacks[0];
        String groupsHeader = callback.getHeaderValue();
        // A request without the groups header gives the user none of this realm's groups.
        if (groupsHeader == null) {
            return new Group[0];
        }

        String groupsDelim = props.getGroupsDelimiter();
        String groupsRegex = props.getGroupsRegex();

        Set<String> groupNames = new HashSet<String>();
        // The delimiter is a regular expression for String.split and defaults to a comma. "dev,
        // ops,,qa" gives "dev", " ops", "" and "qa": spaces and inner empty entries are kept, but
        // trailing empty ones are dropped.
        String[] headerGroupNames = groupsHeader.split((
                (groupsDelim != null) ? groupsDelim : ","));

        Set<String> validHeaderGroupNames = new HashSet<String>();
        if (groupsRegex != null) {
            // pull out the specified group names
            validHeaderGroupNames = getMatchedGroupNames(headerGroupNames, groupsRegex);
        } else {
            // Without a regex every piece is used as is, empty ones included; the set drops
            // duplicates.
            validHeaderGroupNames = new HashSet<String>(Arrays.asList(headerGroupNames));
        }

        for (String headerGroupName : validHeaderGroupNames) {
            log.debug("Found SSO group '" +  headerGroupName + "' for user '" + user.getName() + "'.");

            // look up the groups mapped to this header group
            String[] mappedGroupNames = props.getMappedGroups(headerGroupName);
            // Header groups without a mapping add nothing, and the set collapses local names
            // mapped from several header groups.
            if (mappedGroupNames != null) {
                Collections.addAll(groupNames, mappedGroupNames);
            }
        }

        Set<Group> groups = new HashSet<Group>();
        if (!groupNames.isEmpty()) {
            GroupFactory manager = SecurityConfiguration.getGroupFactory();

            // create any groups not in system
            for (String groupName : groupNames) {
                Group group = null;

                // get or create the local group
                log.debug("Checking for existing group '" + groupName + "'.");
                if (manager.groupExists(realm, groupName)) {
                    log.debug("Found existing group '" + groupName + "'.");
                    group = manager.getGroupByName(realm, groupName);
                }
                else {
                    // A missing group is created, enabled and saved in the current Hibernate
                    // session. A creation failure aborts the whole lookup as an
                    // AuthorizationException.
                    try {
                        group = manager.createGroup(realm, groupName);
                        log.debug("Created security group '" + groupName + "' from SSO.");
                    }
                    catch (com.torrotix.security.SecurityException e) {
                        throw new AuthorizationException(e);
                    }
                    group.setEnabled(true);
                    HibernateSecurityConfig.getInstance().getSessionLookup().getSession().save(group);
                }

                groups.add(group);
            }
        }

        // The array order follows the hash set, so it is not stable between calls.
        return groups.toArray(new Group[groups.size()]);
    }


    /**
     * For each name the pattern finds anywhere inside, keeps the whole match if the pattern has no
     * capture groups, or else the first group. With "cn=(\\w+)", the name "cn=dev" yields "dev".
     */
    private Set<String> getMatchedGroupNames(String[] groupNames, String regex) {
        Set<String> groupsResult = new HashSet<String>();

        Pattern pattern = Pattern.compile(regex);

        for (String groupName : groupNames) {
             Matcher matcher = pattern.matcher(groupName);
             if (matcher.find()) {
                 String groupResult = "";
                 if (matcher.groupCount() == 0) {
                     groupResult = matcher.group(0);
                 }
                 else {
                     groupResult = matcher.group(1);
                 }

                 // An optional first group that did not take part gives null, and an empty match
                 // gives an empty string; both are skipped.
                 if (groupResult != null && groupResult.length() > 0) {
                     groupsResult.add(groupResult);
                 }
             }
        }

        return groupsResult;
    }
}
