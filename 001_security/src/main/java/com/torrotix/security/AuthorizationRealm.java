/*
 * Stores a persisted authorization realm: the class name of its AuthorizationModule, a
 * description, a ghosting date and a list of named string properties. newAuthorizationModule turns
 * the stored class name into a fresh module instance on every call and caches nothing. Properties
 * use the same find, then update or add, path as AuthenticationRealm, and cascade with orphan
 * removal keeps the rows in step with the list.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.authorization.AuthorizationModule;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.validator.constraints.Length;

/**
 * An AuthorizationRealm names the AuthorizationModule that maps users to groups, together with
 * the module's settings as named properties.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_authorization_realm")
public class AuthorizationRealm extends AbstractEntity<String> implements Named {
    private static final long serialVersionUID = -5470297063315866041L;

    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();

    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name="name")
    private String name;

    @Basic
    @Length(max = 4000)
    @Column(name="description")
    private String description;

    /**
     * Must name a class that implements AuthorizationModule and has a no-argument constructor,
     * because newAuthorizationModule loads it by this name.
     */
    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name="authorization_module_class_name")
    private String authorizationModuleClassName;

    // 0 means not ghosted. HibernateAuthorizationRealmFactory also writes this column by SQL.
    @Basic
    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate;

    // Cascade and orphan removal let setProperty work without an explicit save.
    @OneToMany(mappedBy="id.realm", orphanRemoval=true)
    @Cascade(CascadeType.ALL)
    private List<AuthorizationRealmProperty> properties = new ArrayList<AuthorizationRealmProperty>();


    /**
     * No-argument constructor for the persistence layer.
     */
    private AuthorizationRealm() {
    }


    public AuthorizationRealm(String name, String authorizationModuleClassName) {
        this.name = name;
        this.authorizationModuleClassName = authorizationModuleClassName;
    }


    /**
     * @see com.torrotix.persistence.hibernate.AbstractEntity#getId()
     */
    @Override
    public String getId() {
        return id;
    }


    /**
     * @see com.torrotix.security.Named#getName()
     */
    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    public String getAuthorizationModuleClassName() {
        return authorizationModuleClassName;
    }


    public void setAuthorizationModuleClassName(String authorizationModuleClassName) {
        this.authorizationModuleClassName = authorizationModuleClassName;
    }


    /**
     * Nonzero marks the realm as ghosted; 0 means not ghosted.
     */
    public void setGhostedDate(long ghostedDate) {
        this.ghostedDate = ghostedDate;
    }


    /**
     * @return a new instance of the named module class, built by its no-argument constructor
     * @throws SecurityException if the class cannot be loaded or instantiated
     */
    public AuthorizationModule newAuthorizationModule() {
        try {
            // Class.forName loads through this class's class loader, so the module class must be
            // visible to it; a null name throws NullPointerException, which the catch below also
            // wraps.
            Class<?> moduleClass = Class.forName(authorizationModuleClassName);
            // Class.newInstance runs the no-argument constructor; a class that does not implement
            // AuthorizationModule fails here on the cast with ClassCastException.
            return (AuthorizationModule) moduleClass.newInstance();
        }
        catch (Exception e) {
            // Each failure, whether from loading, construction or the cast, becomes one
            // SecurityException that carries the class name and the original exception as its
            // cause.
            throw new SecurityException("Unable to create authorization module '%s'.", e,
                    authorizationModuleClassName);
        }
    }


    public List<AuthorizationRealmProperty> getProperties() {
        return properties;
    }


    /**
     * @return the value of the named property, or null when there is none
     */
    public String getProperty(String name) {
        AuthorizationRealmProperty property = findProperty(name);
        // Gives null both when no property has this name and when the stored value is null.
        return property == null ? null : property.getValue();
    }


    /**
     * Set the named property, adding it when absent.
     */
    public void setProperty(String name, String value) {
        AuthorizationRealmProperty property = findProperty(name);
        if (property == null) {
            // The new row's key refers to this realm, and the cascade saves it without an explicit
            // call.
            properties.add(new AuthorizationRealmProperty(this, name, value));
        }
        else {
            property.setValue(value);
        }
    }


    private AuthorizationRealmProperty findProperty(String name) {
        for (AuthorizationRealmProperty property : properties) {
            // Exact, case-sensitive match that returns the first hit; the composite key of realm
            // and name keeps each name unique per realm.
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }


    @Override
    public String toString() {
        return "AuthorizationRealm: " + getName();
    }


    public boolean equals(Object obj) {
        if (!(obj instanceof AuthorizationRealm)) {
            return false;
        }
        // Identity is by id alone.
        return ((AuthorizationRealm) obj).getId().equals(getId());
    }


    public int hashCode() {
        return getId().hashCode();
    }
}
