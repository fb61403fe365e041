/*
 * Describes an identity as a mutable id, name and string property map, with single-property
 * accessors alongside whole-map access.
 */
package com.norlelio.core.v1.authentication;

import java.util.Map;

public interface Identity {
       
    String getId();
    
    void setId(String id);
     
    String getName();
    
    void setName(String name);
    
    Map<String, String> getProperties();
    
    void setProperties(Map<String, String> properties);
    
    String getProperty(String name);
    
    void setProperty(String name, String value);
    
}
