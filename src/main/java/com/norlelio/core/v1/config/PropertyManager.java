/*
 * Reads and writes Java properties files while keeping key order: LinkedProperties records keys as
 * they are put, and both load and store go through it. loadProperties returns the file's entries
 * as an ordered string map; writeProperties writes a map to a path, creating parent directories
 * and overwriting any existing file. Individual values are logged only at trace level.
 */
package com.norlelio.core.v1.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class PropertyManager {
    private static final Logger logger = Logger.getLogger(PropertyManager.class);
    
    protected PropertyManager() {}
    
    public static LinkedHashMap<String, String> loadProperties(final String propertyFilePath) 
        throws FileNotFoundException, IOException {
        // The canonical path is resolved only when debug is on, since getCanonicalPath touches the
        // file system and can throw IOException.
        if (logger.isDebugEnabled()) {
            File file = new File(propertyFilePath);
            logger.debug("Loading properties file: " + file.getCanonicalPath());
        }
        
        LinkedProperties properties = new LinkedProperties();
        // try-with-resources closes the stream even if load fails; a missing file raises
        // FileNotFoundException here.
        try (FileInputStream input = new FileInputStream(propertyFilePath)) {
            properties.load(input);
        }
        
        LinkedHashMap<String, String> result = properties.toLinkedHashMap();
        if (logger.isTraceEnabled()) {
            for (Map.Entry<String, String> entry : result.entrySet()) {
                logger.trace("  " + entry.getKey() + "=" + entry.getValue());
            }
        }
        return result;
    }

    /** 
     * Writes a properties file to the specified path using the key value pairs
     * from the provided properties map.  If the destination file exists the 
     * file will be overwritten.
     * 
     * @param propertyFilePath the destination file path
     * @param propertiesMap a map of the properties to write
     * @throws IOException error writing property file.
     * @throws SecurityException error writing property file.
     * @throws FileNotFoundException error writing property file.
     * 
     */
    public static void writeProperties(String propertyFilePath, 
        Map<String, String> propertiesMap) throws IOException, SecurityException {        
        if (logger.isDebugEnabled()) {
            File file = new File(propertyFilePath);
            if (propertiesMap.isEmpty()) {
                logger.debug("Writing empty properties file: " + file.getCanonicalPath());
            } else {
                logger.debug("Writing properties file: " + file.getCanonicalPath());
            }
        }
        
        // Copying into LinkedProperties keeps the map's iteration order in the written file and
        // turns null values into empty strings.
        LinkedProperties properties = new LinkedProperties(propertiesMap);
        FileOutputStream output = null;
        
        try {
            File file = new File(propertyFilePath);
            // Create any missing parent directories
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                // The result of mkdirs is not checked; if it fails, the FileOutputStream
                // constructor below raises the error.
                file.getParentFile().mkdirs();
            }
            // Opening the stream truncates an existing file, so a failure during store can leave
            // it partly written.
            output = new FileOutputStream(propertyFilePath);
            // With a null comment, store writes only its timestamp comment line before the
            // entries.
            properties.store(output, null);
            if (logger.isTraceEnabled()) {
                if (!propertiesMap.isEmpty()) {
                    for (Map.Entry<String, String> entry : propertiesMap.entrySet()) {
                        logger.trace("  " + entry.getKey() + "=" + entry.getValue());
                    }
                }
            }
        } finally {
            // Closing happens in finally, and a close failure is only logged, so it does not
            // replace an exception thrown by store.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    logger.warn("Failed to close the property writer output stream: " + 
                        propertyFilePath, e);
                }
            }
        }
    }

    /**
     * Properties is an unordered hash table, so this subclass keeps a parallel set of keys in
     * first-put order and serves keys(), entrySet() and toLinkedHashMap from it.
     */
    private static class LinkedProperties extends Properties {
        private final LinkedHashSet<Object> propertyKeys = new LinkedHashSet<Object>();
       
        public LinkedProperties() { }
        
        public LinkedProperties(Map<String, String> properties) {
            // Each entry goes through put, so its key is recorded and a null value is stored
            // as empty.
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public Enumeration<Object> keys() {
            // store on earlier Java versions walks keys(), so this override alone gives ordered
            // output there.
            return Collections.enumeration(propertyKeys);
        }

        @Override
        public Set<Map.Entry<Object, Object>> entrySet() {
            // Since Java 9, store walks the entries rather than keys(); they come back in the
            // same order.
            Set<Map.Entry<Object, Object>> entries = new LinkedHashSet<Map.Entry<Object, Object>>();
            for (Object propertyKey : propertyKeys) {
                // Entries are immutable snapshots built in key order; changing them would not
                // write back to the table.
                entries.add(new AbstractMap.SimpleImmutableEntry<Object, Object>(
                    propertyKey, get(propertyKey)));
            }
            return entries;
        }
        
        @Override
        public Object put(Object key, Object value) {
            propertyKeys.add(key);
            // Hashtable, which Properties extends, throws on a null value; mapping it to "" lets
            // writeProperties accept maps holding nulls.
            return super.put(key, value == null ? "" : value);
        }
        
        public LinkedHashMap<String, String> toLinkedHashMap() {
            LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
            for (Object propertyKey : propertyKeys) {
                // getProperty returns null for a non-String value, so only string values come
                // through as text here.
                Object propertyValue = this.getProperty(propertyKey.toString());
                String value = propertyValue == null ? null : propertyValue.toString();
                result.put(propertyKey.toString(), value);
            }
            return result;
        }
    }

}
