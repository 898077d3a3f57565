package com.torrotix.security;

import com.torrotix.security.event.SecurityEventListener;
import com.torrotix.security.persistence.ActionFactory;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.security.persistence.AuthenticationRealmFactory;
import com.torrotix.security.persistence.AuthorizationRealmFactory;
import com.torrotix.security.persistence.EventFactory;
import com.torrotix.security.persistence.GroupFactory;
import com.torrotix.security.persistence.GroupMapperFactory;
import com.torrotix.security.persistence.LicenseTypeFactory;
import com.torrotix.security.persistence.ResourceFactory;
import com.torrotix.security.persistence.ResourceRoleFactory;
import com.torrotix.security.persistence.ResourceTypeFactory;
import com.torrotix.security.persistence.RoleFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.persistence.UserFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Process-wide holder for the security wiring. Every factory, the policy, the user lookup and the
 * ids stay null until their setters are called. The static getters read the singleton, and the
 * shown code does no synchronization when fields are set or read.
 */
public class SecurityConfiguration {
    /**
     * Created eagerly when the class loads and the constructor is private, so getInstance always
     * returns this one instance and never null.
     */
    private static final SecurityConfiguration singleton = new SecurityConfiguration();
    
    /**
     * The id of the system role.
     */
    private String systemRoleId;
    
    /**
     * The id of the system team.
     */
    private String systemTeamId;
    
    /**
     * The name of the Action used to define whether a user is a security
     * administrator.
     */
    private String securityAdminActionName;
    
    /**
     * The name of the Action used to define whether a user is an 
     * administrator of a team.
     */
    private String teamAdminActionName;
    
    /**
     * Used to look up the current user.
     */
    private UserLookup userLookup;
    
    /**
     * Ids of users who can do everything
     */
    private Set<String> userIdsWithAllPermissions = new HashSet<String>();
    
    /**
     * Ids of objects that cannot be deleted
     */
    private Set<String> undeletableIds = new HashSet<String>();
    
    /**
     * No setter checks its argument. A static getter returns null until the matching setter has
     * run, and a caller that dereferences it first gets a NullPointerException.
     */
    private ActionFactory actionFactory;
    private AuthenticationRealmFactory authenticationRealmFactory;
    private AuthorizationRealmFactory authorizationRealmFactory;
    private AuthTokenFactory authTokenFactory;
    private EventFactory eventFactory;
    private GroupFactory groupFactory;
    private GroupMapperFactory groupMapperFactory;
    private LicenseTypeFactory licenseTypeFactory;
    private ResourceFactory resourceFactory;
    private ResourceRoleFactory resourceRoleFactory;
    private ResourceTypeFactory resourceTypeFactory;
    private RoleFactory roleFactory;
    /**
     * Unlike the other factories, this one is read through an instance getter, not a static one.
     */
    private SecurityAuditFactory auditFactory;
    private TeamFactory teamFactory;
    private UserFactory userFactory; 
    /**
     * Listeners keep insertion order, and adding the same one twice registers it twice.
     */
    private List<SecurityEventListener> eventListeners = new ArrayList<SecurityEventListener>();
    
    /**
     * The policy implementation.
     */
    private SecurityPolicy securityPolicy;

    /**
     * Constructor.
     */
    private SecurityConfiguration() {
    }

    /**
     * Getter.
     * @return the singleton SecurityConfiguration instance.
     */
    public static SecurityConfiguration getInstance() {
        return singleton;
    }
    
    /**
     * Getter.
     * @return the ActionFactory instance.
     */
    public static ActionFactory getActionFactory() {
        return getInstance().actionFactory;
    }
    
    /**
     * @return the authenticationRealmFactory
     */
    public static AuthenticationRealmFactory getAuthenticationRealmFactory() {
        return getInstance().authenticationRealmFactory;
    }
    
    /**
     * Getter.
     * @return the set AuthorizationRealmFactory instance.
     */
    public static AuthorizationRealmFactory getAuthorizationRealmFactory() {
        return getInstance().authorizationRealmFactory;
    }
    
    /**
     * Getter.
     * @return the EventFactory instance.
     */
    public static EventFactory getEventFactory() {
        return getInstance().eventFactory;
    }
    
    /**
     * Getter.
     * @return the AuthTokenFactory instance.
     */
    public static AuthTokenFactory getAuthTokenFactory() {
        return getInstance().authTokenFactory;
    }
    
    /**
     * @return the groupFactory
     */
    public static GroupFactory getGroupFactory() {
        return getInstance().groupFactory;
    }
    
    /**
     * @return the groupMapperFactory
     */
    public static GroupMapperFactory getGroupMapperFactory() {
        return getInstance().groupMapperFactory;
    }
    
    /**
     * Getter.
     * @return the LicenseTypeFactory instance.
     */
    public static LicenseTypeFactory getLicenseTypeFactory() {
        return getInstance().licenseTypeFactory;
    }
    
    /**
     * Getter.
     * @return the ResourceFactory instance.
     */
    public static ResourceFactory getResourceFactory() {
        return getInstance().resourceFactory;
    }
    
    /**
     * Getter.
     * @return the ResourceRoleFactory instance.
     */
    public static ResourceRoleFactory getResourceRoleFactory() {
        return getInstance().resourceRoleFactory;
    }

    /**
     * Getter.
     * @return the ResourceTypeFactory instance.
     */
    public static ResourceTypeFactory getResourceTypeFactory() {
        return getInstance().resourceTypeFactory;
    }

    /**
     * Getter.
     * @return the RoleFactory instance.
     */
    public static RoleFactory getRoleFactory() {
        return getInstance().roleFactory;
    }

    /**
     * Getter.
     * @return the TeamFactory instance.
     */
    public static TeamFactory getTeamFactory() {
        return getInstance().teamFactory;
    }
    
    /**
     * Getter.
     * @return the UserFactory instance.
     */
    public static UserFactory getUserFactory() {
        return getInstance().userFactory;
    }

    /**
     * @return the id of the systemRole
     */
    public String getSystemRoleId() {
        return systemRoleId;
    }

    /**
     * @param systemRoleId the systemRoleId to set
     */
    public void setSystemRoleId(String systemRoleId) {
        this.systemRoleId = systemRoleId;
    }

    /**
     * @return the systemTeamId
     */
    public String getSystemTeamId() {
        return systemTeamId;
    }

    /**
     * @param systemTeamId the systemTeamId to set
     */
    public void setSystemTeamId(String systemTeamId) {
        this.systemTeamId = systemTeamId;
    }
    
    /**
     * Gets the name of the Action used to define whether a user is a 
     * security administrator.
     * 
     * @return the securityAdminActionName
     */
    public String getSecurityAdminActionName() {
        return securityAdminActionName;
    }
    
    /**
     * Gets the Action used to define whether a user is a security administrator.
     * 
     * @return the security administration Action.
     */
    public Action getSecurityAdminAction() {
        // Returns null when no admin action name is configured, and then the action factory is
        // never touched. Once a name is set, the action factory must also be set, or the lookup
        // throws.
        Action result = null;
        
        if (securityAdminActionName != null) {
            result = SecurityConfiguration.getActionFactory()
                    .getActionByName(securityAdminActionName);
        }
        
        return result;
    }

    /**
     * Sets the name of the Action used to define whether a user is a security
     * administrator.
     * 
     * @param securityAdminActionName the name of the action to set
     */
    public void setSecurityAdminActionName(String securityAdminActionName) {
        this.securityAdminActionName = securityAdminActionName;
    }
    
    /**
     * Gets the name of the Action used to define whether a user is an 
     * administrator of a team.
     * 
     * @return the teamAdminActionName
     */
    public String getTeamAdminActionName() {
        return teamAdminActionName;
    }
    
    /**
     * Gets the Action used to define whether a user is an administrator of a 
     * team.
     * 
     * @return the TeamSpace administration Action.
     */
    public Action getTeamAdminAction() {
        // Same rule as the security admin action: with no name there is no lookup, and with a name
        // the action factory must be set.
        Action result = null;
        
        if (teamAdminActionName != null) {
            result = SecurityConfiguration.getActionFactory()
                    .getActionByName(teamAdminActionName);
        }
        
        return result;
    }

    /**
     * Sets the name of the Action used to define whether a user is an
     * administrator of a team.
     * 
     * @param teamAdminActionName the name of the action to set
     */
    public void setTeamAdminActionName(String teamAdminActionName) {
        this.teamAdminActionName = teamAdminActionName;
    }
    
    /**
     * May return null. SecurityHelper treats a null lookup as "no current user" and then skips its
     * assertions.
     */
    public UserLookup getUserLookup() {
        return userLookup;
    }

    /**
     * @param userLookup the userLookup to set
     */
    public void setUserLookup(UserLookup userLookup) {
        this.userLookup = userLookup;
    }

    /**
     * @return all the users who can do everything
     */
    public Set<String> getUserIdsWithAllPermissions() {
        // Callers get a copy, so changing the returned set does not change who has all
        // permissions. Use the add and clear methods for that.
        return new HashSet<String>(this.userIdsWithAllPermissions);
    }
    
    /**
     * Add a user that can do everything
     * 
     * @param userId add a user id that can do everything
     */
    public void addUserIdWithAllPermissions(String userId) {
        // Backed by a HashSet, so adding the same id again has no effect.
        this.userIdsWithAllPermissions.add(userId);
    }
    
    /**
     * @return true if the user with the given id can do everything
     */
    public boolean isUserWithAllPermissions(String userId) {
        // Plain set membership. A null id matches only if null itself was added.
        return this.userIdsWithAllPermissions.contains(userId);
    }
    
    /**
     * Clear the users who can do everything.
     */
    public void clearUserIdsWithAllPermissions() {
        this.userIdsWithAllPermissions.clear();
    }
    
    /**
     * Add non deletable id
     * 
     * @param id 
     */
    public void addNonDeletableId(String id) { 
        // Ids are only ever added here. Nothing shown removes one short of replacing the
        // configuration.
        this.undeletableIds.add(id);
    }
    
    /**
     * 
     * @param id
     * @return true if this id can be deleted
     */
    public boolean isDeletable(String id) {
        // An id counts as deletable unless it was added explicitly. That includes ids never seen,
        // and with an empty set every id is deletable.
        return !this.undeletableIds.contains(id);
    }

    /**
     * Sets a security policy.
     * 
     * @param securityPolicy the security policy to set.
     */
    public void setSecurityPolicy(SecurityPolicy securityPolicy) {
        this.securityPolicy = securityPolicy;
    }
    
    /**
     * Gets the security policy.
     * 
     * @return the security policy instance.
     */
    public SecurityPolicy getSecurityPolicy() {
        return securityPolicy;
    }
    
    /**
     * Setter.
     * 
     * @param actionFactory the ActionFactory to set.
     */
    public void setActionFactory(ActionFactory actionFactory) {
        this.actionFactory = actionFactory;
    }

    /**
     * Setter.
     * 
     * @param authenticationRealmFactory the AuthenticationRealmFactory to set.
     */
    public void setAuthenticationRealmFactory(AuthenticationRealmFactory authenticationRealmFactory) {
        this.authenticationRealmFactory = authenticationRealmFactory;
    }

    /**
     * Setter.
     * 
     * @param authorizationRealmFactory the AuthorizationRealmFactory to set.
     */
    public void setAuthorizationRealmFactory(AuthorizationRealmFactory authorizationRealmFactory) {
        this.authorizationRealmFactory = authorizationRealmFactory;
    }

    /**
     * Setter.
     * @param authTokenFactory the AuthTokenFactory to set.
     */
    public void setAuthTokenFactory(AuthTokenFactory authTokenFactory) {
        this.authTokenFactory = authTokenFactory;
    }

    /**
     * Setter.
     * @param eventFactory the EventFactory to set.
     */
    public void setEventFactory(EventFactory eventFactory) {
        this.eventFactory = eventFactory;
    }

    /**
     * @param groupFactory the groupFactory to set
     */
    public void setGroupFactory(GroupFactory groupFactory) {
        this.groupFactory = groupFactory;
    }
    
    /**
     * @param groupMapperFactory the groupMapperFactory to set
     */
    public void setGroupMapperFactory(GroupMapperFactory groupMapperFactory) {
        this.groupMapperFactory = groupMapperFactory;
    }

    /**
     * Setter.
     * 
     * @param licenseTypeFactory the LicenseTypeFactory to set.
     */
    public void setLicenseFactory(LicenseTypeFactory licenseTypeFactory) {
        // The bean property written here is licenseFactory, while the getter reads
        // licenseTypeFactory. Name-based wiring must use licenseFactory.
        this.licenseTypeFactory = licenseTypeFactory;
    }

    /**
     * Setter.
     * 
     * @param resourceFactory the ResourceFactory to set.
     */
    public void setResourceFactory(ResourceFactory resourceFactory) {
        this.resourceFactory = resourceFactory;
    }

    /**
     * Setter.
     * 
     * @param resourceRoleFactory the ResourceRoleFactory to set.
     */
    public void setResourceRoleFactory(ResourceRoleFactory resourceRoleFactory) {
        this.resourceRoleFactory = resourceRoleFactory;
    }

    /**
     * Setter.
     * 
     * @param resourceTypeFactory the ResourceTypeFactory to set.
     */
    public void setResourceTypeFactory(ResourceTypeFactory resourceTypeFactory) {
        this.resourceTypeFactory = resourceTypeFactory;
    }

    /**
     * Setter.
     * 
     * @param roleFactory the RoleFactory to set.
     */
    public void setRoleFactory(RoleFactory roleFactory) {
        this.roleFactory = roleFactory;
    }

    /**
     * Setter.
     * 
     * @param teamFactory the TeamFactory to set.
     */
    public void setTeamFactory(TeamFactory teamFactory) {
        this.teamFactory = teamFactory;
    }
    
    /**
     * Setter.
     * @param userFactory the UserFactory to set.
     */
    public void setUserFactory(UserFactory userFactory) {
        this.userFactory = userFactory;
    }

    
    /**
     * Get SecurityAuditFactory.
     * 
     * @return SecurityAuditFactory
     */
    public SecurityAuditFactory getAuditFactory() {
        return this.auditFactory;
    }
    
    
    /**
     * Setter.
     * 
     * @param factory the SecurityAuditFactory to set.
     */
    public void setAuditFactory(SecurityAuditFactory factory) {
        this.auditFactory = factory;
    }
    
    /**
     * Add a SecurityEventListener
     * 
     * @param listener SecurityEventListener
     */
    public void addEventListener(SecurityEventListener listener) {
        this.eventListeners.add(listener);
    }
    
    public List<SecurityEventListener> getEventListeners() {
        // Returns the live list, not a copy. Anything a caller adds or removes changes the
        // registered listeners.
        return this.eventListeners;
    }
    
    public boolean hasEventListeners() {
        // Lets callers skip building an event when nobody listens.
        return !this.eventListeners.isEmpty();
    }

}
