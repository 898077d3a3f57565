/*
 * Sorts role actions by their action through NamedComparator; nothing else on a role action is
 * compared, so two with equal actions compare as 0.
 */
package com.torrotix.security;

import java.util.Comparator;

public class RoleActionComparator implements Comparator<RoleAction> {

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(RoleAction o1, RoleAction o2) {
        int result = 0;
        // Non-null role actions sort before null ones; two nulls are rejected rather than treated
        // as equal.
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
            if (o1.getAction() == null &&
                o2.getAction() == null) {
                throw new IllegalArgumentException("Can't compare two null actions.");
            }
            else {
                // A role action with an action sorts before one without.
                if (o1.getAction() != null) {
                    // o2's action may still be null here; that case is left to NamedComparator.
                    result = new NamedComparator().compare(o1.getAction(), o2.getAction());
                }
                else {
                    result = 1;
                }
            }
        }
        return result;
    }

}
