package com.torrotix.security.authentication.ldap;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Import and maintain LDAP users and groups.
 */
public class LdapUserCreator {
    private static final Logger log = Logger.getLogger(LdapUserCreator.class);
    
    /**
     * Appended to both ParseExceptions in parseUserNameLocationFromUserDN so the error shows which
     * pattern shapes can be parsed.
     */
    private static final String SEARCH_FORMAT_REQ = "Search pattern is required to have the user name as part of" 
        + " the user DN or as a entry attribute. Valid search pattern examples: uid={0}, (sAMAccountName={0})";
    
    /**
     * The LDAP Authentication realm.
     */
    private final AuthenticationRealm realm;

    private final LdapUtil util;
    
    /**
     * Attributes of the user being updated.
     */
    private String actualName = null;
    /**
     * These fields carry state across calls: updateUser sets ldap and userDN, then bindUser and
     * readUserAttributes fill the name, email and IM values. createUserAsNeeded reads them at the
     * end of updateUser.
     */
    private String email = null;
    private String imId = null;
    private String userDN;
    private LdapAuthenticationProperties ldap;
    
    /**
     * Create a new user creator.
     * @param realm The authentication realm to use.
     */
    public LdapUserCreator(AuthenticationRealm realm) {
        this.realm = realm;
        this.util = new LdapUtil();
    }
    
    /**
     * Search for users that match the criteria
     * @param baseDN - Search start location DN
     * @param search - LDAP search string
     * @param searchSubtree - True: search all subtrees of baseDN, False: only search immediate children
     * @return List of user names (DNs) that match.
     * @throws LdapLoginException 
     * @throws NamingException 
     */
    public List<String> searchForUsers(String baseDN, String search, boolean searchSubtree) 
    throws LdapLoginException, NamingException {
        List<String> userDNList = new ArrayList<String>();
        // Connection settings are re-read from the realm on every call. The filter arrives already
        // formatted.
        LdapAuthenticationProperties ldap = new LdapAuthenticationProperties(realm);
        
        InitialDirContext context = null;
        try {
            context = util.createContext(ldap);
            NamingEnumeration<SearchResult> results = util.search(context, baseDN, search, null, searchSubtree);
            while (results.hasMore()) {
                SearchResult result = results.next();
                
                // Search result names are relative to baseDN, so the context name, the base and
                // the entry are joined into a full DN.
                String userDN = util.getUserDNFromSearchResult(context, result, baseDN);
                log.debug("Search found User DN: " + userDN);
                userDNList.add(userDN);
            }
        }
        finally {
            // Runs in finally so the connection is closed even when the search or the enumeration
            // throws. closeContext accepts the null left by a failed createContext.
            util.closeContext(context);
        }
        
        // Empty when nothing matches. Duplicates are not removed.
        return userDNList;
    }
    
    /**
     * Create users using the LDAP parameters.
     * @param userDNList List of user DNs to create
     * @param search String the DN contains the user name parsed from
     * @return users created.
     * @throws Exception if an error occurs.
     */
    public List<SecurityUser> createUsers(List<String> userDNList, String search) throws Exception {
        List<SecurityUser> userList = new ArrayList<SecurityUser>();
        LdapAuthenticationProperties ldap = new LdapAuthenticationProperties(realm);
        
        InitialDirContext context = null;
        try {
            // One connection serves every DN in the list.
            context = util.createContext(ldap);
            for (String userDN : userDNList) {
                // Search results might turn up invalid users in LDAP. Print the error and skip over it.
                try {
                    // The raw pattern, with {0} still in it, shows whether the user name sits in
                    // the DN or in an entry attribute.
                    LdapUserNameLocation userNameLoc = parseUserNameLocationFromUserDN(search, userDN);
                    String userName = userNameLoc.getUserName(context);

                    LdapAuthenticationProperties ldapProps = new LdapAuthenticationProperties(realm);
                    // Name, email and IM are passed as null, so createUserAsNeeded leaves existing
                    // values alone. readUserAttributes then sets all four from the entry,
                    // including null for an empty key or a missing attribute.
                    SecurityUser user = util.createUserAsNeeded(realm, context, userName, userDN, 
                            null, null, null, null, ldapProps.isUserCaseSensitive());
                    String nameAttrib = ldapProps.getNameAttribute();
                    String emailAttrib = ldapProps.getEmailAttribute();
                    String phoneAttrib = ldapProps.getPhoneAttribute();
                    String imAttrib = ldapProps.getImAttribute();
                    LdapUserAttribKeys keys = new LdapUserAttribKeys();
                    keys.setNameKey(nameAttrib);
                    keys.setEmailKey(emailAttrib);
                    keys.setPhoneKey(phoneAttrib);
                    keys.setImKey(imAttrib);
                    util.readUserAttributes(context, user, userDN, keys);
                    userList.add(user);
                } catch (Exception e) {
                    // A bad entry is logged and skipped and the rest of the list still imports.
                    // The returned list holds only the users that succeeded.
                    log.error("Invalid LDAP search result: " + userDN + ". Skipping over trying to import a user" +
                    		" from the result.",e);
                }
            }
        }
        finally {
            util.closeContext(context);
        }
        
        return userList;
    }
    
    /**
     * Parse the search pattern to determine where we should find the user's name.
     * @param searchPattern String search pattern, must contain {0}
     * @param userDN String user DN, the user name should exist as an AV pair in the string
     * @return LdapUserNameLocation object containing the user name
     * @throws ParseException
     */
    protected LdapUserNameLocation parseUserNameLocationFromUserDN(String searchPattern, String userDN)
            throws ParseException {
        // Find the placeholder
        int nameInsertionIndex = searchPattern.indexOf("{0}");
        // Only the first {0} is considered.
        if (nameInsertionIndex < 0) {
            throw new ParseException("Unable to parse user name from LDAP user DN when the search does not have '{0}' in it. " + SEARCH_FORMAT_REQ, -1);
        }
        
        // Between the previous non-letter character and the placeholder should be the user name identifier
        int equalIndex = searchPattern.lastIndexOf("=", nameInsertionIndex);
        // Below 1 also rejects '=' at position 0, where no attribute name could come before it.
        if (equalIndex < 1) {
            throw new ParseException("Unable to parse user name from LDAP user DN. " + SEARCH_FORMAT_REQ, -1);
        }
        
        int parenIndex = searchPattern.lastIndexOf("(", equalIndex);
        int andIndex = searchPattern.lastIndexOf("&", equalIndex);
        int orIndex = searchPattern.lastIndexOf("|", equalIndex);
        // The attribute name starts after the nearest '(', '&' or '|' before the '='. If none is
        // present this is -1 and the name starts at 0. For "(&(objectClass=person)(uid={0}))" that
        // gives "uid" with isAttribute true. For "uid={0}" it gives "uid" with isAttribute false.
        // Surrounding spaces are kept.
        int startIndex = Math.max(parenIndex, Math.max(andIndex, orIndex));
        // True only when a '(' is the nearest delimiter, i.e. the pattern is a filter rather than
        // a DN fragment.
        boolean isAttribute = (parenIndex >= 0) && (parenIndex == startIndex);
        String nameIdentifier = searchPattern.substring(startIndex + 1, equalIndex);
        return new LdapUserNameLocation(userDN, nameIdentifier, isAttribute);
    }

    /**
     * Create users using the LDAP parameters.
     * @param name The string to use for the search.
     * @return users created.
     * @throws Exception if an error occurs.
     */
    public List<SecurityUser> createUsers(String name) throws Exception {
        String searchPattern = realm.getProperty("user-search");
        // String.replace fills every {0}. escapeSearchValue keeps '*', so "jo*" still acts as a
        // wildcard. A null name makes replace throw NullPointerException.
        String search = searchPattern.replace("{0}", escapeSearchValue(name));
        
        String dn = realm.getProperty("user-base");
        // Always searches the whole subtree, whatever the realm's subtree setting is.
        List<String> userDNList = searchForUsers(dn, search, true);
        return createUsers(userDNList, searchPattern);
    }
    
    /**
     * Create a user from LDAP into the database
     * 
     * @param username
     * @return a reference to the user
     * @throws Exception if an error occurs.
     */
    public SecurityUser createUser(String username, AuthenticationRealm _realm) 
    throws Exception {
        SecurityUser securityUser = null;
        
        try {
            // The user is created first and then filled from LDAP. The object returned is the one
            // from createUser, not the one updateUser returns.
            securityUser = SecurityConfiguration.getUserFactory().createUser(_realm, username, null);
            this.updateUser(username, _realm);
            
            return securityUser;
        } catch (SecurityException e) {
            throw new SecurityException("Error creating user: " + username);
        }
    }
    
    /**
     * Update users from LDAP into the database
     * 
     * @param username
     * @param _realm
     * @return the updated user
     * @throws Exception if an error occurs.
     */
    public SecurityUser updateUser(String username, AuthenticationRealm _realm)
    throws Exception {
        SecurityUser securityUser = SecurityConfiguration.getUserFactory().getUserByName(_realm, username);
        
        // Kept in the field so that bindUser and readUserAttributes use the same settings.
        ldap = new LdapAuthenticationProperties(_realm);
        
        String baseDN = ldap.getUserBase();
        String searchPattern = ldap.getUserSearch();
        String search = null;
        NamingEnumeration<SearchResult> results = null;
        InitialDirContext context = null;
        try {
            context = util.createContext(ldap);
            
            // Unlike createUsers(String), this goes through MessageFormat, so a single quote in
            // the pattern acts as quoting and must be doubled to appear literally.
            // escapeFilterValue also escapes '*', so the user name matches only literally.
            MessageFormat searchFormat = new MessageFormat(searchPattern);
            search = searchFormat.format(new String[] {escapeFilterValue(username)});
            
            boolean searchSubtree = ldap.isUserSearchSubtree();
            
            results = util.search(context, baseDN, search, null, searchSubtree);
            boolean foundUser = false;
            // Stops at the first result whose attributes were read. Later matches are ignored.
            while (!foundUser && results.hasMore()) {
                SearchResult result = results.next();
                
                String resultName = result.getName();
    
                // build the full user DN
                NameParser parser = context.getNameParser("");
                Name contextName = parser.parse(context.getNameInNamespace());
                Name baseName = parser.parse(baseDN);
                // CompositeName.get(0) unwraps the JNDI form of the result name. Context
                // "dc=example,dc=com", base "ou=people" and entry "uid=user1" give
                // "uid=user1,ou=people,dc=example,dc=com".
                Name entryName = parser.parse(new CompositeName(resultName).get(0));
                Name name = contextName.addAll(baseName);
                name = name.addAll(entryName);
                userDN = name.toString();
    
                try {
                    foundUser = bindUser();
                }
                catch (Exception e) {
                    // A failure is swallowed while more results remain. A failure on the last
                    // result is rethrown.
                    if (!results.hasMore()) {
                        throw e;
                    }
                }
            }
        
            if (!foundUser) {
                log.warn("User " + username + " was not found in LDAP. Skipping update for this user.");
                return securityUser;
            }
            // Create if necessary
            securityUser = util.createUserAsNeeded(_realm, context, username, userDN, actualName, email, imId, null);
        } catch (Exception e) {
            log.warn("User " + username + " was not found in LDAP. Skipping update for this user.");
            // Every failure inside the try ends up here, including failures from
            // createUserAsNeeded, and is rethrown as a plain Exception naming the user.
            throw new Exception("Error finding LDAP username: " + username);
        } finally {
            util.closeContext(context);
        }
        
        return securityUser;
    }
    
    /**
     * Escape the characters that have a meaning in an LDAP search filter.
     * @param value The value to escape, may be null.
     * @return The escaped value.
     */
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    /**
     * Escape the characters that have a meaning in an LDAP search filter,
     * keeping '*' so that it still acts as a wildcard.
     * @param value The value to escape, may be null.
     * @return The escaped value.
     */
    private static String escapeSearchValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            // Characters are escaped one at a time, except '*', e.g. "a*(b" becomes "a*\28b".
            escaped.append(c == '*' ? "*" : escapeFilterValue(String.valueOf(c)));
        }
        return escaped.toString();
    }
    
    /**
     * Open a new connection and read the attributes of the current user DN.
     * @return true once the attributes have been read.
     * @throws Exception if an error occurs.
     */
    protected boolean bindUser() throws Exception {
        InitialDirContext context = null;
        try {
            // Must run after updateUser has set ldap and userDN. It connects with the configured
            // connection account, not the user's own password.
            context = util.createContext(ldap);
            readUserAttributes(context);
        }
        finally {
            util.closeContext(context);
        }
        
        // True whenever no exception escapes. readUserAttributes logs read failures and rethrows
        // them.
        return true;
    }
    
    /**
     * Read attributes from the LDAP directory for the user.
     * @param context The InitialDirContext of the current connection.
     */
    protected void readUserAttributes(
            InitialDirContext context) throws NamingException {
        try {
            // A NamingException is rethrown, so bindUser fails instead of keeping earlier values.
            // An empty attribute key leaves its field unchanged.
            Attributes attributes = context.getAttributes(userDN);
            if (StringUtils.isNotEmpty(ldap.getNameAttribute())) {
                actualName = util.getAttribute(attributes, ldap.getNameAttribute());
            }
            if (StringUtils.isNotEmpty(ldap.getEmailAttribute())) {
                email = util.getAttribute(attributes, ldap.getEmailAttribute());
            }
            if (StringUtils.isNotEmpty(ldap.getImAttribute())) {
                imId = util.getAttribute(attributes, ldap.getImAttribute());
            }
        }
        catch (NamingException e) {
            log.warn("Error reading LDAP attributes of " + userDN + ": " + e.toString());
            throw e;
        }
    }
}
