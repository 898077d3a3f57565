package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.validator.constraints.Length;

/**
 * A license type, named by its feature. Users refer to the type they requested and received.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_license_type")
public class RclLicenseType implements Serializable {
    private static final long serialVersionUID = 5549311875720341937L;

    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();

    @Basic
    @Length(max = 255)
    @Column(name="feature")
    private String feature;


    /**
     * No-argument constructor for the persistence layer.
     */
    private RclLicenseType() {
    }
}
