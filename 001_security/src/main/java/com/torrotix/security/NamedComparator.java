package com.torrotix.security;

import java.util.Comparator;

/**
 * Orders named objects by name, ignoring case; names equal but for case are then ordered case
 * sensitively, so the order is stable. A non-null entry (or name) sorts before a null one.
 */
public class NamedComparator implements Comparator<Named> {

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(Named o1, Named o2) {
        int result = 0;
        // Two null entries are rejected rather than treated as equal.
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
            String name1 = o1.getName();
            String name2 = o2.getName();
            if (name1 == null && name2 == null) {
                throw new IllegalArgumentException("Can't compare two null names.");
            }
            else if (name1 != null && name2 == null) {
                result = -1;
            }
            else if (name1 == null && name2 != null) {
                result = 1;
            }
            else {
                result = String.CASE_INSENSITIVE_ORDER.compare(name1, name2);
                if (result == 0) {
                    result = name1.compareTo(name2);
                }
            }
        }
        return result;
    }
}
