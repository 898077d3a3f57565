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
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A SecurityResource is a protected object of some resource type. Team spaces hold resources
 * under resource roles.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_resource")
public class SecurityResource extends AbstractEntity<String> implements Named {
    private static final long serialVersionUID = 7783195044721609826L;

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

    // True while the resource is being disabled; such a resource is still checked normally.
    @Basic
    @NotNull
    @Column(name="disabling")
    @Type(type = "yes_no")
    private boolean disabling;

    // The Criteria queries name this property "type"; the getter is getResourceType.
    @ManyToOne
    @NotNull
    @JoinColumn(name="sec_resource_type_id")
    private SecurityResourceType type;

    // Not persisted. Set by the public constructor only, so it is false for loaded resources.
    @Transient
    private boolean isNew;


    /**
     * No-argument constructor for the persistence layer.
     */
    private SecurityResource() {
    }


    public SecurityResource(SecurityResourceType type, String name) {
        this.type = type;
        this.name = name;
        this.isNew = true;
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


    public SecurityResourceType getResourceType() {
        return type;
    }


    public boolean isEnabled() {
        return enabled;
    }


    public boolean isDisabling() {
        return disabling;
    }


    /**
     * @return true for a resource built in this session by the public constructor
     */
    public boolean isNew() {
        return isNew;
    }


    @Override
    public String toString() {
        return "SecurityResource: " + getName();
    }


    public boolean equals(Object obj) {
        if (!(obj instanceof SecurityResource)) {
            return false;
        }
        return ((SecurityResource) obj).getId().equals(getId());
    }


    public int hashCode() {
        return getId().hashCode();
    }
}
