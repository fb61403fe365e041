/*
 * Encrypts strings to Base64 text and decrypts them back with DESede or DES. The constructor
 * builds one key and one Cipher, and every later call reuses them. The convenience constructors
 * fall back to DESede and the built-in default key. encrypt and decrypt each re-initialise the
 * shared Cipher before using it, so calls on one instance must not overlap across threads.
 */
package com.norlelio.core.v1.crypto;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class StringEncrypter {
    // Global constants
    public static final String CHARSET = "UTF8";
    
    public static final String DESEDE_ENCRYPTION_SCHEME = "DESede";
    public static final String DES_ENCRYPTION_SCHEME = "DES";
    
    // Default values
    public static final String DEFAULT_ENCRYPTION_SCHEME = DESEDE_ENCRYPTION_SCHEME;
    public static final String DEFAULT_ENCRYPTION_KEY = "My super secret encryption string";
    
    ////////////////////////////////////////////////////////////////////////////
    // Private member variables
    ////////////////////////////////////////////////////////////////////////////
    private String encryptionScheme;
    private SecretKey key;
    private Cipher cipher;

    public StringEncrypter() throws CryptoException {
        this(DEFAULT_ENCRYPTION_SCHEME, DEFAULT_ENCRYPTION_KEY);
    }

    public StringEncrypter(String encryptionScheme) throws CryptoException {
        this(encryptionScheme, DEFAULT_ENCRYPTION_KEY);
    }

    /**
     * The null check and the length check run before the try, so they surface as
     * IllegalArgumentException. An unsupported scheme or a JCE failure is wrapped in
     * CryptoException instead.
     */
    public StringEncrypter(String encryptionScheme, String encryptionKey) throws CryptoException {
        if (encryptionKey == null) {
            throw new IllegalArgumentException("encryption key is required");
        }
        // The key must hold at least 24 characters after trimming, even for DES. The check counts
        // characters, while the key spec reads the UTF-8 bytes of the untrimmed string.
        if (encryptionKey.trim().length() < DESedeKeySpec.DES_EDE_KEY_LEN) {
            throw new IllegalArgumentException("encryption key was less than 24 characters");
        }
        this.encryptionScheme = encryptionScheme;
        try {
            byte[] keyAsBytes = encryptionKey.getBytes(CHARSET);
            if (DESEDE_ENCRYPTION_SCHEME.equals(encryptionScheme)) {
                // DESedeKeySpec reads only the first 24 bytes of the key, so keys that agree on
                // those bytes give the same cipher.
                KeySpec keySpec = new DESedeKeySpec(keyAsBytes);
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(encryptionScheme);
                this.key = keyFactory.generateSecret(keySpec);
                // The bare scheme name leaves the mode and padding to the provider's defaults.
                // encrypt and decrypt both rely on those defaults matching.
                this.cipher = Cipher.getInstance(encryptionScheme);
            } else if (DES_ENCRYPTION_SCHEME.equals(encryptionScheme)) {
                // DESKeySpec reads only the first 8 bytes, so the rest of a longer key has no
                // effect under DES.
                KeySpec keySpec = new DESKeySpec(keyAsBytes);
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(encryptionScheme);
                this.key = keyFactory.generateSecret(keySpec);
                this.cipher = Cipher.getInstance(encryptionScheme);
            } else {
                throw new IllegalArgumentException("Encryption scheme not supported: " + encryptionScheme);
            }
        } catch (Exception e) {
            throw new CryptoException("Unable to initialize StringEncrypter", e);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Public instance methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Encrypts the string.
     * 
     * @param unencrypted
     *            The string to be encrypted.
     * @throws CryptoException
     *             If an encryption error occurs.
     */
    public String encrypt(String unencrypted) throws CryptoException {
        // A null input is encrypted as the empty string, so it still yields a non-empty Base64
        // string, and decrypt maps that back to "".
        if (unencrypted == null) {
            unencrypted = "";
        }
        if (cipher == null) {
            throw new CryptoException("Unable to encrypt a string using the " + encryptionScheme + " encryption scheme.");
        }
        try {
            // Init is repeated on every call because the same Cipher also serves decrypt and may
            // be left in the other mode.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] cleartext = unencrypted.getBytes(CHARSET);
            byte[] ciphertext = cipher.doFinal(cleartext);
            
            return Base64.encodeBase64String(ciphertext);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Decrypts the string.
     * 
     * @param encrypted
     *            The string to be decrypted.
     * @throws CryptoException
     *             If a decryption error occurs.
     */
    public String decrypt(String encrypted) throws CryptoException {
        // Null, empty or whitespace-only input returns "" without touching the cipher.
        if (StringUtils.isBlank(encrypted)) {
            return "";
        }
        if (cipher == null) {
            throw new CryptoException("Unable to decrypt a string using the " + encryptionScheme + " encryption scheme.");
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] ciphertext = Base64.decodeBase64(encrypted);
            // A wrong key or altered text typically fails here with a padding error, reported as
            // CryptoException.
            byte[] cleartext = cipher.doFinal(ciphertext);
            
            return new String(cleartext, CHARSET);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }
}
