package com.torrotix.security;

import java.util.Comparator;

/**
 * Orders authentication realms by their sort order, lowest first. Equal sort orders fall back to
 * the name and then the id, so the order is stable.
 */
public class AuthenticationRealmOrderComparator implements Comparator<AuthenticationRealm> {

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(AuthenticationRealm o1, AuthenticationRealm o2) {
        int result = 0;
        if (o1 == null && o2 == null) {
            throw new IllegalArgumentException("Can't compare two null objects.");
        }
        else if (o1 != null && o2 == null) {
            result = -1;
        }
        else if (o1 == null && o2 != null) {
            result = 1;
        }
        else {
            result = compareValues(o1.getSortOrder(), o2.getSortOrder());
            if (result == 0) {
                result = compareStrings(o1.getName(), o2.getName());
            }
            if (result == 0) {
                result = compareStrings(o1.getId(), o2.getId());
            }
        }
        return result;
    }

    private int compareValues(int v1, int v2) {
        return (v1 < v2) ? -1 : ((v1 == v2) ? 0 : 1);
    }

    /**
     * Null sorts after a value; two nulls are equal.
     */
    private int compareStrings(String s1, String s2) {
        int result = 0;
        if (s1 != null && s2 == null) {
            result = -1;
        }
        else if (s1 == null && s2 != null) {
            result = 1;
        }
        else if (s1 != null) {
            result = s1.compareTo(s2);
        }
        return result;
    }
}
