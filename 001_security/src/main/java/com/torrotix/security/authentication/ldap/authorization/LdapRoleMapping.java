package com.torrotix.security.authentication.ldap.authorization;

import com.torrotix.security.Role;
import com.torrotix.security.SecurityResource;

public class LdapRoleMapping {

    private final String ldapRoleName;
    private final SecurityResource resource;
    private final Role role;
    
    /**
     * @param ldapRoleName the non-null LDAP role name
     * @param role the non-null Role to map to
     * @param resource the non-null SecurityResource to map to
     * @throws com.torrotix.security.SecurityException for invalid arguments
     */
    public LdapRoleMapping(String ldapRoleName, SecurityResource resource, Role role)
            throws com.torrotix.security.SecurityException {
        this.ldapRoleName = ldapRoleName;
        this.resource = resource;
        this.role = role;
    }

    /**
     * @return the LDAP role name
     */
    public String getLdapRoleName() {
        return this.ldapRoleName;
    }

    /**
     * @return the resource
     */
    public SecurityResource getResource() {
        return this.resource;
    }

    /**
     * @return the role
     */
    public Role getRole() {
        return this.role;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "LDAP Role Mapping: " + this.ldapRoleName + " -> " + this.getRole().getName();
    }
}
