package com.torrotix.security.authorization.sso;

import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.GroupMapper;
import com.torrotix.security.SecurityConfiguration;

import org.apache.commons.lang.StringUtils;

/**
 * Snapshot of an authorization realm's single sign-on settings: the HTTP request header that
 * lists the user's groups, the delimiter between them (a regular expression, "," when unset), an
 * optional regular expression that picks the group name out of each entry, and the
 * {@link GroupMapper} that maps header group names to local group names.
 *
 * <p>
 * If {@value #GROUP_MAPPER_PROPERTY} is not set, a group mapper named 'Default Mapper' with the
 * single rule <code>.* -&gt; $0</code> is used.
 *
 * @see SingleSignOnAuthorizationModule
 */
public class SingleSignOnAuthorizationProperties {

    public static final String GROUPS_HEADER_PROPERTY = "groups-header";
    public static final String GROUPS_DELIMITER_PROPERTY = "groups-delimiter";
    public static final String GROUPS_REGEX_PROPERTY = "groups-regex";
    public static final String GROUP_MAPPER_PROPERTY = "group-mapper";

    private final String groupsHeaderName;
    private final String groupsDelimiter;
    private final String groupsRegex;
    private GroupMapper groupMapper;

    /**
     * @param realm the non-<code>null</code> <code>AuthorizationRealm</code> holding the properties
     */
    protected SingleSignOnAuthorizationProperties(AuthorizationRealm realm) {
        groupsHeaderName = realm.getProperty(GROUPS_HEADER_PROPERTY);
        // Empty values count as unset: an empty delimiter would split between every character and an
        // empty regex would match only empty names and so drop every group.
        groupsDelimiter = StringUtils.isEmpty(realm.getProperty(GROUPS_DELIMITER_PROPERTY))
                ? null : realm.getProperty(GROUPS_DELIMITER_PROPERTY);
        groupsRegex = StringUtils.isEmpty(realm.getProperty(GROUPS_REGEX_PROPERTY))
                ? null : realm.getProperty(GROUPS_REGEX_PROPERTY);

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
     * @return the name of the request header listing the user's groups.
     */
    public String getGroupsHeaderName() {
        return groupsHeaderName;
    }

    /**
     * @return the delimiter regex between groups in the header, or null when unset.
     */
    public String getGroupsDelimiter() {
        return groupsDelimiter;
    }

    /**
     * @return the regex picking group names out of the header entries, or null when unset.
     */
    public String getGroupsRegex() {
        return groupsRegex;
    }

    /**
     * Retrieve the names of the groups that map to the given header group name.
     *
     * @param headerGroupName the name of the group in the header
     * @return the group names to use in the application, or <code>null</code> if there
     * is no group mapper
     */
    public String[] getMappedGroups(String headerGroupName) {
        String[] mappedGroupNames = null;
        if (groupMapper != null) {
            mappedGroupNames = groupMapper.map(headerGroupName);
        }

        return mappedGroupNames;
    }
}
