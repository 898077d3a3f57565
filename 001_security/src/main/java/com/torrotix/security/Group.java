/*
 * Stores a persisted group that belongs to one authorization realm, with an enabled flag and a set
 * of member users. The group side declares the sec_user_to_group join table, and addUser and
 * removeUser change membership on this side. Identity is the id generated at construction, which
 * equals and hashCode use.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A Group is a named set of users within an authorization realm. The group owns the membership.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_group")
public class Group extends AbstractEntity<String> implements Named {
    private static final long serialVersionUID = 3581297530561104429L;

    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();

    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name="name")
    private String name;

    @Basic
    @NotNull
    @Column(name="enabled")
    @Type(type = "yes_no")
    private boolean enabled = true;

    /**
     * Set only by the constructor and has no setter, so a group stays in the realm it was created
     * in.
     */
    @ManyToOne
    @NotNull
    @JoinColumn(name="sec_authorization_realm_id")
    private AuthorizationRealm authorizationRealm;

    /**
     * Starts empty; contains, add and remove rely on SecurityUser's equals and hashCode, so adding
     * a user who is already a member changes nothing.
     */
    @ManyToMany
    @JoinTable(name="sec_user_to_group",
               joinColumns=@JoinColumn(name="sec_group_id"),
               inverseJoinColumns=@JoinColumn(name="sec_user_id"))
    private Set<SecurityUser> users = new HashSet<SecurityUser>();


    /**
     * No-argument constructor for the persistence layer.
     */
    private Group() {
    }


    public Group(AuthorizationRealm realm, String name) {
        this.authorizationRealm = realm;
        this.name = name;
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


    public boolean isEnabled() {
        return enabled;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public AuthorizationRealm getAuthorizationRealm() {
        return authorizationRealm;
    }


    /**
     * Returns the live set; changing it has the same effect as calling addUser or removeUser.
     */
    public Set<SecurityUser> getUsers() {
        return users;
    }


    public boolean containsUser(SecurityUser user) {
        return users.contains(user);
    }


    public void addUser(SecurityUser user) {
        users.add(user);
    }


    public void removeUser(SecurityUser user) {
        users.remove(user);
    }


    @Override
    public String toString() {
        return "Group: " + getName();
    }


    public boolean equals(Object obj) {
        if (!(obj instanceof Group)) {
            return false;
        }
        // Matches by id only, so two loaded copies of the same group row are equal.
        return ((Group) obj).getId().equals(getId());
    }


    public int hashCode() {
        return getId().hashCode();
    }
}
