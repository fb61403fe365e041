/*
 * Authenticates requests that arrive already identified by an upstream proxy or the servlet
 * container. authenticate reads a login id from the request using the configured strategy (cookie,
 * header, remote user or client certificate), then resolves it through the identity store's
 * lookup, with no password involved. If lookup finds nothing and Guest Access Enabled is Yes, a
 * BasicIdentity flagged as Guest is built from the login id instead. initialize must run before
 * authenticate, because the strategy, names and guest flag come from the properties map it stores;
 * deauthenticate hands identities to the store's logout.
 */
package com.norlelio.core.v1.authenticators;

import com.norlelio.core.v1.authentication.Authenticator;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.BasicIdentity;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.config.ConfigurableProperty;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.naming.ldap.LdapName;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ProxyAuthenticator implements Authenticator {
    private static final Logger logger =
            Logger.getLogger(ProxyAuthenticator.class);

    // Property names
    private static final String AUTHENTICATION_STRATEGY       = "Authentication Strategy";
    private static final String COOKIE_NAME                   = "Cookie Name";
    private static final String GUEST_ACCESS_ENABLED          = "Guest Access Enabled";
    private static final String HEADER_NAME                   = "Header Name";
            
    // Authentication strategies
    private static class Strategy {
        /**
         * These values are matched against the Authentication Strategy property with exact,
         * case-sensitive equals, so any other spelling falls through to the unknown-strategy
         * error.
         */
        public static final String COOKIE                     = "Cookie";
        public static final String HTTP_HEADER                = "Http Header";
        public static final String REMOTE_USER                = "Remote User";
        public static final String X509_CERTIFICATE           = "X509 Certificate";
    }
    
    /**
     * Declares the settings this authenticator accepts; the config manager reads this array by
     * name. Cookie Name and Header Name are each tied by setDependency to one strategy value, so
     * only the one matching the chosen strategy applies; defaults are Http Header, No, LOGIN and
     * X-Login.
     */
    public static ConfigurableProperty[] CONFIGURABLE_PROPERTIES = new ConfigurableProperty[] {
        new ConfigurableProperty(AUTHENTICATION_STRATEGY)
            .setValue("Http Header")
            .setIsRequired(true)
            .addPossibleValue(Strategy.COOKIE)
            .addPossibleValue(Strategy.HTTP_HEADER)
            .addPossibleValue(Strategy.REMOTE_USER)
            .addPossibleValue(Strategy.X509_CERTIFICATE),
        new ConfigurableProperty(GUEST_ACCESS_ENABLED)
            .setDescription("Specifies whether access should be granted even if the Identity Store " +
                "does not locate an Identity with a matching login identifier.")
            .setValue("No")
            .setIsRequired(true)
            .addPossibleValue("Yes")
            .addPossibleValue("No"),
        new ConfigurableProperty(COOKIE_NAME)
            .setDescription("The name of the cookie that stores the login identifier.")
            .setIsRequired(true)
            .setDependency(AUTHENTICATION_STRATEGY,Strategy.COOKIE)
            .setValue("LOGIN"),
        new ConfigurableProperty(HEADER_NAME)
            .setDescription("The name of the http header that specifies the login identifier.")
            .setIsRequired(true)
            .setDependency(AUTHENTICATION_STRATEGY,Strategy.HTTP_HEADER)
            .setValue("X-Login")};
    
    /**
     * Held by reference from initialize; authenticate reads the strategy, names and guest flag
     * from it on every call.
     */
    private Map<String,String> properties;
    private IdentityStore identityStore;
    
    public ProxyAuthenticator() { }
    
    @Override
    public void initialize(Map<String, String> properties,
                           IdentityStore identityStore) {
        if (identityStore == null) {
            logger.info("Initializing "+ProxyAuthenticator.class.getSimpleName()+" authenticator "+
                "without an identity store.");
        } else {
            logger.info("Initializing "+ProxyAuthenticator.class.getSimpleName()+" authenticator "+
                "with "+identityStore.getClass().getSimpleName()+" identity store.");
        }
        this.identityStore = identityStore;
        this.properties = properties;
    }
    
    @Override
    public Identity authenticate(HttpServletRequest request) throws AuthenticatorException {        
        Identity identity = null;
        
        // Stays null when the chosen source has nothing; a null or blank id later skips the lookup
        // and yields a null identity.
        String loginId = null;
        
        // Determine which authentication strategy to use
        String strategy = properties.get(AUTHENTICATION_STRATEGY);
        
        // ==== Extract SSO identity from the http request
        if (Strategy.COOKIE.equals(strategy)) {
            String cookieName = properties.get(COOKIE_NAME);
            if (request.getCookies() != null) {
                // The first cookie whose name equals Cookie Name exactly wins; later cookies with
                // the same name are ignored.
                for (Cookie cookie : request.getCookies()) {
                    if (cookieName.equals(cookie.getName())) {
                        loginId = cookie.getValue();
                        break;
                    }
                }
            }
        } else if (Strategy.HTTP_HEADER.equals(strategy)) {
            // getHeader returns the first value when the header repeats, and null when it is
            // absent.
            loginId = request.getHeader(properties.get(HEADER_NAME));
        } else if (Strategy.REMOTE_USER.equals(strategy)) {
            // Set only when the container itself authenticated the user; null otherwise.
            loginId = request.getRemoteUser();
        } else if (Strategy.X509_CERTIFICATE.equals(strategy)) {
            // The servlet container exposes the client certificate chain under this standard
            // attribute name, with element 0 being the client's own certificate.
            X509Certificate[] certificates = (X509Certificate[])request.getAttribute(
                "javax.servlet.request.X509Certificate");
            if (certificates != null && certificates.length > 0) {
                Principal principal = certificates[0].getSubjectX500Principal();
                if (principal != null) {
                    try {
                        // Use the most specific RDN of the subject's X.500 name as the login id
                        LdapName ldapDN = new LdapName(principal.getName());
                        // LdapName numbers RDNs from the right end of the string, so index
                        // size()-1 is the leftmost one: for CN=user1,OU=Staff,O=Org the size is 3,
                        // getRdn(2) is CN=user1, and the login id becomes user1.
                        loginId = ldapDN.getRdn(ldapDN.size() - 1).getValue().toString();
                    } catch (Exception e) {
                        // Parsing failures surface as an AuthenticatorException carrying the cause
                        // rather than as a null identity.
                        throw new AuthenticatorException(
                            "Unable to extract identity from certificate.", e);
                    }
                }
            }
        } else {
            // A missing or misspelled strategy raises an unchecked exception, not
            // AuthenticatorException, so callers catching only the checked type will not handle
            // it.
            throw new IllegalArgumentException(
                "Unknown SSO authentication strategy: "+strategy);
        }
        
        // ==== Lookup identity in identity store
        if (StringUtils.isNotBlank(loginId)) {

            if (identityStore != null) {
                logger.debug("Attempting to authenticate '"+loginId+"'.");
                // lookup takes only the id; no password is checked at this step.
                identity = identityStore.lookup(loginId);
            }
            if (identity == null) {
                // ==== Authenticate Guest users 
                if ("Yes".equals(properties.get(GUEST_ACCESS_ENABLED))) {
                    logger.debug("Authenticating guest user: " + loginId);
                    // The guest identity uses the login id as its id and is marked Guest=Yes; it
                    // is built even when no store is configured.
                    identity = new BasicIdentity(loginId);
                    identity.setProperty("Guest","Yes");
                } else if (identityStore == null) {
                    logger.info("Unable to find user: " + loginId + 
                        " because the identity store is not configured.");
                } else {
                    logger.info("Unable to find user: " + loginId + " in the identity store.");
                }
            }
        } else {
            logger.info("An login id could not be obtained from the request.");
        }
        return identity;
    }
    
    @Override
    public void deauthenticate(Identity identity) throws AuthenticatorException {
        if (identityStore != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Deauthenticating '"+identity.getId()+"'");
            }
            identityStore.logout(identity);
        }
    }
    
    @Override
    public Type getType() {
        return Type.Proxy;
    }
}
