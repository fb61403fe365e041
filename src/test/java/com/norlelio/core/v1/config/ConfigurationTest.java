package com.norlelio.core.v1.config;

import static org.junit.jupiter.api.Assertions.*;

import com.norlelio.core.v1.authenticators.OAuthAuthenticator;
import com.norlelio.core.v1.authenticators.ProxyAuthenticator;
import com.norlelio.core.v1.crypto.CryptoException;
import com.norlelio.core.v1.crypto.StringDigester;
import com.norlelio.core.v1.crypto.StringEncrypter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

    static final String KEY = StringEncrypter.DEFAULT_ENCRYPTION_KEY;

    @TempDir
    Path folder;

    @Test
    void propertiesFileKeepsTheMapsOrderAndWritesNullAsEmpty() throws Exception {
        String file = folder.resolve("sub/flat.properties").toString();
        Map<String, String> values = new LinkedHashMap<>();
        for (String name : Arrays.asList("zeta", "alpha", "Mid Name", "beta")) {
            values.put(name, name.equals("beta") ? null : name.toUpperCase());
        }
        PropertyManager.writeProperties(file, values);

        values.put("beta", "");
        Map<String, String> loaded = PropertyManager.loadProperties(file);
        assertEquals(values, loaded);
        assertEquals(Arrays.asList("zeta", "alpha", "Mid Name", "beta"), Arrays.asList(loaded.keySet().toArray()));
    }

    @Test
    void buildsAClassSettingsFromItsDefaults() throws Exception {
        ConfigurablePropertyMap map = ConfigurablePropertyManager.buildConfigurablePropertyMap(
            ProxyAuthenticator.class.getName(), null, KEY);
        assertEquals(Arrays.asList("Authentication Strategy", "Guest Access Enabled", "Cookie Name",
            "Header Name"), Arrays.asList(map.getValueMap().keySet().toArray()));
        assertEquals("Http Header", map.getValue("Authentication Strategy"));

        ConfigurablePropertyMap copy = map.copy().setValue("Guest Access Enabled", "Yes");
        assertEquals("No", map.getValue("Guest Access Enabled"));
        assertEquals("No", ConfigurablePropertyManager.buildConfigurablePropertyMap(
            ProxyAuthenticator.class, KEY).getValue("Guest Access Enabled"));
        assertEquals("Yes", copy.getValue("Guest Access Enabled"));

        Map<String, Object> cookie = map.toJsonObject().get(2);
        assertEquals("Cookie Name", cookie.get("name"));
        assertEquals("LOGIN", cookie.get("value"));
        assertEquals(Arrays.asList("Cookie", "Http Header", "Remote User", "X509 Certificate"),
            map.toJsonObject().get(0).get("possibleValues"));
    }

    @Test
    void isActiveFollowsTheDependency() {
        ConfigurablePropertyMap map = ConfigurablePropertyManager.buildConfigurablePropertyMap(
            ProxyAuthenticator.class, KEY);
        assertTrue(map.isActive("Header Name"));
        assertFalse(map.isActive("Cookie Name"));
        assertTrue(map.isActive("Guest Access Enabled"));
        assertFalse(map.isActive("No Such Property"));
        map.setValues(Collections.singletonMap("Authentication Strategy", "Cookie"));
        assertTrue(map.isActive("Cookie Name"));
        assertFalse(map.isActive("Header Name"));
        map.setValue("Authentication Strategy", null);
        assertFalse(map.isActive("Cookie Name"));
    }

    @Test
    void setValuesRefusesUnknownNamesAndLeavesTheMapUnchanged() {
        ConfigurablePropertyMap map = ConfigurablePropertyManager.buildConfigurablePropertyMap(
            ProxyAuthenticator.class, KEY);
        Map<String, String> values = new LinkedHashMap<>();
        values.put("Cookie Name", "SSO");
        values.put("Cookie Nmae", "SSO");
        RuntimeException e = assertThrows(RuntimeException.class, () -> map.setValues(values));
        assertTrue(e.getMessage().endsWith(": Cookie Nmae"), e.getMessage());
        assertEquals("LOGIN", map.getValue("Cookie Name"));
    }

    @Test
    void savesSecretsEncryptedAndLoadsThemBackDecrypted() throws Exception {
        String file = folder.resolve("oauth.properties").toString();
        ConfigurablePropertyMap map = ConfigurablePropertyManager.buildConfigurablePropertyMap(
            OAuthAuthenticator.class, KEY).setValue("Client Secret", "s3cret-value");
        ConfigurablePropertyManager.writeProperties(map, file);

        String written = new String(Files.readAllBytes(folder.resolve("oauth.properties")), "ISO-8859-1");
        assertFalse(written.contains("s3cret-value"));
        assertTrue(written.contains("Logout\\ Redirect\\ Location=\n"), written);
        assertTrue(written.indexOf("Provider\\ Name") < written.indexOf("Auto\\ Redirect") &&
            written.indexOf("Client\\ Secret") < written.indexOf("Redirect\\ URI"), written);

        ConfigurablePropertyMap loaded = ConfigurablePropertyManager.loadProperties(
            OAuthAuthenticator.class.getName(), file, KEY);
        assertEquals("s3cret-value", loaded.getValue("Client Secret"));
        assertEquals("", loaded.getValue("Logout Redirect Location"));
        assertEquals("No", loaded.getValue("Auto Redirect Login"));
        assertEquals(KEY, loaded.getEncryptionKey());
    }

    @Test
    void inactiveDependentSettingsAreNotSavedAndLoadAsTheirDefaults() throws Exception {
        String file = folder.resolve("proxy.properties").toString();
        ConfigurablePropertyMap map = ConfigurablePropertyManager.buildConfigurablePropertyMap(
            ProxyAuthenticator.class, KEY);
        map.setValue("Authentication Strategy", "Remote User").setValue("Header Name", "X-Changed");
        ConfigurablePropertyManager.writeProperties(map, file);
        assertEquals(Arrays.asList("Authentication Strategy", "Guest Access Enabled"),
            Arrays.asList(PropertyManager.loadProperties(file).keySet().toArray()));

        ConfigurablePropertyMap loaded = ConfigurablePropertyManager.loadProperties(
            ProxyAuthenticator.class, file, KEY);
        assertEquals("Remote User", loaded.getValue("Authentication Strategy"));
        assertEquals("LOGIN", loaded.getValue("Cookie Name"));
        assertEquals("X-Login", loaded.getValue("Header Name"));

        // The active dependent setting is saved, and a value missing from the file stays null.
        PropertyManager.writeProperties(file, Collections.singletonMap("Authentication Strategy", "Cookie"));
        loaded = ConfigurablePropertyManager.loadProperties(
            ConfigurablePropertyManager.getConfigurableProperties(ProxyAuthenticator.class), file, KEY);
        assertNull(loaded.getValue("Cookie Name"));
        assertEquals("X-Login", loaded.getValue("Header Name"));
    }

    @Test
    void unknownClassesAreRefused() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () ->
            ConfigurablePropertyManager.buildConfigurablePropertyMap("com.example.Missing", null, KEY));
        assertTrue(e.getMessage().contains("com.example.Missing"));
        e = assertThrows(IllegalArgumentException.class, () ->
            ConfigurablePropertyManager.buildConfigurablePropertyMap(String.class, KEY));
        assertTrue(e.getMessage().contains("CONFIGURABLE_PROPERTIES"));
    }

    @Test
    void encryptsAndDecryptsWithDesedeAndDes() {
        for (String scheme : Arrays.asList("DESede", "DES")) {
            StringEncrypter encrypter = new StringEncrypter(scheme, "a key of at least 24 characters");
            String encrypted = encrypter.encrypt("pässword");
            assertNotEquals("pässword", encrypted);
            assertEquals("pässword", encrypter.decrypt(encrypted));
            assertEquals("", encrypter.decrypt(encrypter.encrypt(null)));
        }
    }

    @Test
    void encryptionKeysUnder24CharactersAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> new StringEncrypter("DESede", "23 characters, no more."));
        assertThrows(IllegalArgumentException.class, () -> new StringEncrypter("DESede", null));
        assertThrows(CryptoException.class, () -> new StringEncrypter("AES", KEY));
    }

    @Test
    void hashesWithASeedAndMakesSalts() {
        StringDigester digester = new StringDigester();
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", digester.hash(""));
        String seeded = new StringDigester("SHA-256", "seed").hash("text");
        assertEquals(digester.hash("seedtext"), seeded);
        List<String> salts = Arrays.asList(digester.salt(), digester.salt());
        assertNotEquals(salts.get(0), salts.get(1));
        assertTrue(salts.get(0).matches("[0-9a-f]{64}"));
    }
}
