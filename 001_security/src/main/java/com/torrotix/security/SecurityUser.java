package com.torrotix.security;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.security.GeneralSecurityException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A SecurityUser represents a user that belongs to an authentication realm.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_user",
       uniqueConstraints=@UniqueConstraint(columnNames={"name", "sec_authentication_realm_id"}))
public class SecurityUser extends AbstractEntity<String> implements Principal, Named {
    // Serialization version for this entity class.
    private static final long serialVersionUID = 5213848455014653270L;

    // The id is generated when the object is built, so a new user has an id before it is saved.
    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();
    
    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name="name")
    private String name;
    
    // Excluded from UPDATE statements. The stored hash is written only when the row is inserted.
    @Basic
    @Length(max = 255)
    @Column(name="password", updatable = false)
    private String password;
    
    // Hibernate's yes_no type stores the flag as a Y or N character.
    @Basic
    @Column(name="enabled")
    @Type(type = "yes_no")
    private boolean enabled = true;
    
    @Basic
    @Length(max = 255)
    @Column(name="actual_name")
    private String actualName;
    
    @Basic
    @Length(max = 255)
    @Column(name="email")
    private String email;
    
    @Basic
    @Length(max = 20)
    @Column(name="phone_number")
    private String phone;
    
    @Basic
    @Length(max = 255)
    @Column(name="im_id")
    private String imId;
    
    // Counts failed logins since the last clear. isLockedOut compares it against the realm's
    // allowed attempts.
    @Basic
    @NotNull
    @Column(name="failed_attempts")
    private int failedAttempts;
    
    @Basic
    @NotNull
    @Column(name="licensed_session_count")
    private int licensedSessionCount;
    
    // 0 means not ghosted. Like the password, this column is left out of UPDATE statements, so
    // only the value present at insert is written.
    @Basic
    @NotNull
    @Column(name="ghosted_date", updatable = false)
    private long ghostedDate;
    
    // Orphan removal deletes a property row once it is taken out of this list. Cascade saves
    // properties added to the list along with the user.
    @OneToMany(mappedBy="user", orphanRemoval=true)
    @Cascade(CascadeType.ALL)
    private List<SecurityUserProperty> userProperties = new ArrayList<SecurityUserProperty>();
    
    @ManyToOne
    @JoinColumn(name="sec_authentication_realm_id")
    private AuthenticationRealm authenticationRealm;
    
    // Not persisted. getAuthenticationRealmId reads it only while no realm object is set.
    @Transient
    private String authenticationRealmId;
    
    @ManyToOne
    @JoinColumn(name="sec_license_type_id_requested")
    private RclLicenseType licenseTypeRequested;
    
    @ManyToOne
    @JoinColumn(name="sec_license_type_id_received")
    private RclLicenseType licenseTypeReceived;
    
    @Column(name="last_ip_address")
    private String ipAddress;


    /**
     * No-argument constructor for the persistence layer.
     */
    private SecurityUser() {

    }
    
    
    /**
     * Create a SecurityUser w/o a password
     * @param authenticationRealm required
     * @param name required
     * @throws SecurityException if a user with said name already exists in the realm
     */
    protected SecurityUser(AuthenticationRealm authenticationRealm, String name)
            throws SecurityException {
        this(authenticationRealm, name, null);
    }
    
    
    /**
     * Create a SecurityUser
     * @param authenticationRealm required
     * @param name required
     * @param password (optional)
     * @throws SecurityException if a user with said name already exists in the realm
     */
    public SecurityUser(AuthenticationRealm authenticationRealm, String name, String password)
            throws SecurityException {
        // A null or all-whitespace name fails here with IllegalArgumentException, before any
        // lookup.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        String trimmedName = name.trim();
        
        // The lookup uses the trimmed name, so " bob" and "bob" count as the same user in a realm.
        if (SecurityConfiguration.getUserFactory().userExists(authenticationRealm, trimmedName)) {
            throw new SecurityException("User '%s' already exists in '%s'.",
                    trimmedName, authenticationRealm.getName());
        }
        
        // Fields are set only after the duplicate check passes, so a rejected name leaves nothing
        // half built.
        this.authenticationRealm = authenticationRealm;
        this.name = trimmedName;
        
        // only set password if it is not empty
        if (StringUtils.isNotEmpty(password)) {
            // Only the hash is kept. A null or empty password leaves the field null.
            try {
                this.password = CryptStringUtil.hash(password);
            }
            catch (Exception e) {
                // Any hashing failure becomes a SecurityException, so callers handle a single
                // exception type.
                throw new SecurityException("Unable to encrypt new user password.", e);
            }
        }
    }
    
    
    /**
     * @see com.torrotix.persistence.hibernate.AbstractEntity#getId()
     */
    @Override
    public String getId() {
        return id;
    }
    
    
    private void setId(String id) {
        this.id = id;
    }
    
    
    /**
     * @see com.torrotix.security.Named#getName()
     */
    public String getName() {
        return name;
    }
    
    
    /**
     * Set the name of this user; surrounding whitespace is trimmed.
     * @param name must not be blank
     */
    public void setName(String name) {
        // This does not check for an existing user with the new name. The database unique
        // constraint on name and realm applies when the change is flushed.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        this.name = name.trim();
    }
    
    
    /**
     * Has this user set to enabled?
     * NOTE: they might still be locked out, they might be ghosted, etc.
     * @return true/false
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    
    /**
     * @param enabled boolean
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    
    /**
     * Get this user's actual name, not the unique name used in the authentication realm
     * @return Real name of user if set
     */
    public String getActualName() {
        return actualName;
    }

    /**
     * Set the real name for this user.  The user's real name may not match the name used in the 
     * authentication realm.
     * @param actualName Name of user
     */
    public void setActualName(String actualName) {
        this.actualName = actualName;
    }

    
    /**
     * Get this user's preferred display name.
     * @return the user's actual name if available else their basic name
     */
    public String getDisplayName() {
        String result = name;
        // Example: name "jdoe" and actual name "John Doe" give "John Doe (jdoe)". An empty actual
        // name, or one equal to name, gives just "jdoe".
        if (!StringUtils.isEmpty(actualName) && !name.equals(actualName)) {
            result = actualName + " (" + name + ")";
        }
        return result;
    }
    

    /**
     * @return String
     */
    public String getEmail() {
        return email;
    }

    
    /**
     * @param email String
     */
    public void setEmail(String email) {
        this.email = email;
    }

    
    /**
     * @return String
     */
    public String getPhone() {
        return phone;
    }

    
    /**
     * @param phone String
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    
    /**
     * @return String
     */
    public String getImId() {
        return imId;
    }

    
    /**
     * @param imId String
     */
    public void setImId(String imId) {
        this.imId = imId;
    }

    
    /**
     * @return AuthenticationRealm
     */
    public AuthenticationRealm getAuthenticationRealm() {
        return authenticationRealm;
    }


    /**
     * @return the authenticationRealmId
     */
    public String getAuthenticationRealmId() {
        // A loaded realm takes precedence over the transient id.
        return authenticationRealm != null ? authenticationRealm.getId() : authenticationRealmId;
    }


    /**
     * @return int
     */
    public int getFailedAttempts() {
        return failedAttempts;
    }


    /**
     * @param failedAttempts int
     */
    public void setFailedAttempts(int failedAttempts) {
        this.failedAttempts = failedAttempts;
    }
    
    /**
     * Increase the number of failed login attempts for this user.
     */
    public void addFailedAttempt() {
        // No upper bound is applied. Lockout is decided only in isLockedOut.
        this.failedAttempts += 1;
    }
    
    /**
     * Clear any recorded login failures for this user.
     */
    public void clearFailedAttempts() {
        this.failedAttempts = 0;
    }
    
    /**
     * @return int
     */
    public int getLicensedSessionCount() {
        return this.licensedSessionCount;
    }
    
    
    /**
     * @param licenses int
     */
    public void setLicensedSessionCount(int licenses) {
        this.licensedSessionCount = licenses;
    }
    
    
    /**
     * Track that a licensed session was received for this user.
     */
    public void addLicensedSession() {
        this.licensedSessionCount += 1;
    }
    
    /**
     * Track that a licensed session has ended for this user.
     */
    public void removeLicensedSession() {
        // Nothing stops the count from going below zero.
        this.licensedSessionCount -= 1;
    }
    
    
    /**
     * Is the user login locked out?
     * @return boolean
     */
    public boolean isLockedOut() {
        // This needs a realm to be set. Example: with 3 allowed attempts, 2 failures are not
        // locked out and 3 failures are.
        int allowedAttempts = authenticationRealm.getAllowedAttempts();
        
        // 0 attempts allowed indicates unlimited attempts allowed...
        // therefore lockout is always false in that case.
        return ((allowedAttempts > 0)
                && (failedAttempts >= allowedAttempts));
    }
    
    
    /**
     * Is the user ghosted?
     * @return boolean
     */
    public boolean isGhosted() {
        return (getGhostedDate() != 0);
    }


    /**
     * Get the date at which this user was ghosted.
     * @return 0 = not ghosted; else the time when user was ghosted
     */
    public long getGhostedDate() {
        return ghostedDate;
    }
    
    
    /**
     * @return the Licensed Session Type requested by this user
     */
    public RclLicenseType getLicenseTypeRequested() {
        return licenseTypeRequested;
    }

    
    /**
     * @return the Licensed Session Type received by this user
     */
    public RclLicenseType getLicenseTypeReceived() {
        return licenseTypeReceived;
    }

    
    /**
     * @param lic
     */
    public void setLicenseTypeRequested(RclLicenseType lic) {
        this.licenseTypeRequested = lic;
    }
    
    
    /**
     * @param lic
     */
    public void setLicenseTypeReceived(RclLicenseType lic) {
        this.licenseTypeReceived = lic;
    }
        

    /**
     * Set the date at which this user is ghosted. A ghosted user cannot be unghosted.
     * @param ghostedDate 0 = "not ghosted" else the time at which the user is ghosted
     */
    public void setGhostedDate(long ghostedDate) {
        // Changing from 0 to a time, or between two nonzero times, is allowed. Changing from a
        // nonzero time back to 0 throws.
        if (ghostedDate == 0 && this.ghostedDate != 0) {
            throw new IllegalStateException("Cannot unghost a user");
        }
        this.ghostedDate = ghostedDate;
    }
    
    
    /**
     * @return String
     */
    public String getIpAddress() {
        return ipAddress;
    }
    
    /**
     * @param ipAddress
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }


    /**
     * Convenience method for returning all resources for the given user
     */
    public List<SecurityResource> getResources() {
        // Each call asks the resource factory again, and isInResource pays that cost too.
        return SecurityConfiguration.getResourceFactory().getResourcesForUser(this);
    }
    
    
    /**
     * @param resource
     * @return true is user is in resource
     */
    public boolean isInResource(SecurityResource resource) {
        return getResources().contains(resource);
    }
    
    
    /*
     * Convenience method for returning all groups for the given user
     */
    public List<Group> getGroups() {
        return SecurityConfiguration.getGroupFactory().getGroupsForUser(this);
    }

    
    /**
     * @param decryptedPassword
     * @return boolean
     * @throws GeneralSecurityException
     */
    public boolean checkPassword(String decryptedPassword) throws GeneralSecurityException {
        // Checks the plain text against the stored hash.
        return CryptStringUtil.validate(decryptedPassword, password);
    }
    
    
    /**
     * Get the value of a user property.
     * @param name
     * @return property value
     * @return null if property not defined
     */
    public String getPropertyValue(String name) {
        // Rebuilds the whole map on each call.
        return getProperties().get(name);
    }
    
    
    /**
     * Get a list of properties for this user.
     * @return a map where the key is property name and value is property value
     */
    public Map<String, String> getProperties() {
        // A new map is built each time, so edits to it do not change the user. If two properties
        // share a name, the later one in the list wins.
        Map<String, String> result = new HashMap<String, String>();
        
        for (SecurityUserProperty property : userProperties) {
            result.put(property.getName(), property.getValue());
        }
        
        return result;
    }
    
    
    /**
     * Set the value of a user property
     * @param name the property name -- must not be null
     * @param value property value maybe null
     */
    public void setPropertyValue(String name, String value) {
        boolean found = false;
        for (SecurityUserProperty property : userProperties) {
            if (property.getName().equals(name)) {
                // handle null values - delete the entry
                if (value == null) {
                    // Removing the row relies on orphan removal to delete it. The break below ends
                    // the loop right after the list is changed.
                    userProperties.remove(property);
                }
                else {
                    property.setValue(value);
                }
                found = true;
                break;
            }
        }
        // A null value for a name that is not present does nothing.
        if (!found && value != null) {
            userProperties.add(new SecurityUserProperty(this, name, value));
        }
    }
    

    @Override
    public String toString() {
        return "User: " + getName();
    }
    
    
    public boolean equals(Object obj) {
        if (!(obj instanceof SecurityUser)) {
            return false;
        }
        
        SecurityUser user = (SecurityUser) obj;
        // Equality is by realm and name, matching the table's unique constraint. The id is not
        // used, and both users need a realm set.
        return user.getAuthenticationRealm().equals(getAuthenticationRealm())
                && user.getName().equals(getName());
    }
    
    
    public int hashCode() {
        // Uses the realm's id where equals uses the realm itself. Users that are equal by realm
        // and name get the same hash, a proxy as well as the loaded entity.
        return 7 * getAuthenticationRealm().getId().hashCode()
                + 3 * getName().hashCode();
    }
    

}
