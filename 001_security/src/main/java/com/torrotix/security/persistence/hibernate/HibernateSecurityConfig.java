/*
 * Holds the shared SessionLookup and TxManager for the Hibernate security layer and wires that
 * layer up. configurePersistentClasses registers the security entity classes with a Hibernate
 * Configuration, which has to happen before a session factory is built from it.
 * configureStandardFactories installs new Hibernate-backed factories on the SecurityConfiguration
 * singleton, so that callers asking it for a role, user or group factory get these
 * implementations. The lookup and transaction manager are plain properties, and they stay null
 * until their setters are called.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.persistence.hibernate.SessionLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Action;
import com.torrotix.security.AuthToken;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthenticationRealmProperty;
import com.torrotix.security.AuthenticationRealmPropertyId;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.AuthorizationRealmProperty;
import com.torrotix.security.AuthorizationRealmPropertyId;
import com.torrotix.security.Group;
import com.torrotix.security.GroupMapper;
import com.torrotix.security.GroupMapping;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.RclLicenseType;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.SecurityUserProperty;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;

import org.hibernate.cfg.Configuration;

public class HibernateSecurityConfig {

    /**
     * Created eagerly when the class loads; getInstance returns whatever this static field holds
     * at the time of the call.
     */
    public static HibernateSecurityConfig instance = new HibernateSecurityConfig();
    
    /**
     * @return the instance
     */
    public static HibernateSecurityConfig getInstance() {
        return instance;
    }
    
    /**
     * No default is supplied for either field, so getSessionLookup and getTxManager return null
     * until the matching setter has been called.
     */
    private SessionLookup sessionLookup;
    private TxManager txManager;
    
    /**
     * @return the sessionLookup
     */
    public SessionLookup getSessionLookup() {
        return sessionLookup;
    }

    /**
     * @param sessionLookup the sessionLookup to set
     */
    public void setSessionLookup(SessionLookup sessionLookup) {
        this.sessionLookup = sessionLookup;
    }

    /**
     * @return the txManager
     */
    public TxManager getTxManager() {
        return txManager;
    }

    /**
     * @param txManager the txManager to set
     */
    public void setTxManager(TxManager txManager) {
        this.txManager = txManager;
    }

    /**
     * Add the Security persistent classes.
     * @param hibernateConfig
     */
    public void configurePersistentClasses(Configuration hibernateConfig) {
        // Adds 23 annotated classes, including RoleAction, UserRoleForTeam and GroupRoleForTeam,
        // which HibernateRoleFactory queries through Criteria. A class left out of this list would
        // not be mapped by sessions built from this Configuration.
        hibernateConfig.addAnnotatedClass(Action.class);
        hibernateConfig.addAnnotatedClass(AuthenticationRealm.class);
        hibernateConfig.addAnnotatedClass(AuthenticationRealmProperty.class);
        hibernateConfig.addAnnotatedClass(AuthenticationRealmPropertyId.class);
        hibernateConfig.addAnnotatedClass(AuthorizationRealm.class);
        hibernateConfig.addAnnotatedClass(AuthorizationRealmProperty.class);
        hibernateConfig.addAnnotatedClass(AuthorizationRealmPropertyId.class);
        hibernateConfig.addAnnotatedClass(AuthToken.class);
        hibernateConfig.addAnnotatedClass(Group.class);
        hibernateConfig.addAnnotatedClass(GroupMapper.class);
        hibernateConfig.addAnnotatedClass(GroupMapping.class);
        hibernateConfig.addAnnotatedClass(GroupRoleForTeam.class);
        hibernateConfig.addAnnotatedClass(SecurityResourceRole.class);
        hibernateConfig.addAnnotatedClass(RclLicenseType.class);
        hibernateConfig.addAnnotatedClass(ResourceForTeam.class);
        hibernateConfig.addAnnotatedClass(Role.class);
        hibernateConfig.addAnnotatedClass(RoleAction.class);
        hibernateConfig.addAnnotatedClass(TeamSpace.class);
        hibernateConfig.addAnnotatedClass(SecurityUser.class);
        hibernateConfig.addAnnotatedClass(SecurityUserProperty.class);
        hibernateConfig.addAnnotatedClass(SecurityResource.class);
        hibernateConfig.addAnnotatedClass(SecurityResourceType.class);
        hibernateConfig.addAnnotatedClass(UserRoleForTeam.class);
    }
    
    /**
     * Configure the standard Hibernate Factories. 
     */
    public void configureStandardFactories() {
        // Replaces the 14 factories held by SecurityConfiguration with new Hibernate-backed
        // instances. Calling it again creates fresh instances, so per-instance state, such as
        // HibernateRoleFactory's role cache, starts over empty.
        SecurityConfiguration configuration = SecurityConfiguration.getInstance();
        configuration.setActionFactory(new HibernateActionFactory());
        configuration.setAuthenticationRealmFactory(new HibernateAuthenticationRealmFactory());
        configuration.setAuthorizationRealmFactory(new HibernateAuthorizationRealmFactory());
        configuration.setAuthTokenFactory(new HibernateAuthTokenFactory());
        configuration.setEventFactory(new HibernateEventFactory());
        configuration.setGroupFactory(new HibernateGroupFactory());
        configuration.setGroupMapperFactory(new HibernateGroupMapperFactory());
        configuration.setLicenseFactory(new HibernateLicenseTypeFactory());
        configuration.setResourceFactory(new HibernateResourceFactory());
        configuration.setResourceRoleFactory(new HibernateResourceRoleFactory());
        configuration.setResourceTypeFactory(new HibernateResourceTypeFactory());
        // The role factory installed here carries its own RoleCache, so cached role lists live in
        // this instance and are dropped if it is replaced.
        configuration.setRoleFactory(new HibernateRoleFactory());
        configuration.setTeamFactory(new HibernateTeamFactory());
        configuration.setUserFactory(new HibernateUserFactory());
    }
}
