/*
 * Forms the embedded primary key of an authentication realm property from the owning realm and the
 * property name. Equality and hashing use the realm's id rather than the realm object, so keys
 * built from separately loaded copies of the same realm match.
 */
package com.torrotix.security;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * Composite key of an AuthenticationRealmProperty: the realm and the property name.
 */
@Embeddable
public class AuthenticationRealmPropertyId implements Serializable {
    private static final long serialVersionUID = 4728410359716266213L;

    @ManyToOne
    @JoinColumn(name="sec_authentication_realm_id")
    private AuthenticationRealm realm;

    @Column(name="name", length = 255)
    private String name;


    /**
     * No-argument constructor for the persistence layer.
     */
    private AuthenticationRealmPropertyId() {
    }


    AuthenticationRealmPropertyId(AuthenticationRealm realm, String name) {
        this.realm = realm;
        this.name = name;
    }


    public AuthenticationRealm getRealm() {
        return realm;
    }


    public String getName() {
        return name;
    }


    public boolean equals(Object obj) {
        if (!(obj instanceof AuthenticationRealmPropertyId)) {
            return false;
        }
        AuthenticationRealmPropertyId other = (AuthenticationRealmPropertyId) obj;
        // Both keys need a realm with an id and a non-null name; a null realm or name throws
        // NullPointerException instead of returning false.
        return other.getRealm().getId().equals(getRealm().getId())
                && other.getName().equals(getName());
    }


    public int hashCode() {
        // Computed as 31 times the realm id hash plus the name hash, from the same two values that
        // equals compares, so equal keys hash alike.
        return 31 * getRealm().getId().hashCode() + getName().hashCode();
    }
}
