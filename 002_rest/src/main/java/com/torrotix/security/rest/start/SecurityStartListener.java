/*
 * Boots the security library when the web application starts. contextInitialized loads
 * security.properties from the classpath and hands it to start. start builds a Hibernate session
 * factory from those settings, wraps it in a TxManager, and registers that manager with the
 * Hibernate security config and the table filter before the standard factories are configured. It
 * then installs a current-user lookup and an audit factory that writes to this class's logger. In
 * one transaction it either creates the internal realms, administrator, system role and team on
 * the first start, or looks them up by name on later starts, and registers their ids with
 * SecurityConfiguration.
 */
package com.torrotix.security.rest.start;

import com.torrotix.commons.web.util.HibernateTableFilter;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityAuditFactory;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserLookup;
import com.torrotix.security.authentication.CurrentUserHelper;
import com.torrotix.security.authorization.internal.InternalAuthorizationModule;
import com.torrotix.security.persistence.ActionFactory;
import com.torrotix.security.persistence.RoleFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;

/**
 * Starts the program: reads security.properties, builds Hibernate, wires the library and makes
 * sure the system realms, administrator, role and team exist.
 */
public class SecurityStartListener implements ServletContextListener {
    /**
     * Audit entries are written to this logger at INFO level, so an appender added to it captures
     * every audit line.
     */
    private static final Logger log = Logger.getLogger(SecurityStartListener.class);

    /** Name of the internal authorization and authentication realms. */
    public static final String INTERNAL_REALM = "Internal Security";
    /**
     * Name of the resource type created on the first start, under which the security admin and
     * team admin actions are defined.
     */
    public static final String SECURITY_RESOURCE_TYPE = "Security";
    /**
     * The system role and team are created under these names on the first start and found again by
     * the same names on every later start.
     */
    public static final String SYSTEM_ROLE = "System Administrator";
    public static final String SYSTEM_TEAM = "System Team";

    /**
     * Set by start and replaced on each start; getTxManager returns null until start has run.
     */
    private static SessionFactory sessionFactory;
    private static TxManager txManager;

    /**
     * @return the transaction manager of the last start
     */
    public static TxManager getTxManager() {
        return txManager;
    }

    /**
     * @return the settings in security.properties
     */
    private static Properties readSettings() {
        Properties settings = new Properties();
        // The file is read from the classpath root, and the same properties carry both the
        // Hibernate settings and the security.* keys used when the system objects are set up.
        try (InputStream in = SecurityStartListener.class.getResourceAsStream("/security.properties")) {
            settings.load(in);
        }
        catch (IOException e) {
            // A read failure becomes an unchecked exception, so contextInitialized fails instead
            // of starting with empty settings.
            throw new IllegalStateException("Cannot read security.properties", e);
        }
        return settings;
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        start(readSettings());
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // Closes the factory built by the most recent start.
        sessionFactory.close();
    }

    /**
     * Wire Hibernate and the library from the settings, then create (first start) or find the
     * system objects in one transaction.
     */
    private static void start(Properties settings) {
        // The whole property set goes into the Hibernate configuration, and the service registry
        // below is built from the same properties.
        Configuration hibernateConfig = new Configuration().addProperties(settings);
        HibernateSecurityConfig config = HibernateSecurityConfig.getInstance();
        // Persistent classes are added before buildSessionFactory, because Hibernate fixes its
        // mappings when the factory is built.
        config.configurePersistentClasses(hibernateConfig);
        sessionFactory = hibernateConfig.buildSessionFactory(new StandardServiceRegistryBuilder()
                .applySettings(hibernateConfig.getProperties()).build());
        // One TxManager is both the session lookup and the transaction manager of the security
        // config and the session lookup of the table filter, so all of them use the sessions and
        // transactions this manager hands out.
        txManager = new TxManager(sessionFactory);
        config.setSessionLookup(txManager);
        config.setTxManager(txManager);
        HibernateTableFilter.setSessionLookup(txManager);
        config.configureStandardFactories();

        SecurityConfiguration security = SecurityConfiguration.getInstance();
        security.setUserLookup(new UserLookup() {
            @Override
            public SecurityUser getCurrentUser() {
                // The current user is whatever CurrentUserHelper is bound when the lookup is
                // called; with none bound the lookup answers null.
                CurrentUserHelper helper = CurrentUserHelper.getCurrent();
                return helper == null ? null : helper.getUser();
            }
        });
        security.setAuditFactory(new SecurityAuditFactory() {
            @Override
            public void createAuditEntry(SecurityUser user, String action, String description,
                    String objectType, String objectName, String objectId, String status) {
                // A null user is logged as user=null; each entry becomes one INFO line, for
                // example "AUDIT user=admin action=CREATE SecurityUser 'eve' (id) status:
                // description".
                log.info("AUDIT user=" + (user == null ? null : user.getName()) + " action=" + action
                        + " " + objectType + " '" + objectName + "' (" + objectId + ") " + status
                        + ": " + description);
            }
        });

        // committed lets the finally block roll back only when setting up the system objects or
        // the commit threw; the exception itself still propagates to contextInitialized.
        boolean committed = false;
        txManager.begin();
        try {
            setUpSystemObjects(settings, security);
            txManager.commit();
            committed = true;
        }
        finally {
            if (!committed) {
                txManager.rollback();
            }
        }
    }

    /**
     * Whether the internal authorization realm exists decides between a first start and a later
     * one. On a first start it creates both internal realms, the admin user with the configured
     * name and password, and the Security resource type with the two configured actions. It also
     * creates the system role holding both actions and the system team with the admin in that
     * role. Either way, the resulting ids are registered with the security configuration.
     */
    private static void setUpSystemObjects(Properties settings, SecurityConfiguration security) {
        String adminName = settings.getProperty("security.admin.name");
        String securityAdminAction = settings.getProperty("security.action.securityAdmin");
        String teamAdminAction = settings.getProperty("security.action.teamAdmin");
        RoleFactory roles = SecurityConfiguration.getRoleFactory();
        TeamFactory teams = SecurityConfiguration.getTeamFactory();

        AuthorizationRealm authorizationRealm = SecurityConfiguration.getAuthorizationRealmFactory()
                .getAuthorizationRealmByName(INTERNAL_REALM);
        AuthenticationRealm authenticationRealm;
        SecurityUser admin;
        Role role;
        TeamSpace team;
        if (authorizationRealm == null) {
            log.info("First start: creating the system realms, administrator, role and team");
            authorizationRealm = SecurityConfiguration.getAuthorizationRealmFactory()
                    .createAuthorizationRealm(INTERNAL_REALM, InternalAuthorizationModule.class.getName());
            // The authentication realm is bound to the authorization realm just created and to the
            // internal login named by SecurityFilter.
            authenticationRealm = SecurityConfiguration.getAuthenticationRealmFactory()
                    .createAuthenticationRealm(INTERNAL_REALM, SecurityFilter.INTERNAL_LOGIN, authorizationRealm);
            admin = SecurityConfiguration.getUserFactory().createUser(authenticationRealm, adminName,
                    settings.getProperty("security.admin.password"));
            SecurityResourceType type = SecurityConfiguration.getResourceTypeFactory()
                    .createResourceType(SECURITY_RESOURCE_TYPE);
            ActionFactory actions = SecurityConfiguration.getActionFactory();
            role = roles.createRole(SYSTEM_ROLE);
            roles.addActionToRole(role, actions.createAction(type, securityAdminAction), null);
            roles.addActionToRole(role, actions.createAction(type, teamAdminAction), null);
            team = teams.createTeam(SYSTEM_TEAM);
            // The admin joins the system team through the system role, which carries both admin
            // actions.
            teams.addUserToTeam(team, admin, role);
        }
        else {
            authenticationRealm = SecurityConfiguration.getAuthenticationRealmFactory()
                    .getAuthenticationRealmByName(INTERNAL_REALM);
            // Either may have been deleted over the API; what is left is still registered.
            admin = authenticationRealm == null ? null
                    : SecurityConfiguration.getUserFactory().getUserByName(authenticationRealm, adminName);
            role = roles.getRoleByName(SYSTEM_ROLE);
            team = teams.getTeamByName(SYSTEM_TEAM);
        }

        security.setSystemRoleId(role.getId());
        security.setSystemTeamId(team.getId());
        // The action names come from the current settings on every start, while the actions
        // themselves are created only on the first start, with the values in force then.
        security.setSecurityAdminActionName(securityAdminAction);
        security.setTeamAdminActionName(teamAdminAction);
        // The admin gets all permissions and is protected from deletion only when it was created
        // or found by the configured name.
        if (admin != null) {
            security.addUserIdWithAllPermissions(admin.getId());
            security.addNonDeletableId(admin.getId());
        }
        if (authenticationRealm != null) {
            security.addNonDeletableId(authenticationRealm.getId());
        }
        // The authorization realm, system role and system team are registered as non-deletable on
        // every start.
        for (String id : new String[] {authorizationRealm.getId(), role.getId(), team.getId()}) {
            security.addNonDeletableId(id);
        }
    }
}
