/*
 * Forms the embedded primary key of an authorization realm property from the owning realm and the
 * property name, and compares realms by id so that keys from separately loaded copies of one realm
 * are equal.
 */
package com.torrotix.security;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * Composite key of an AuthorizationRealmProperty: the realm and the property name.
 */
@Embeddable
public class AuthorizationRealmPropertyId implements Serializable {
    private static final long serialVersionUID = -2317815532089874626L;

    @ManyToOne
    @JoinColumn(name="sec_authorization_realm_id")
    private AuthorizationRealm realm;

    @Column(name="name", length = 255)
    private String name;


    /**
     * No-argument constructor for the persistence layer.
     */
    private AuthorizationRealmPropertyId() {
    }


    AuthorizationRealmPropertyId(AuthorizationRealm realm, String name) {
        this.realm = realm;
        this.name = name;
    }


    public AuthorizationRealm getRealm() {
        return realm;
    }


    public String getName() {
        return name;
    }


    public boolean equals(Object obj) {
        if (!(obj instanceof AuthorizationRealmPropertyId)) {
            return false;
        }
        AuthorizationRealmPropertyId other = (AuthorizationRealmPropertyId) obj;
        // Both keys need a realm with a non-null id and a non-null name; otherwise this throws
        // NullPointerException.
        return other.getRealm().getId().equals(getRealm().getId())
                && other.getName().equals(getName());
    }


    public int hashCode() {
        // Computed as 31 times the realm id hash plus the name hash, from the same two values that
        // equals compares, so equal keys hash alike.
        return 31 * getRealm().getId().hashCode() + getName().hashCode();
    }
}
