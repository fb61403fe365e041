/*
 * Gathers facts about the running host and JVM as display strings. getEnvironmentInfo assembles
 * them into an ordered map by calling the other public helpers. Those helpers read system
 * properties, network interfaces and Runtime memory figures, and read a JRuby runtime by
 * reflection when one is on the classpath. Failures in these lookups are caught and logged or
 * turned into placeholder text. The class holds no state and is not instantiated.
 */
package com.norlelio.core.v1.environment;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SystemInfo {

    ////////////////////////////////////////////////////////////////////////////
    // Class members
    ////////////////////////////////////////////////////////////////////////////

    private static final Logger logger = Logger.getLogger(SystemInfo.class);

    ////////////////////////////////////////////////////////////////////////////
    // Public class methods
    ////////////////////////////////////////////////////////////////////////////

    public static Map<String,String> getEnvironmentInfo() {
        // LinkedHashMap keeps the labels in insertion order, so a caller listing the map sees Host
        // first and the memory figures last.
        Map<String,String> properties = new LinkedHashMap<String,String>();

        properties.put("Host", getHostInfo());
        properties.put("Host OS", getHostOS());
        properties.put("Java Location", getSystemProperty("java.home"));
        properties.put("Java Version", getJavaVersion());
        properties.put("Ruby Version", getRubyVersion());

        Runtime rt = Runtime.getRuntime();
        // Both figures are truncated to whole megabytes by toMb. The "Min Memory" figure is the
        // heap currently reserved, which can grow up to the max. maxMemory reports Long.MAX_VALUE
        // when there is no limit, which prints as 8796093022207 MB.
        properties.put("Runtime Max Memory", toMb(rt.maxMemory()));
        properties.put("Runtime Min Memory", toMb(rt.totalMemory()));
        
        return properties;
    }
    
    public static String getHostOS() {
        StringBuilder sb = new StringBuilder();
        sb.append(getSystemProperty("os.name"));
        sb.append(" ").append(getSystemProperty("os.version"));
        sb.append(" (").append(getSystemProperty("os.arch")).append(")");
        return sb.toString();
    }
    
    public static String getHostInfo() {
        StringBuilder result = new StringBuilder();
        // Passing false drops loopback and link-local addresses. Entries are joined as "name
        // (address)" separated by ", ", and no usable address yields "".
        for (Map.Entry<String,String> entry : getHostInfos(false).entrySet()) {
            if (result.length() != 0) {
                result.append(", "); 
            }
            result.append(entry.getKey()).append(" (").append(entry.getValue()).append(")");
        }
        return result.toString();
    }
    
    public static Map<String,String> getHostInfos(boolean includeLoopback) {
        Map<String,String> results = new LinkedHashMap<String,String>();

        try {
            Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaceEnumeration.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
                Enumeration<InetAddress> addressEnumeration = networkInterface.getInetAddresses();
                while (addressEnumeration.hasMoreElements()) {
                    InetAddress address = addressEnumeration.nextElement();
                    if (includeLoopback || (!address.isLoopbackAddress() && !address.isLinkLocalAddress())) {
                        // getCanonicalHostName may do a reverse DNS lookup and falls back to the
                        // address text. Because the name is the map key, two addresses that
                        // resolve to the same name keep only the later address.
                        results.put(address.getCanonicalHostName(), address.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("There was a problem obtaining server hostname and address information", e);
            // Entries found before the failure stay in the map, and the placeholder pair is added
            // after them.
            results.put("Unknown Hostname", "Unknown Address");
        }
        
        return results;
    }

    public static String getJavaVersion() {
        StringBuilder sb = new StringBuilder();
        sb.append(getSystemProperty("java.runtime.name"));
        sb.append(" (").append(getSystemProperty("java.runtime.version")).append(")");
        return sb.toString();
    }

    public static String getRubyVersion() { 
        StringBuilder sb = new StringBuilder();
        try {
            // The class is looked up by name with initialisation off. This avoids a compile-time
            // dependency on JRuby, and no static initialiser runs just for the check.
            Class rubyClass = Class.forName("org.jruby.Ruby", false, SystemInfo.class.getClassLoader());
            
            Method getGlobalRuntimeMethod = rubyClass.getDeclaredMethod("getGlobalRuntime");
            getGlobalRuntimeMethod.setAccessible(true);
            // This calls the static getGlobalRuntime with a null target, then getModule and
            // getConstant on what it returns, to read the three version constants from the running
            // Ruby.
            Object globalRuntime = getGlobalRuntimeMethod.invoke(null);

            Method getModuleMethod = globalRuntime.getClass().getMethod("getModule");
            getModuleMethod.setAccessible(true);
            Object module = getModuleMethod.invoke(globalRuntime);
            
            Method getConstantMethod = module.getClass().getMethod("getConstant", String.class);
            getConstantMethod.setAccessible(true);
            
            Object jrubyVersion = getConstantMethod.invoke(module, "JRUBY_VERSION");
            Object rubyVersion = getConstantMethod.invoke(module, "RUBY_VERSION");
            Object rubyPatchLevel = getConstantMethod.invoke(module, "RUBY_PATCHLEVEL");
            
            sb.append("JRuby ").append(jrubyVersion).append(" (").
                append("Ruby ").append(rubyVersion).append("-p").append(rubyPatchLevel).append(")");
        } catch (Exception e) {
            // Any failure in the reflective chain, from the class being absent to a null result
            // along the way, gives this text instead of a version.
            sb.append("JRuby Not Found");
        }
        return sb.toString();
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////

    // Make the constructor private since this class is not intended to be instantiated.
    private SystemInfo() {}
    
    ////////////////////////////////////////////////////////////////////////////
    // Private class methods
    ////////////////////////////////////////////////////////////////////////////
    
    private static String getSystemProperty(String key) {
        try {
            // An unset property yields null, which callers append as the text "null". Only an
            // exception, such as a denied SecurityManager check, gives "Unknown".
            return System.getProperty(key);
        } catch (Exception e) {
            logger.warn("Unable to determine the '" + key + "' system property.", e);
            return "Unknown";
        }
    }
    
    private static String toMb(long bytes) {
        // Integer division truncates, so 268435456 bytes gives "256 MB" and 1048575 bytes gives "0
        // MB".
        return Long.toString(bytes/1024/1024) + " MB";
    }
}
