/*
 * Defines pluggable authenticators: each is initialized with string properties and an identity
 * store, then turns requests into identities and logs identities out.
 */
package com.norlelio.core.v1.authentication;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface Authenticator {

    public static enum Type { Login, Proxy, OAuth };
    
    void initialize(Map<String,String> properties, IdentityStore identityStore);
    
    Identity authenticate(HttpServletRequest request) throws AuthenticatorException;
    
    void deauthenticate(Identity identity) throws AuthenticatorException;
    
    Type getType();

}
