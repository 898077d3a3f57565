package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.security.SecureRandom;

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
import org.hibernate.validator.constraints.Length;

/**
 * An AuthToken lets a user log in with a secret token instead of a password, optionally only from
 * a given host and system user, until it expires.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_auth_token",
       uniqueConstraints=@UniqueConstraint(columnNames={"token"}))
public class AuthToken extends AbstractEntity<String> {
    private static final long serialVersionUID = -7401364219571262287L;

    // Random bytes in a new token; 32 bytes give 64 hex characters.
    private static final int TOKEN_BYTES = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();

    // The secret, made by the constructor. Unique, so a token names one user.
    @Basic
    @NotNull
    @Column(name="token", length = 255)
    private String token;

    @ManyToOne
    @NotNull
    @JoinColumn(name="sec_user_id")
    private SecurityUser user;

    // Epoch milliseconds after which the token is refused.
    @Basic
    @NotNull
    @Column(name="expiration")
    private long expiration;

    @Basic
    @Length(max = 4000)
    @Column(name="description")
    private String description;

    @Basic
    @Length(max = 255)
    @Column(name="sys_user")
    private String systemUser;

    // A CIDR range or an IP address.
    @Basic
    @Length(max = 255)
    @Column(name="host")
    private String host;


    /**
     * No-argument constructor for the persistence layer.
     */
    private AuthToken() {
    }


    /**
     * Create a token with a new random secret.
     * @param user the user the token logs in
     * @param expiration epoch milliseconds
     * @param description optional
     * @param sysUser optional system user the request must name
     * @param host optional CIDR or IP the request must come from
     */
    public AuthToken(SecurityUser user, long expiration, String description, String sysUser,
            String host) {
        this.user = user;
        this.expiration = expiration;
        this.description = description;
        this.systemUser = sysUser;
        this.host = host;
        this.token = newToken();
    }


    private static String newToken() {
        byte[] bytes = new byte[TOKEN_BYTES];
        RANDOM.nextBytes(bytes);
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            result.append(Character.forDigit((b >> 4) & 0xf, 16));
            result.append(Character.forDigit(b & 0xf, 16));
        }
        return result.toString();
    }


    /**
     * @see com.torrotix.persistence.hibernate.AbstractEntity#getId()
     */
    @Override
    public String getId() {
        return id;
    }


    public String getToken() {
        return token;
    }


    public SecurityUser getUser() {
        return user;
    }


    public long getExpiration() {
        return expiration;
    }


    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }


    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    public String getSystemUser() {
        return systemUser;
    }


    public String getHost() {
        return host;
    }
}
