/*
 * Holds one name and value pair of an authorization realm as a row keyed by the realm and the
 * name. The constructor and setValue are package-private, so code in other packages can read a
 * property but cannot create or change one.
 */
package com.torrotix.security;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * One named setting of an authorization realm. Rows are made by AuthorizationRealm.setProperty.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_authorization_realm_property")
public class AuthorizationRealmProperty implements Serializable {
    private static final long serialVersionUID = 1906405385527036374L;

    @EmbeddedId
    private AuthorizationRealmPropertyId id;

    /**
     * May be null; the column holds up to 4000 characters.
     */
    @Column(name="property_value", length = 4000)
    private String value;


    /**
     * No-argument constructor for the persistence layer.
     */
    private AuthorizationRealmProperty() {
    }


    AuthorizationRealmProperty(AuthorizationRealm realm, String name, String value) {
        this.id = new AuthorizationRealmPropertyId(realm, name);
        this.value = value;
    }


    public String getName() {
        // The name lives only in the composite key and has no setter, so it is fixed once the
        // property is built.
        return id.getName();
    }


    public String getValue() {
        return value;
    }


    void setValue(String value) {
        this.value = value;
    }
}
