/*
 * Stores one name and value pair for a user as its own row, with the value allowed to be null and
 * up to 4000 characters. It neither extends AbstractEntity nor overrides equals, so two instances
 * are equal only when they are the same object.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;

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
 * One named value of a user. SecurityUser.setPropertyValue makes and changes them.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_user_property")
public class SecurityUserProperty implements Serializable {
    private static final long serialVersionUID = -1125538214390867349L;

    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();

    @ManyToOne
    @NotNull
    @JoinColumn(name="sec_user_id")
    private SecurityUser user;

    /**
     * The table has no unique constraint on user and name, so one user may have several rows with
     * the same name.
     */
    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name="name")
    private String name;

    @Basic
    @Length(max = 4000)
    @Column(name="property_value")
    private String value;


    /**
     * No-argument constructor for the persistence layer.
     */
    private SecurityUserProperty() {
    }


    public SecurityUserProperty(SecurityUser user, String name, String value) {
        this.user = user;
        this.name = name;
        this.value = value;
    }


    public String getName() {
        return name;
    }


    public String getValue() {
        return value;
    }


    /**
     * Changes the value in place; the user and name stay fixed, as no setter exists for them.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
