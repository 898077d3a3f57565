// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.persistence;

import java.util.UUID;

public class IDGenerator {

    /** A new random unique id; callers store its toString(). */
    public static UUID createID() {
        return UUID.randomUUID();
    }
}
