/*
 * Authenticates requests from submitted login and password parameters by passing them to the
 * identity store given at initialize, and logs identities out through that same store. initialize
 * must run first; until then, or when it received a null store, authenticate returns null and
 * deauthenticate does nothing. No configurable properties are declared, and the properties map
 * passed to initialize is not kept.
 */
package com.norlelio.core.v1.authenticators;

import com.norlelio.core.v1.authentication.Authenticator;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.config.ConfigurableProperty;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class LoginAuthenticator implements Authenticator {
    private static final Logger logger = 
        Logger.getLogger(LoginAuthenticator.class);
    
    /**
     * Left empty on purpose: the config manager reads this static array by name, so this
     * authenticator offers no settings.
     */
    public static ConfigurableProperty[] CONFIGURABLE_PROPERTIES =  new ConfigurableProperty[] {};
    
    private IdentityStore identityStore;
    
    public LoginAuthenticator() { }
    
    @Override
    public void initialize(Map<String, String> properties,
                           IdentityStore identityStore) {
        if (identityStore == null) {
            logger.info("Initializing "+LoginAuthenticator.class.getSimpleName()+" authenticator "+
                "without an identity store.");
        } else {
            logger.info("Initializing "+LoginAuthenticator.class.getSimpleName()+" authenticator "+
                "with "+identityStore.getClass().getSimpleName()+" identity store.");
        }
        this.identityStore = identityStore;
    }

    @Override
    public Identity authenticate(HttpServletRequest request) throws AuthenticatorException{
        Identity identity = null;
        
        if (identityStore != null) {
            // Only attempt to authenticate if login parameters are provided
            if (request.getParameterMap().containsKey("login")) {
                logger.debug("Attempting to authenticate '"+request.getParameter("login")+"'.");
                // A request carrying login but no password parameter passes null as the password;
                // any AuthenticatorException from the store reaches the caller unchanged.
                identity = identityStore.login(request.getParameter("login"),request.getParameter("password"));
            }
        } else {
            logger.warn("Attempting to authenticate using the "+LoginAuthenticator.class.getSimpleName()+
                " will always fail if an identity store is not configured");
        }
        
        return identity;
    }

    @Override
    public void deauthenticate(Identity identity) throws AuthenticatorException {
        if (identityStore != null) {
            // identity must be non-null whenever a store is configured, since its id is read for
            // this log message before logout.
            logger.debug("Deauthenticating '"+identity.getId()+"'");
            identityStore.logout(identity);
        }
    }

    @Override
    public Type getType() {
        return Type.Login;
    }
}
