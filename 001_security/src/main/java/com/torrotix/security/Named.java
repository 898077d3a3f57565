package com.torrotix.security;

/**
 * Something that has a display name: users, teams, roles, groups, actions, resources and their
 * types. NamedComparator sorts by it.
 */
public interface Named {

    /**
     * @return the name.
     */
    String getName();
}
