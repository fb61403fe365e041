/*
 * After initialize receives string properties, it checks a username with a password, looks one up
 * without a password, or logs an identity out.
 */
package com.norlelio.core.v1.authentication;

import java.util.Map;

public interface IdentityStore {
    
    void initialize(Map<String,String> properties);
    
    Identity login(String username,String password) throws AuthenticatorException;
    
    void logout(Identity identity) throws AuthenticatorException;
    
    Identity lookup(String username) throws AuthenticatorException;
    
}
