/*
 * Sorts resource-team links by their resource, delegating to NamedComparator; team space and role
 * are not compared, so two links to the same resource compare as 0.
 */
package com.torrotix.security;

import java.util.Comparator;

public class ResourceForTeamComparator implements Comparator<ResourceForTeam> {

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(ResourceForTeam o1, ResourceForTeam o2) {
        int result = 0;
        // Non-null links sort before null ones; two nulls are rejected rather than treated as
        // equal.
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
            if (o1.getResource() == null 
                    && o2.getResource() == null) {
                throw new IllegalArgumentException("Can't compare two null teams.");
            }
            else {
                // A link with a resource sorts before one without.
                if (o1.getResource() != null) {
                    // o2's resource may still be null here; that case is left to NamedComparator.
                    result = new NamedComparator().compare(o1.getResource(), o2.getResource());
                }
                else {
                    result = 1;
                }
            }
        }
        return result;
    }
}
