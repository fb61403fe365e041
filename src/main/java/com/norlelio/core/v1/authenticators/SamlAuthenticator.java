/*
 * Keeps the Authenticator shape with no settings, but every lifecycle call ends in
 * UnsupportedOperationException: initialize stores its arguments first and then throws,
 * authenticate throws at once, and deauthenticate runs the store's logout before throwing, so the
 * logout has already happened when the caller sees the exception. getType reports Login.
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

public class SamlAuthenticator implements Authenticator {
    private static final Logger logger = 
        Logger.getLogger(SamlAuthenticator.class);
    
    public static ConfigurableProperty[] CONFIGURABLE_PROPERTIES =  new ConfigurableProperty[] {};
    
    private IdentityStore identityStore;
    private Map<String,String> properties;
    
    public SamlAuthenticator() { }
    
    @Override
    public void initialize(Map<String, String> properties,
                           IdentityStore identityStore) {
        // Both fields are assigned before the throw, so the instance keeps the store even though
        // initialize fails, and deauthenticate later uses that store.
        this.identityStore = identityStore;
        this.properties = properties;
        
        throw new UnsupportedOperationException("Not implemented.");
    }
    
    @Override
    public Identity authenticate(HttpServletRequest request) throws AuthenticatorException {
        // TODO: Complete the implementation
        throw new UnsupportedOperationException("Not implemented.");
    }
    
    @Override
    public void deauthenticate(Identity identity) throws AuthenticatorException {
        if (identityStore != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Deauthenticating '"+identity.getId()+"'");
            }
            identityStore.logout(identity);
        }
        
        // TODO: Complete the implementation
        throw new UnsupportedOperationException("Not implemented.");
    }
    
    @Override
    public Type getType() {
        return Type.Login;
    }
}
