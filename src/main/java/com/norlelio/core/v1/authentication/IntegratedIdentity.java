/*
 * Extends BasicIdentity so that either constructor also sets the Integrated property to Yes on the
 * new identity.
 */
package com.norlelio.core.v1.authentication;

public class IntegratedIdentity extends BasicIdentity {

    public IntegratedIdentity(String id) {
        super(id);
        setProperty("Integrated","Yes");
    }

    public IntegratedIdentity(String id, String name) {
        super(id, name);
        setProperty("Integrated","Yes");
    }
    
}
