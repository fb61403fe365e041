/*
 * Records where a class was loaded from and what version it carries. getVersionInfo fills a new
 * instance by first resolving the class's code-source location to a decoded canonical path. For a
 * jar, it then reads a version from the manifest's main attributes. If that gives nothing, it
 * calls a public static no-argument getVersion on the class. Steps after the location lookup only
 * log their failures and leave the version null.
 */
package com.norlelio.core.v1.environment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLDecoder;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class VersionInfo {

    ////////////////////////////////////////////////////////////////////////////
    // Class members
    ////////////////////////////////////////////////////////////////////////////

    private static final Logger logger = Logger.getLogger(VersionInfo.class);

    ////////////////////////////////////////////////////////////////////////////
    // Class methods
    ////////////////////////////////////////////////////////////////////////////

    public static VersionInfo getVersionInfo(Class referenceClass) {
        VersionInfo result = new VersionInfo();

        result.setReferenceClass(referenceClass);

        String location = null;
        String path = null;
        
        /**
         * Determine the location of the source code for this class using 
         * the CodeSource object retrieved from the ProtectionDomain.
         */
        if (referenceClass.getProtectionDomain() != null &&
            referenceClass.getProtectionDomain().getCodeSource() != null) {
            // The URL path is still percent-encoded, so a space appears as %20. It is kept raw for
            // the jar: URL below and decoded only for the stored location.
            path = referenceClass.getProtectionDomain().getCodeSource().getLocation().getPath();
            
            try {
                location = URLDecoder.decode(new File(path).getCanonicalPath(), "UTF-8");
            } catch (Exception e) {
                // A failure here escapes as an unchecked exception, unlike the later steps, which
                // only log.
                throw new RuntimeException(e);
            }
        }
        
        // Classes with no code source, such as those from the bootstrap loader, end here with
        // location and version both null.
        if (location != null) {
            result.setLocation(location);

            // If the location is a jar file, check to see if a MANIFEST.MF file can be read.
            File libraryFile = new File(location);
            // A classes directory or other non-jar location skips the manifest and goes straight
            // to the reflection fallback.
            if (libraryFile.isFile() && libraryFile.getName().endsWith(".jar")) {

                // For a jar at /opt/app/lib/x.jar this gives
                // jar:file:/opt/app/lib/x.jar!/META-INF/MANIFEST.MF. The try-with-resources closes
                // the stream whether or not reading succeeds.
                String manifestPath = "jar:file:" + path + "!/META-INF/MANIFEST.MF";
                try (InputStream manifestStream = new URL(manifestPath).openStream()) {
                    Manifest manifest = new Manifest(manifestStream);
                    Attributes attributes = manifest.getMainAttributes();
                    
                    // There are a few common properties to try.
                    String version = attributes.getValue("Version");
                    // The first non-null attribute wins, in the order Version,
                    // Implementation-Version, Bundle-Version, Signature-Version,
                    // Specification-Version.
                    if (version == null) {
                        version = attributes.getValue("Implementation-Version");
                    }
                    if (version == null) {
                        version = attributes.getValue("Bundle-Version");
                    }
                    if (version == null) {
                        version = attributes.getValue("Signature-Version");
                    }
                    if (version == null) {
                        version = attributes.getValue("Specification-Version");
                    }

                    if (version != null) {
                        // Only the surrounding double quotes are removed, so a value written as
                        // "1.2" becomes 1.2.
                        result.setVersion(StringUtils.strip(version, "\""));
                    }
                } catch (Exception e) {
                    // A missing or unreadable manifest is only logged. The version stays null, so
                    // the reflection step below still runs.
                    logger.warn("Unable to location the " + referenceClass.getName() + " manifest file: " + manifestPath, e);
                }
            }

            if (result.getVersion() == null) {
                // Use reflection to check if the reference class has a static getVersion method.
                try {
                    // getMethod finds only public methods, inherited ones included. A missing
                    // method ends in the empty catch, and a non-static one is ignored.
                    Method method = referenceClass.getMethod("getVersion");
                    if (method != null && Modifier.isStatic(method.getModifiers())) {
                        Object version = method.invoke(null);
                        if (version != null) {
                            // Any return type is accepted and stored through toString, while a
                            // null return leaves the version unset.
                            result.setVersion(version.toString());
                        }
                    }
                } catch (NoSuchMethodException e) {
                    // No getVersion method; the version stays unset.
                } catch (Exception e) {
                    logger.warn("Unable to determine the version for " + referenceClass.getName(), e);
                }
            }
        }
        
        // Any of location and version may still be null when the result is returned.
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Instance members
    ////////////////////////////////////////////////////////////////////////////

    private Class referenceClass;
    private String location;
    private String version;

    ////////////////////////////////////////////////////////////////////////////
    // Getters and Setters
    ////////////////////////////////////////////////////////////////////////////
    public Class getReferenceClass() {
        return referenceClass;
    }

    public void setReferenceClass(Class referenceClass) {
        this.referenceClass = referenceClass;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
