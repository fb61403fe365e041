package com.norlelio.core.v1.authentication;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface Authenticator {
    public void initialize(final Map<String,String> properties, final IdentityStore identityStore);
    
    public Identity authenticate(final HttpServletRequest request)
        throws AuthenticatorException;
    
    public void deauthenticate(final Identity identity)
        throws AuthenticatorException;
    
    public enum Type {Login, Proxy, OAuth}
    
    public Type getType();
}
