/*
 * Reads an LDAP realm's connection, user lookup and attribute settings from an AuthenticationRealm
 * once, in the constructor, into a holder that the LDAP login code queries. The getters return the
 * stored values unchanged. The exceptions are the allowed and blocked pattern lists, which are
 * split into regular expressions on demand. isAllowed combines those two lists to decide whether a
 * username may log in.
 */
package com.torrotix.security.authentication.ldap;

import com.torrotix.security.AuthenticationRealm;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class LdapAuthenticationProperties {
    
    /**
     * Characters that separate entries in the allowed and blocked pattern lists: carriage return,
     * line feed, semicolon and comma.
     */
    public static final String PATTERN_DELIMITERS = "\r\n;,";

    /**
     * Used when the realm sets no context-factory; it names the JDK's standard JNDI LDAP provider.
     */
    public static final String DEFAULT_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

    public static final String CONTEXT_FACTORY_PROPERTY = "context-factory";

    public static final String URL_PROPERTY = "url";

    public static final String CONNECTION_NAME_PROPERTY = "connection-name";

    public static final String CONNECTION_PASSWORD_PROPERTY = "connection-password";

    public static final String USER_PATTERN_PROPERTY = "user-pattern";

    public static final String USER_BASE_PROPERTY = "user-base";

    public static final String USER_SEARCH_PROPERTY = "user-search";

    public static final String USER_SEARCH_SUBTREE_PROPERTY = "user-search-subtree";

    public static final String USER_SEARCH_CASE_SENSITIVE_PROPERTY = "user-search-case-sensitive";
    
    public static final String MANUAL_USER_IMPORT_PROPERTY = "manual-user-import";

    public static final String PASSWORD_ATTRIBUTE = "password-attribute";

    public static final String NAME_ATTRIBUTE_PROPERTY = "name-attribute";

    public static final String EMAIL_ATTRIBUTE_PROPERTY = "email-attribute";

    public static final String PHONE_ATTRIBUTE_PROPERTY = "phone-attribute";

    public static final String IM_ATTRIBUTE_PROPERTY = "im-attribute";

    public static final String ALLOWED_USER_PATTERNS_PROPERTY = "allowed-user-patterns";

    public static final String BLOCKED_USER_PATTERNS_PROPERTY = "blocked-user-patterns";
    
    private final String contextFactory;
    
    private final String url;
    
    private final String connectionName;
    
    private final String connectionPassword;
    
    private final String passwordAttribute;
    
    private final String userPattern;
    
    private final String userBase;
    
    /**
     * These initial values do not survive construction, because the constructor assigns every
     * field from the realm.
     */
    private boolean userSearchSubtree = true;
    
    private boolean userCaseSensitive = false;
    
    private boolean manualUserImport;
    
    private String userSearch = "";
    
    private String nameAttribute = "";
    
    private String emailAttribute = "";
    
    private String phoneAttribute = "";
    
    private String imAttribute = "";
    
    private String allowedUserPatterns;
    
    private String blockedUserPatterns;
    
    
    protected LdapAuthenticationProperties(AuthenticationRealm realm) {
        // The property is looked up twice; only a null result falls back to the default, so an
        // empty string is kept as given.
        contextFactory = realm.getProperty(CONTEXT_FACTORY_PROPERTY) != null 
                ? realm.getProperty(CONTEXT_FACTORY_PROPERTY) : DEFAULT_CONTEXT_FACTORY;
        url = realm.getProperty(URL_PROPERTY);
        connectionName = realm.getProperty(CONNECTION_NAME_PROPERTY);
        connectionPassword = realm.getProperty(CONNECTION_PASSWORD_PROPERTY);
        passwordAttribute = realm.getProperty(PASSWORD_ATTRIBUTE);
        userPattern = realm.getProperty(USER_PATTERN_PROPERTY); 
        userBase = realm.getProperty(USER_BASE_PROPERTY);
        userSearch = realm.getProperty(USER_SEARCH_PROPERTY);
        // Boolean.valueOf gives true only for "true" in any letter case, and a missing property
        // yields false. So subtree search, case sensitivity and manual import are all off unless
        // the realm enables them.
        userSearchSubtree = Boolean.valueOf(realm.getProperty(USER_SEARCH_SUBTREE_PROPERTY));
        userCaseSensitive = Boolean.valueOf(realm.getProperty(USER_SEARCH_CASE_SENSITIVE_PROPERTY));
        manualUserImport = Boolean.valueOf(realm.getProperty(MANUAL_USER_IMPORT_PROPERTY));
        nameAttribute = realm.getProperty(NAME_ATTRIBUTE_PROPERTY);
        emailAttribute = realm.getProperty(EMAIL_ATTRIBUTE_PROPERTY);
        phoneAttribute = realm.getProperty(PHONE_ATTRIBUTE_PROPERTY);
        imAttribute = realm.getProperty(IM_ATTRIBUTE_PROPERTY);
        allowedUserPatterns = realm.getProperty(ALLOWED_USER_PATTERNS_PROPERTY);
        blockedUserPatterns = realm.getProperty(BLOCKED_USER_PATTERNS_PROPERTY);
    }

    public String getUrl() {
        return url;
    }

    public String getUserPattern() {
        return userPattern;
    }
    
    public String getUserBase() {
        return userBase;
    }

    public boolean isUserCaseSensitive() {
        return userCaseSensitive;
    }
    
    public boolean isUserSearchSubtree() {
        return userSearchSubtree;
    }

    public String getUserSearch() {
        return userSearch;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public String getConnectionPwd() {
        return connectionPassword;
    }

    public String getContextFactory() {
        return contextFactory;
    }

    public String getPasswordAttribute() {
        return passwordAttribute;
    }

    public String getAllowedUserPatterns() {
        return allowedUserPatterns;
    }

    /**
     * Re-parsed from the raw string on every call; an unset property yields an empty array, never
     * null.
     */
    public String[] getAllowedUserPatternArray() {
        List<String> patterns = extractPatterns(allowedUserPatterns);
        return patterns.toArray(new String[patterns.size()]);
    }

    public String[] getBlockedUserPatternArray() {
        List<String> patterns = extractPatterns(blockedUserPatterns);
        return patterns.toArray(new String[patterns.size()]);
    }

    /**
     * Both lists use Pattern.matches, so a pattern must match the whole username. The allow check
     * runs first, and a blocked match then overrides it. Example with allowed "a.*" and blocked
     * "admin": "alice" passes, "admin" is refused by the block, and "bob" matches no allowed
     * pattern and is refused. An invalid expression throws PatternSyntaxException.
     */
    public boolean isAllowed(String username) {
        boolean isAllowed = false;
        // no patterns == allow by default
        String[] allowedPatterns = getAllowedUserPatternArray();
        
        if (allowedPatterns == null || allowedPatterns.length == 0) {
            isAllowed = true;
        }
        else {
            // check to see if the username matches an allowed pattern
            for (String allowedPattern : allowedPatterns) {
                if (Pattern.matches(allowedPattern, username)) {
                    isAllowed = true;
                    break;
                }
            }
        }
        
        if (isAllowed) {
            // check to see if the username is blocked by a pattern
            String[] blockedPatterns = getBlockedUserPatternArray();
            if (blockedPatterns != null && blockedPatterns.length > 0) {
                for (String blockedPattern : blockedPatterns) {
                    if (Pattern.matches(blockedPattern, username)) {
                        isAllowed = false;
                        break;
                    }
                }
            }
        }
        return isAllowed;
    }
    
    public boolean isManualUserImport(){
        return manualUserImport;
    }

    /**
     * Splits on any delimiter character, trims each piece and drops blank ones, keeping input
     * order. Example: "admin.*; ,svc-\d+\n" gives ["admin.*", "svc-\d+"]. Because a comma also
     * splits, a regex containing one, such as the quantifier {1,3}, is broken into two entries.
     */
    private List<String> extractPatterns(String rawPatterns) {
        List<String> patternList = new LinkedList<String>();
        if (rawPatterns != null) {
            StringTokenizer patternTokenizer = 
                new StringTokenizer(rawPatterns, PATTERN_DELIMITERS);
            while (patternTokenizer.hasMoreTokens()) {
                String pattern = patternTokenizer.nextToken();
                // trimToNull turns the whitespace-only tokens between adjacent delimiters into
                // null, so they are skipped.
                pattern = StringUtils.trimToNull(pattern);
                if (pattern != null) {
                    patternList.add(pattern);
                }
            }
        }
        return patternList;
    }

    public String getNameAttribute() {
        return nameAttribute;
    }

    public String getEmailAttribute() {
        return emailAttribute;
    }

    public String getPhoneAttribute() {
        return phoneAttribute;
    }
    
    public String getImAttribute() {
        return imAttribute;
    }
}
