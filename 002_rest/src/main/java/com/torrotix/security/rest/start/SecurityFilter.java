/*
 * Authenticates each HTTP request and runs it inside one transaction from SecurityStartListener's
 * TxManager. doFilter begins the transaction and asks authenticate for a user. It runs the rest of
 * the chain with a CurrentUserHelper built for that user, then commits when the status is below
 * 400 and rolls back otherwise. authenticate tries the enabled authentication realms in comparator
 * order. The internal realm is checked against stored passwords with failed-attempt counting, and
 * any other realm runs its JAAS LoginModule with callbacks answered from HTTP Basic credentials
 * and request headers. As a Jersey response filter, the class also flushes the session before a
 * successful response is written.
 */
package com.torrotix.security.rest.start;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthenticationRealmOrderComparator;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.AuthenticationException;
import com.torrotix.security.authentication.CurrentUserHelper;
import com.torrotix.security.authentication.HttpHeaderCallback;
import com.torrotix.security.persistence.UserFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Runs every request in one transaction as the user that an enabled authentication realm
 * accepts; answers 401 when none does.
 */
public class SecurityFilter implements Filter, ContainerResponseFilter {
    private static final Logger log = Logger.getLogger(SecurityFilter.class);

    /**
     * Login module class name of the internal authentication realm: its users are checked here,
     * by HTTP Basic against the stored passwords.
     */
    public static final String INTERNAL_LOGIN = SecurityFilter.class.getName();

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        TxManager txManager = SecurityStartListener.getTxManager();
        boolean commit = false;
        // Begun before the try, so the finally below ends this transaction on every path, either
        // by commit or by rollback.
        txManager.begin();
        try {
            SecurityUser user = authenticate(request);
            // No realm accepted the request. The WWW-Authenticate header asks the client for HTTP
            // Basic credentials along with the 401.
            if (user == null) {
                // commit anyway, to keep the counted failed attempts
                commit = true;
                response.setHeader("WWW-Authenticate", "Basic realm=\"Security\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            // The helper is closed in the inner finally even when the chain throws, before the
            // outer finally settles the transaction.
            CurrentUserHelper helper = new CurrentUserHelper(user);
            try {
                chain.doFilter(request, response);
            }
            finally {
                helper.close();
            }
            // Reached only when the chain returned normally. For example, 200 commits while 404 or
            // 500 rolls back. If the chain or the helper throws, commit stays false and the
            // finally rolls back.
            commit = response.getStatus() < 400;
        }
        catch (AuthenticationException e) {
            // commit is still false at this point, so the wrapped failure also rolls the
            // transaction back.
            throw new ServletException(e);
        }
        finally {
            if (commit) {
                txManager.commit();
            }
            else {
                txManager.rollback();
            }
        }
    }

    /**
     * Jersey calls this before it writes the response: the request's changes are written first,
     * so that a failing write answers an error and doFilter rolls back.
     */
    @Override
    public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
        // Error responses are not flushed; their changes are dropped by the rollback in doFilter.
        if (response.getStatus() < 400) {
            SecurityStartListener.getTxManager().getSession().flush();
        }
        return response;
    }

    /**
     * Try the enabled authentication realms in their order.
     * @return the user the first accepting realm gives, or null
     */
    public static SecurityUser authenticate(HttpServletRequest request) {
        // The Basic header is decoded once, and the same pair is handed to every realm tried.
        String[] basic = getBasicCredentials(request);
        List<AuthenticationRealm> realms =
                SecurityConfiguration.getAuthenticationRealmFactory().getEnabledAuthenticationRealms();
        // Sorts the factory's list in place, so the comparator's order decides which realm gets
        // the first chance to accept.
        Collections.sort(realms, new AuthenticationRealmOrderComparator());
        for (AuthenticationRealm realm : realms) {
            try {
                SecurityUser user = null;
                String className = realm.getLoginModuleClassName();
                // Any other realm must name a LoginModule class; otherwise user stays null and the
                // loop moves on. An unknown class name makes Class.forName throw, which the catch
                // below logs.
                if (INTERNAL_LOGIN.equals(className)) {
                    user = checkPassword(realm, basic);
                }
                else if (LoginModule.class.isAssignableFrom(Class.forName(className))) {
                    user = login(realm, request, basic);
                }
                // A null or disabled user does not end the search, so a later realm may still
                // accept the request.
                if (user != null && user.isEnabled()) {
                    return user;
                }
            }
            catch (Exception e) {
                // A failure in one realm, such as a refused JAAS login, only moves on to the next
                // realm. Only the message is logged, at debug level.
                log.debug("Realm " + realm.getName() + " refused the request: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * @return user name and password from HTTP Basic, each null when absent
     */
    private static String[] getBasicCredentials(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        // The scheme is matched ignoring case, so "basic " also works; 6 is the length of "Basic
        // ".
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                        StandardCharsets.UTF_8);
                // Splits at the first colon, so the password may itself contain colons: "ann:a:b"
                // gives the name "ann" and the password "a:b".
                int colon = decoded.indexOf(':');
                if (colon >= 0) {
                    return new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
                }
            }
            catch (IllegalArgumentException e) {
                log.debug("Bad HTTP Basic header");
            }
        }
        // Both entries are null when there is no header, another scheme, invalid Base64 or no
        // colon.
        return new String[2];
    }

    /**
     * Check a user of the internal realm (or an auth token) and count wrong passwords.
     */
    private static SecurityUser checkPassword(AuthenticationRealm realm, String[] basic)
            throws GeneralSecurityException {
        UserFactory users = SecurityConfiguration.getUserFactory();
        // Without a user name the internal realm declines, and no attempt is counted.
        if (basic[0] == null) {
            return null;
        }
        // The auth token user is checked by name and password alone, with no lockout check and no
        // failed-attempt counting.
        if (UserFactory.AUTH_TOKEN_USER.equals(basic[0])) {
            return users.getUserByNameAndPassword(realm, basic[0], basic[1]);
        }
        SecurityUser user = users.getUserByName(realm, basic[0]);
        // Unknown and locked-out users are refused before the password is tested, so a locked-out
        // user is refused even with the right password.
        if (user == null || user.isLockedOut()) {
            return null;
        }
        if (users.getUserByNameAndPassword(realm, basic[0], basic[1]) == null) {
            // doFilter commits when no realm accepts, which keeps this added failed attempt.
            user.addFailedAttempt();
            return null;
        }
        // A correct password resets the count of failed attempts.
        user.clearFailedAttempts();
        return user;
    }

    /**
     * Run the realm's JAAS login module, answering its callbacks from the request.
     */
    private static SecurityUser login(AuthenticationRealm realm, final HttpServletRequest request,
            final String[] basic) throws LoginException {
        // A single REQUIRED entry whose options hand the realm to the login module under the key
        // "AuthenticationRealm".
        final AppConfigurationEntry entry = new AppConfigurationEntry(realm.getLoginModuleClassName(),
                LoginModuleControlFlag.REQUIRED, Collections.singletonMap("AuthenticationRealm", realm));
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // The same entry is returned for any name, so the realm name given to LoginContext
                // below only labels the login.
                return new AppConfigurationEntry[] {entry};
            }
        };
        CallbackHandler handler = new CallbackHandler() {
            @Override
            public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
                for (Callback callback : callbacks) {
                    // Name and password come from the HTTP Basic pair; a missing password is
                    // passed on as null rather than as an empty array.
                    if (callback instanceof NameCallback) {
                        ((NameCallback) callback).setName(basic[0]);
                    }
                    else if (callback instanceof PasswordCallback) {
                        ((PasswordCallback) callback).setPassword(
                                basic[1] == null ? null : basic[1].toCharArray());
                    }
                    else if (callback instanceof HttpHeaderCallback) {
                        HttpHeaderCallback header = (HttpHeaderCallback) callback;
                        // The value stays null when the request lacks the header.
                        header.setHeaderValue(request.getHeader(header.getHeaderName()));
                    }
                    else {
                        // Any other callback type fails the login, which authenticate logs before
                        // it tries the next realm.
                        throw new UnsupportedCallbackException(callback);
                    }
                }
            }
        };
        Subject subject = new Subject();
        // login() throws LoginException when the module refuses; on success the module's
        // principals are in the subject.
        new LoginContext(realm.getName(), subject, handler, configuration).login();
        // Takes the first SecurityUser principal. If the module added none, next() throws
        // NoSuchElementException, which authenticate's catch treats like a refusal.
        return subject.getPrincipals(SecurityUser.class).iterator().next();
    }
}
