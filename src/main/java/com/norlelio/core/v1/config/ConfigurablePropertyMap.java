/*
 * Holds configuration settings keyed by property name in insertion order, together with the key
 * the config manager uses to encrypt and decrypt sensitive values when writing and loading them.
 * Callers fill it with add or addAll, read or change single values by name, bulk-update through
 * setValues, and flatten it into a name-to-value map or a JSON-ready list. isActive ties a setting
 * to another setting's current value, which decides whether a dependent setting applies.
 */
package com.norlelio.core.v1.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ConfigurablePropertyMap 
    extends LinkedHashMap<String,ConfigurableProperty>
    implements Serializable {
    
    /**
     * Not used by the map's own methods; carried so the config manager's writeProperties can build
     * its encrypter.
     */
    private String encryptionKey;
    
    public ConfigurablePropertyMap(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }
    
    public String getEncryptionKey() {
        return encryptionKey;
    }
    
    public ConfigurablePropertyMap setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
        return this;
    }
    
    public ConfigurablePropertyMap add(ConfigurableProperty configurableProperty) {
        // Keyed by the property's own name, so adding a second property with the same name
        // replaces the first while keeping the original position in iteration order.
        put(configurableProperty.getName(),configurableProperty);
        return this;
    }
    
    public ConfigurablePropertyMap addAll(ConfigurableProperty ... configurableProperties) {
        for (ConfigurableProperty configurableProperty : configurableProperties) {
            put(configurableProperty.getName(),configurableProperty);
        }
        return this;
    }
    
    public ConfigurablePropertyMap addAll(List<ConfigurableProperty> configurableProperties) {
        for (ConfigurableProperty configurableProperty : configurableProperties) {
            put(configurableProperty.getName(),configurableProperty);
        }
        return this;
    }
    
    /**
     * Builds a new map with the same key and a copy() of each property, in the same order.
     */
    public ConfigurablePropertyMap copy() {
        ConfigurablePropertyMap copy = new ConfigurablePropertyMap(getEncryptionKey());
        for (ConfigurableProperty property : getConfigurableProperties()) {
            copy.add(property.copy());
        }
        return copy;
    }
    
    public List<ConfigurableProperty> getConfigurableProperties() {
        List<ConfigurableProperty> result = new ArrayList<ConfigurableProperty>();
        result.addAll(this.values());
        return result;
    }
    
    /**
     * Returns null both for an unknown name and for a known property that has no value.
     */
    public String getValue(String propertyName) {
        String value = null;
        ConfigurableProperty property = get(propertyName);
        if (property != null) {
            value = property.getValue();
        }
        return value;
    }
    
    public Map<String,String> getValueMap() {
        Map<String,String> result = new LinkedHashMap<String,String>();
        for (Map.Entry<String,ConfigurableProperty> entry : entrySet()) {
            result.put(entry.getKey(),entry.getValue().getValue());
        }
        return result;
    }
    
    /**
     * With Cookie Name tied to Authentication Strategy = Cookie, isActive("Cookie Name") is true
     * only while the map's current strategy value satisfies hasDependencyValue; unknown names give
     * false and properties without a dependency give true.
     */
    public boolean isActive(String propertyName) {
        boolean result = false;
        ConfigurableProperty property = get(propertyName);
        if (property != null) {
            if (property.hasDependency()) {
                result = property.hasDependencyValue(getValue(property.getDependencyPropertyName()));
            } else {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Unknown names are ignored here without error, unlike setValues.
     */
    public ConfigurablePropertyMap setValue(String propertyName,String value) {
        ConfigurableProperty property = get(propertyName);
        if (property != null) {
            property.setValue(value);
        }
        return this;
    }
    
    public ConfigurablePropertyMap setValues(Map<String,String> valueMap) {
        // Verify that all of the property names within the provided value map
        // exist within this map.
        List<String> invalidPropertyNames = new ArrayList<String>();
        // Every name is checked before anything is set, so an invalid value map changes nothing at
        // all.
        for (String propertyName : valueMap.keySet()) {
            if (!containsKey(propertyName)) {
                invalidPropertyNames.add(propertyName);
            }
        }
        
        // If there are properties within the provided value map that are not
        // present within the configurable property map then throw an error.
        if (invalidPropertyNames.size() > 0) {
            // For keys Header Name and Foo where only Header Name exists, the message lists Foo
            // and no value is applied.
            throw new RuntimeException(
                "Unable to set values for unknown properties: "+
                    StringUtils.join(invalidPropertyNames,", "));
        }
        
        for (String propertyName : keySet()) {
            // Set the specified values
            if (valueMap.containsKey(propertyName)) {
                setValue(propertyName,valueMap.get(propertyName));
            }
        }
        return this;
    }
    
    public List<Map<String,Object>> toJsonObject() {
        List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
        for (ConfigurableProperty configurableProperty : values()) {
            // Null entries become null list elements, keeping the list aligned with the map's
            // order.
            result.add(configurableProperty == null ? null : 
                configurableProperty.toJsonObject());
        }
        return result;
    }

}
