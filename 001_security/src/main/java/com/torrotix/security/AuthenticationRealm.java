/*
 * Stores a persisted authentication realm: the login module class name, the flags and limits that
 * steer login, a many-to-many link to authorization realms, and a list of named string properties.
 * getProperty and setProperty search that list by exact name, then read, update or append a row,
 * and the cascade saves any new row with the realm. Identity is the id generated at construction,
 * which equals and hashCode use. Any nonzero ghostedDate marks the realm as ghosted.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * An AuthenticationRealm names the login module that checks a user's credentials, the
 * authorization realms that give the user's groups, and the module's settings as named
 * properties. Realms are tried in sortOrder.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_authentication_realm")
public class AuthenticationRealm extends AbstractEntity<String> implements Named {
    private static final long serialVersionUID = 2862394171806593375L;

    /**
     * Assigned for every instance, including ones built by the no-argument constructor, so getId()
     * does not return null.
     */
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

    @Basic
    @NotNull
    @Column(name="enabled")
    @Type(type = "yes_no")
    private boolean enabled = true;

    @Basic
    @NotNull
    @Column(name="read_only")
    @Type(type = "yes_no")
    private boolean readOnly;

    // 0 means unlimited login attempts.
    @Basic
    @NotNull
    @Column(name="allowed_attempts")
    private int allowedAttempts;

    /**
     * Defaults to 0; AuthenticationRealmOrderComparator puts lower values first and breaks ties by
     * name, then by id.
     */
    @Basic
    @NotNull
    @Column(name="sort_order")
    private int sortOrder;

    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name="login_module_class_name")
    private String loginModuleClassName;

    // 0 means not ghosted. HibernateAuthenticationRealmFactory also writes this column by SQL.
    @Basic
    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate;

    /**
     * This realm owns the join table; the set drops duplicates according to AuthorizationRealm's
     * id-based equals.
     */
    @ManyToMany
    @JoinTable(name="sec_authentication_to_authorization_realm",
               joinColumns=@JoinColumn(name="sec_authentication_realm_id"),
               inverseJoinColumns=@JoinColumn(name="sec_authorization_realm_id"))
    private Set<AuthorizationRealm> authorizationRealms = new HashSet<AuthorizationRealm>();

    // Cascade and orphan removal let setProperty work without an explicit save.
    @OneToMany(mappedBy="id.realm", orphanRemoval=true)
    @Cascade(CascadeType.ALL)
    private List<AuthenticationRealmProperty> properties = new ArrayList<AuthenticationRealmProperty>();


    /**
     * No-argument constructor for the persistence layer.
     */
    private AuthenticationRealm() {
    }


    public AuthenticationRealm(String name, String loginModuleClassName,
            Collection<AuthorizationRealm> authorizationRealms) {
        this.name = name;
        this.loginModuleClassName = loginModuleClassName;
        // Copies the given realms into this realm's own set; a null collection throws
        // NullPointerException, and repeated realms collapse to one entry.
        this.authorizationRealms.addAll(authorizationRealms);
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


    public boolean isEnabled() {
        return enabled;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public boolean isGhosted() {
        // Any nonzero date counts as ghosted, so setGhostedDate(0) clears the mark.
        return ghostedDate != 0;
    }


    public void setGhostedDate(long ghostedDate) {
        this.ghostedDate = ghostedDate;
    }


    public boolean isReadOnly() {
        return readOnly;
    }


    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }


    /**
     * @return the failed logins allowed before lockout; 0 = unlimited
     */
    public int getAllowedAttempts() {
        return allowedAttempts;
    }


    public void setAllowedAttempts(int allowedAttempts) {
        this.allowedAttempts = allowedAttempts;
    }


    public int getSortOrder() {
        return sortOrder;
    }


    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }


    public String getLoginModuleClassName() {
        return loginModuleClassName;
    }


    public void setLoginModuleClassName(String loginModuleClassName) {
        this.loginModuleClassName = loginModuleClassName;
    }


    /**
     * Returns the live set, so callers can change the links directly.
     */
    public Set<AuthorizationRealm> getAuthorizationRealms() {
        return authorizationRealms;
    }


    /**
     * Replace the authorization realms of this realm with the given ones.
     */
    public void setAuthorizationRealms(Set<AuthorizationRealm> authorizationRealms) {
        // The copy is taken before clearing so that passing this realm's own set, as returned by
        // getAuthorizationRealms, still works; clearing first would also empty the argument and
        // leave no realms. The field keeps the same set instance, and only its contents change.
        Set<AuthorizationRealm> replacement = new HashSet<AuthorizationRealm>(authorizationRealms);
        this.authorizationRealms.clear();
        this.authorizationRealms.addAll(replacement);
    }


    /**
     * The live list: removing an entry deletes its row through orphan removal.
     */
    public List<AuthenticationRealmProperty> getProperties() {
        return properties;
    }


    /**
     * @return the value of the named property, or null when there is none
     */
    public String getProperty(String name) {
        AuthenticationRealmProperty property = findProperty(name);
        // A missing property and a property stored with a null value both give null.
        return property == null ? null : property.getValue();
    }


    /**
     * Set the named property, adding it when absent.
     */
    public void setProperty(String name, String value) {
        AuthenticationRealmProperty property = findProperty(name);
        if (property == null) {
            // The new row holds this realm in its composite key; the cascade saves it together
            // with the realm.
            properties.add(new AuthenticationRealmProperty(this, name, value));
        }
        else {
            // A null value keeps the row and stores null; nothing here removes a property.
            property.setValue(value);
        }
    }


    private AuthenticationRealmProperty findProperty(String name) {
        for (AuthenticationRealmProperty property : properties) {
            // Exact, case-sensitive match where the first hit wins; the composite key of realm and
            // name keeps each name to one row.
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }


    @Override
    public String toString() {
        return "AuthenticationRealm: " + getName();
    }


    public boolean equals(Object obj) {
        if (!(obj instanceof AuthenticationRealm)) {
            return false;
        }
        // Matches by id only, so two loaded copies of one row are equal.
        return ((AuthenticationRealm) obj).getId().equals(getId());
    }


    public int hashCode() {
        return getId().hashCode();
    }
}
