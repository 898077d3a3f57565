/*
 * Defines a persisted permission that belongs to one SecurityResourceType and is kept in the
 * "securityServerCache" second-level cache region with read-write concurrency. Identity comes from
 * an id generated when the object is built, so equals and hashCode behave the same before and
 * after the entity is saved. The table's unique constraint lets two actions share a name only when
 * they belong to different resource types.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * An Action is a named permission defined for one resource type. The name is unique within the
 * type.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_action",
       uniqueConstraints=@UniqueConstraint(columnNames={"name", "sec_resource_type_id"}))
public class Action extends AbstractEntity<String> implements Named {
    private static final long serialVersionUID = 4472017961580335264L;

    // The initializer runs for both constructors, so every instance has an id from IDGenerator
    // before it is persisted; equals and hashCode depend on it not being null.
    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();

    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name="name")
    private String name;

    @Basic
    @Length(max = 255)
    @Column(name="category")
    private String category;

    // New actions start enabled; the yes_no type stores the flag as a Y or N character.
    @Basic
    @NotNull
    @Column(name="enabled")
    @Type(type = "yes_no")
    private boolean enabled = true;

    @ManyToOne
    @NotNull
    @JoinColumn(name="sec_resource_type_id")
    private SecurityResourceType resourceType;


    /**
     * No-argument constructor for the persistence layer.
     */
    private Action() {
    }


    /**
     * @param resourceType the type the action applies to
     * @param name the action name
     * @param category optional
     */
    public Action(SecurityResourceType resourceType, String name, String category) {
        // Nothing is checked here: a null type or name, or a name over 255 characters, is refused
        // only when bean validation runs on the entity.
        this.resourceType = resourceType;
        this.name = name;
        this.category = category;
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


    @Override
    public String toString() {
        return "Action: " + getName();
    }


    public boolean equals(Object obj) {
        // Compares through getId() on both sides, so separately loaded instances for the same row,
        // or subclasses of Action, are equal when their ids match.
        if (!(obj instanceof Action)) {
            return false;
        }
        return ((Action) obj).getId().equals(getId());
    }


    public int hashCode() {
        return getId().hashCode();
    }
}
