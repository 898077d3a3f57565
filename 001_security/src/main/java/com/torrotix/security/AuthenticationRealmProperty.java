package com.torrotix.security;

import java.io.Serializable;
import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * One named setting of an authentication realm. Rows are made by AuthenticationRealm.setProperty.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_authentication_realm_property")
public class AuthenticationRealmProperty implements Serializable {
    private static final long serialVersionUID = -8124606127354432517L;

    // Shown instead of the value of a secret property.
    private static final String MASK = "********";

    @EmbeddedId
    private AuthenticationRealmPropertyId id;

    @Column(name="property_value", length = 4000)
    private String value;


    /**
     * No-argument constructor for the persistence layer.
     */
    private AuthenticationRealmProperty() {
    }


    AuthenticationRealmProperty(AuthenticationRealm realm, String name, String value) {
        this.id = new AuthenticationRealmPropertyId(realm, name);
        this.value = value;
    }


    public String getName() {
        return id.getName();
    }


    public String getValue() {
        return value;
    }


    void setValue(String value) {
        this.value = value;
    }


    /**
     * @return the value for display: masked for a secret property (a name ending in "password" or
     *         "secret", e.g. connection-password), else the value itself. An empty value stays
     *         as it is.
     */
    public String getDisplayValue() {
        String lowerName = getName().toLowerCase(Locale.ENGLISH);
        boolean secret = lowerName.endsWith("password") || lowerName.endsWith("secret");
        if (secret && value != null && value.length() > 0) {
            return MASK;
        }
        return value;
    }
}
