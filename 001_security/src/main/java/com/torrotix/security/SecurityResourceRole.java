/*
 * Names a role that a resource can take in a team space, tied to exactly one resource type, and
 * RoleAction can limit an action to it. Unlike SecurityResourceType, its table has no unique
 * constraint on name, so two roles may share a name even within one type. Identity rests on the
 * id, used by equals and hashCode, while NamedComparator orders roles by name.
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
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.validator.constraints.Length;

/**
 * A SecurityResourceRole is the role a resource plays in a team space, defined per resource type.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_resource_role")
public class SecurityResourceRole extends AbstractEntity<String> implements Named {
    private static final long serialVersionUID = -6590283307241181538L;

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
     * Set only by the public constructor, as no setter exists, so a role never moves to another
     * resource type.
     */
    @ManyToOne
    @NotNull
    @JoinColumn(name="sec_resource_type_id")
    private SecurityResourceType resourceType;


    /**
     * No-argument constructor for the persistence layer.
     */
    private SecurityResourceRole() {
    }


    public SecurityResourceRole(SecurityResourceType resourceType, String name) {
        this.resourceType = resourceType;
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


    /**
     * This setter does not enforce the NotNull and 1 to 255 length rules declared on the field, so
     * a null or empty name is accepted here.
     */
    public void setName(String name) {
        this.name = name;
    }


    public String getDescription() {
        return description;
    }


    /**
     * Description may be null; the field declares only a 4000 character limit.
     */
    public void setDescription(String description) {
        this.description = description;
    }


    public SecurityResourceType getResourceType() {
        return resourceType;
    }


    @Override
    public String toString() {
        return "SecurityResourceRole: " + getName();
    }


    public boolean equals(Object obj) {
        if (!(obj instanceof SecurityResourceRole)) {
            return false;
        }
        return ((SecurityResourceRole) obj).getId().equals(getId());
    }


    public int hashCode() {
        return getId().hashCode();
    }
}
