package com.torrotix.security.authentication.ldap;

/**
 * Names of the LDAP attributes holding a user's name, email, phone and IM id. A null or empty key
 * means the value is not read.
 */
public class LdapUserAttribKeys {
    private String nameKey;
    private String emailKey;
    private String phoneKey;
    private String imKey;

    public LdapUserAttribKeys() {
    }

    public String getNameKey() {
        return nameKey;
    }

    public void setNameKey(String nameKey) {
        this.nameKey = nameKey;
    }

    public String getEmailKey() {
        return emailKey;
    }

    public void setEmailKey(String emailKey) {
        this.emailKey = emailKey;
    }

    public String getPhoneKey() {
        return phoneKey;
    }

    public void setPhoneKey(String phoneKey) {
        this.phoneKey = phoneKey;
    }

    public String getImKey() {
        return imKey;
    }

    public void setImKey(String imKey) {
        this.imKey = imKey;
    }
}
