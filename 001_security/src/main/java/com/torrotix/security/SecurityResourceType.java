/*
 * Defines a kind of resource, with a name unique across the table and an enabled flag that starts
 * true. Resources point to their type, and each Action and SecurityResourceRole refers to one
 * type; this class sees the actions through an inverse list that Action owns, so adding to that
 * list stores nothing. Equality and hashing use the id only.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A SecurityResourceType is the kind of a resource. Actions and resource roles are defined per
 * type.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_resource_type",
       uniqueConstraints=@UniqueConstraint(columnNames={"name"}))
public class SecurityResourceType extends AbstractEntity<String> implements Named {
    private static final long serialVersionUID = -1837463218745530112L;

    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();

    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name="name")
    private String name;

    // No setter exists, so a type built here stays enabled; false can only come from a loaded row.
    @Basic
    @NotNull
    @Column(name="enabled")
    @Type(type = "yes_no")
    private boolean enabled = true;

    // Read-only view of the actions of this type; Action owns the relation.
    @OneToMany(mappedBy="resourceType")
    @OrderBy("name")
    private List<Action> actions = new ArrayList<Action>();


    /**
     * No-argument constructor for the persistence layer.
     */
    private SecurityResourceType() {
    }


    // No check for an empty or duplicate name here; the unique constraint on name makes a
    // duplicate fail when the row is written.
    public SecurityResourceType(String name) {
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


    public boolean isEnabled() {
        return enabled;
    }


    /**
     * @return the actions defined for this type, ordered by name
     */
    public List<Action> getActions() {
        // Returns the field itself, so callers share the mapped list; the name order is applied
        // when it is loaded, and for a type built in this session the list starts empty.
        return actions;
    }


    @Override
    public String toString() {
        return "SecurityResourceType: " + getName();
    }


    public boolean equals(Object obj) {
        if (!(obj instanceof SecurityResourceType)) {
            return false;
        }
        return ((SecurityResourceType) obj).getId().equals(getId());
    }


    public int hashCode() {
        return getId().hashCode();
    }
}
