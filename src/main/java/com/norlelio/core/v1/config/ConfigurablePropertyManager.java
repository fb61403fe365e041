package com.norlelio.core.v1.config;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.utils.ReflectionUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Builds, loads and saves ConfigurablePropertyMap instances from a class's static
 * CONFIGURABLE_PROPERTIES array and a properties file.
 */
public class ConfigurablePropertyManager {

    public static ConfigurablePropertyMap buildConfigurablePropertyMap(String targetClassName, 
        String propertyFilePath, String encryptionKey) throws FileNotFoundException, IOException {
        Class targetClass = null;
        try {
            // A load failure becomes an unchecked IllegalArgumentException carrying the class
            // name.
            targetClass = Class.forName(targetClassName);
        } catch(Exception e) {
            throw new IllegalArgumentException("Unable to load class: "+
                targetClassName, e);
        }
        return buildConfigurablePropertyMap(targetClass, encryptionKey);
    }
    
    public static ConfigurablePropertyMap buildConfigurablePropertyMap(Class targetClass, 
        String encryptionKey) {
        // Values are the class defaults; no file is read.
        return buildConfigurablePropertyMap(
            getConfigurableProperties(targetClass),
            encryptionKey);
    }
    
    public static ConfigurablePropertyMap buildConfigurablePropertyMap(
        ConfigurableProperty[] configurableProperties,String encryptionKey) {
        ConfigurablePropertyMap result = new ConfigurablePropertyMap(encryptionKey);
        
        for (ConfigurableProperty property : configurableProperties) {
            // Deep copy by serialization, so later setValue calls on the map never alter the
            // shared static definitions.
            result.put(property.getName(), SerializationUtils.clone(property));
        }
        return result;
    }
    
    public static ConfigurableProperty[] getConfigurableProperties(Class targetClass) {
        // Reads the static field by name, so every configurable class must declare
        // CONFIGURABLE_PROPERTIES.
        return ReflectionUtils.getStaticField(
            "CONFIGURABLE_PROPERTIES", 
            targetClass,                 
            ConfigurableProperty[].class);
    }
    
    /**
     * Loads the listed properties of the specified property file.
     * 
     * NOTE: Sensitive property values are encrypted within the file and 
     * decrypted by this method.
     * 
     * @param targetClassName the name of the target class
     * @param propertyFilePath the path to the file
     * @param encryptionKey the key that was used to encrypt the sensitive properties
     * @return a ConfigurablePropertyMap constructed from the resulting property maps
     * @throws FileNotFoundException throws when the file is not found
     * @throws IOException thrown when there is an error reading the file.
     */
    public static ConfigurablePropertyMap loadProperties(String targetClassName, 
        String propertyFilePath, String encryptionKey) 
        throws FileNotFoundException, IOException {
        Class targetClass = null;
        try {
            targetClass = Class.forName(targetClassName);
        } catch(Exception e) {
            throw new IllegalArgumentException("Unable to load class: "+
                targetClassName, e);
        }
        return loadProperties(targetClass,propertyFilePath,encryptionKey);
    }
    
    /**
     * Loads the configurable properties listed in the specified class's
     * CONFIGURABLE_PROPERTIES static array from the specified property file.
     * 
     * NOTE: Sensitive property values are encrypted within the file and 
     * decrypted by this method.
     *
     * @param targetClass the target class
     * @param propertyFilePath the path to the file
     * @param encryptionKey the key that was used to encrypt the sensitive properties
     * @return a properties object containing the loaded properties
     * @throws FileNotFoundException throws when the file is not found
     * @throws IOException thrown when there is an error reading the file.
     */
    public static ConfigurablePropertyMap loadProperties(Class targetClass, 
        String propertyFilePath, String encryptionKey) 
        throws FileNotFoundException, IOException {
        ConfigurableProperty[] configurableProperties = getConfigurableProperties(targetClass);
        
        return loadProperties(configurableProperties,propertyFilePath,encryptionKey);
    }
    
    /**
     * Loads the specified configurable properties from the specified property 
     * file.
     * 
     * NOTE: Sensitive property values are encrypted within the file and 
     * decrypted by this method.
     * 
     * @param configurableProperties the array of properties to load
     * @param propertyFilePath the path to the file
     * @param encryptionKey the key for decrypting sensitive properties
     * @return a properties object containing the loaded properties
     * @throws FileNotFoundException throws when the file is not found
     * @throws IOException thrown when there is an error reading the file.
     */
    public static ConfigurablePropertyMap loadProperties(
        ConfigurableProperty[] configurableProperties, String propertyFilePath, 
        String encryptionKey) throws FileNotFoundException, IOException {
        ConfigurablePropertyMap result = new ConfigurablePropertyMap(encryptionKey);
        // The DESede key must match the one used when the file was written. The returned map
        // carries the same key for a later write.
        StringEncrypter encrypter = new StringEncrypter("DESede", encryptionKey);
        
        // Keys in the file that are not listed in configurableProperties are ignored.
        LinkedHashMap<String, String> loadedProperties = PropertyManager.loadProperties(propertyFilePath);
        
        for (ConfigurableProperty property : configurableProperties) {
            // Each result entry is a serialized clone of its definition holding the loaded value,
            // so the definitions stay unchanged.
            String value = null;
            
            // Decrypt sensitive properties
            if (property.isSensitive() && loadedProperties.get(property.getName()) != null) {
                // Only non-null stored values are decrypted; a missing sensitive value stays null.
                value = encrypter.decrypt(loadedProperties.get(property.getName()));
            } else {
                value = loadedProperties.get(property.getName());
            }
            
            // If the dependency isn't active and no value was stored then
            // fall back to the default value.
            if (property.hasDependency()) {
                String dependencyValue = loadedProperties.get(property.getDependencyPropertyName());
                // Example: with "Http Header" saved as the strategy, Cookie Name's dependency is
                // inactive, so an absent Cookie Name gets its default "LOGIN". When the dependency
                // is active, or there is none, an absent value stays null and replaces the
                // default.
                if (!property.hasDependencyValue(dependencyValue)) {
                    if (value == null) {
                        value = property.getValue();
                    }
                }
            }
            
            // Add the property to the result
            result.put(property.getName(), SerializationUtils.clone(property).setValue(value));
        }

        return result;
    }
    
    /**
     * Writes the specified configurable property map to the specified property 
     * file.
     * 
     * NOTE: Sensitive property values are encrypted within the file prior to
     * being written to disk.
     * 
     * @param configurablePropertyMap the map of properties that we are writing
     * @param propertyFilePath the path to the file
     * @throws FileNotFoundException if the property file cannot be opened
     * @throws IOException if the property file cannot be written
     */
    public static void writeProperties(ConfigurablePropertyMap configurablePropertyMap, 
        String propertyFilePath) throws FileNotFoundException, IOException {
        LinkedHashMap<String, String> preparedProperties = new LinkedHashMap<String, String>();  
        // The DESede key is taken from the map itself, the same one loadProperties stored there.
        StringEncrypter encrypter = new StringEncrypter("DESede", 
            configurablePropertyMap.getEncryptionKey());
        
        for (ConfigurableProperty property : configurablePropertyMap.values()) {
            // Save the property when there is no dependency value or when the
            // dependency value is non-null and active.
            String dependencyValue = configurablePropertyMap.getValue(property.getDependencyPropertyName());
            // A property without a dependency looks up a null name, gets null and is always saved.
            // Example: with the strategy "Remote User", neither Cookie Name nor Header Name is
            // written.
            if (dependencyValue == null || property.hasDependencyValue(dependencyValue)) {
                // Encrypt sensitive properties
                if (property.isSensitive()) {
                    preparedProperties.put(property.getName(),encrypter.encrypt(property.getValue()));
                } else {
                    preparedProperties.put(property.getName(),property.getValue());
                }
            }
        }
        // Replaces the whole file, so names not saved here are dropped from it.
        PropertyManager.writeProperties(propertyFilePath, preparedProperties);
    }
}
