package com.torrotix.security.authorization.ldap;

import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.GroupMapper;
import com.torrotix.security.SecurityConfiguration;

import org.apache.commons.lang.StringUtils;

/**
 * Contains a collection of properties that are necessary for authorizing a user
 * against a given LDAP server.  The user's groups are requested against the LDAP
 * server by means of an attribute or a search.  In either case, the results of
 * the request are mapped by the realm's {@link GroupMapper}.
 * 
 * <p>
 * If a group attribute is provided, it is used as the group membership source,
 * with no regard for the other group definition properties.  If a group search
 * is provided, it is used as the group membership source.  At least one of the
 * group definition properties must be provided.
 * 
 * @see LdapAuthorizationModule
 */
public class LdapAuthorizationProperties {

    public static final String GROUP_ATTRIBUTE_PROPERTY = "group-attribute";
    public static final String GROUP_BASE_PROPERTY = "group-base";
    public static final String GROUP_SEARCH_PROPERTY = "group-search";
    public static final String GROUP_SEARCH_SUBTREE_PROPERTY = "group-search-subtree";
    public static final String GROUP_NAME_PROPERTY = "group-name";
    public static final String GROUP_MAPPER_PROPERTY = "group-mapper";
    
    private final String groupAttribute;
    private final String groupBase;
    private boolean groupSearchSubtree = true;
    private String groupSearch = "";
    private String groupName = "";
    private GroupMapper groupMapper;
    
    /**
     * Retrieve the authorization properties from this realm, looking for
     * the properties whose names are specified by 
     * {@link #GROUP_ATTRIBUTE_PROPERTY}, {@link #GROUP_BASE_PROPERTY},
     * {@link #GROUP_SEARCH_SUBTREE_PROPERTY}, {@link #GROUP_SEARCH_PROPERTY},
     * {@link #GROUP_NAME_PROPERTY}, and {@link #GROUP_MAPPER_PROPERTY}.
     * 
     * <p>
     * If {@value #GROUP_MAPPER_PROPERTY} is not set, a group 
     * mapper will be created for the 'Default Mapper' with the single rule 
     * <code>.* -&gt; $0</code>.
     * 
     * @param realm the non-<code>null</code> <code>AuthorizationRealm</code> that should contain authorization properties
     */
    protected LdapAuthorizationProperties(AuthorizationRealm realm) {
        groupAttribute = realm.getProperty(GROUP_ATTRIBUTE_PROPERTY);

        groupBase = realm.getProperty(GROUP_BASE_PROPERTY);

        // We only care about these properties if the group base is defined.
        if (StringUtils.isNotEmpty(groupBase)) {
            groupSearch = realm.getProperty(GROUP_SEARCH_PROPERTY);
            // Unset keeps the default, a subtree search.
            if (realm.getProperty(GROUP_SEARCH_SUBTREE_PROPERTY) != null) {
                groupSearchSubtree =
                    Boolean.valueOf(realm.getProperty(GROUP_SEARCH_SUBTREE_PROPERTY));
            }
            groupName = realm.getProperty(GROUP_NAME_PROPERTY);
        }
        
        String groupMapperId = realm.getProperty(GROUP_MAPPER_PROPERTY);

        if (groupMapperId != null) {
            groupMapper =
                SecurityConfiguration.getGroupMapperFactory().getGroupMapperById(groupMapperId);
        }
        else {
            try {
                groupMapper = new GroupMapper("Default Mapper");
                groupMapper.addGroupMapping(".*", "$0");
            }
            catch (com.torrotix.security.SecurityException e) {
                throw new RuntimeException("Failure to set up default group mapper", e);
            }
        }
    }

    /**
     * @return the name of the LDAP attribute containing the user's group 
     *         memberships.
     */
    public String getGroupAttribute() {
        return groupAttribute;
    }

    /**
     * @return the base of the group search.
     */
    public String getGroupSearchBase() {
        return groupBase;
    }

    /**
     * @return <code>true</code> if all levels below the scope should be 
     *         searched for groups.
     */
    public boolean isGroupSearchSubtree() {
        return this.groupSearchSubtree;
    }

    /**
     * @return the LDAP query string to use to search for groups belonging to the user
     */
    public String getGroupSearch() {
        return this.groupSearch;
    }

    /**
     * @return the name of the LDAP property that identifies the group in a search context 
     */
    public String getGroupName() {
        return this.groupName;
    }

    /**
     * @return the group mapper belonging to this realm
     */
    public GroupMapper getGroupMapper() {
        return this.groupMapper;
    }
    
    /**
     * Retrieve the names of the groups that map to the given LDAP group name.
     * 
     * @param ldapGroupName the non-<code>null</code> name of the group in the LDAP context
     * @return the group names to use in the application, or <code>null</code> if there 
     * is no group mapper
     */
    public String[] getMappedGroups(String ldapGroupName) {
        String[] mappedGroupNames = null;
        if (groupMapper != null) {
            mappedGroupNames = groupMapper.map(ldapGroupName);
        }

        return mappedGroupNames;
    }
}
