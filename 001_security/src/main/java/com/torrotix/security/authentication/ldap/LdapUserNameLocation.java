package com.torrotix.security.authentication.ldap;

import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Where a user's login name is found for a user DN: either in an attribute of the user's entry
 * (search pattern like "(sAMAccountName={0})") or in the DN itself (pattern like "uid={0}").
 */
public class LdapUserNameLocation {
    private final String userDN;
    private final String nameIdentifier;
    private final boolean isAttribute;

    /**
     * @param userDN the user's DN.
     * @param nameIdentifier the attribute type holding the name; surrounding spaces are ignored.
     * @param isAttribute true to read the attribute from the entry, false to take it from the DN.
     */
    public LdapUserNameLocation(String userDN, String nameIdentifier, boolean isAttribute) {
        this.userDN = userDN;
        this.nameIdentifier = (nameIdentifier == null) ? null : nameIdentifier.trim();
        this.isAttribute = isAttribute;
    }

    /**
     * @param context the directory context, used only when the name is an entry attribute.
     * @return the user name, never null.
     * @throws NamingException if the DN cannot be parsed or holds no such name.
     */
    public String getUserName(InitialDirContext context) throws NamingException {
        if (nameIdentifier == null || nameIdentifier.length() == 0) {
            throw new NamingException("No user name attribute given for " + userDN);
        }

        Object value = null;
        if (isAttribute) {
            Attributes attributes = context.getAttributes(userDN, new String[] {nameIdentifier});
            Attribute attribute = attributes.get(nameIdentifier);
            if (attribute != null) {
                value = attribute.get();
            }
        }
        else {
            // Rdns are listed right to left, so walk backwards to take the leftmost match.
            List<Rdn> rdns = new LdapName(userDN).getRdns();
            for (int i = rdns.size() - 1; i >= 0 && value == null; i--) {
                // Rdn attributes ignore the case of the type and hold unescaped values.
                Attribute attribute = rdns.get(i).toAttributes().get(nameIdentifier);
                if (attribute != null) {
                    value = attribute.get();
                }
            }
        }

        if (value == null) {
            throw new NameNotFoundException("User name '" + nameIdentifier + "' not found for " + userDN);
        }
        return value.toString();
    }
}
