package com.norlelio.core.v1.crypto;

import java.lang.management.ManagementFactory;
import java.security.MessageDigest;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;

public class StringDigester {
    // Global constants
    public static final String CHARSET = "UTF8";
    
    public static final String SHA256_DIGEST_SCHEME = "SHA-256";
    
    // Default values
    public static final String DEFAULT_DIGEST_SCHEME = SHA256_DIGEST_SCHEME;
    public static final String DEFAULT_SEED = "";
     
    ////////////////////////////////////////////////////////////////////////////
    // Private member variables
    ////////////////////////////////////////////////////////////////////////////
    private String seed;
    private MessageDigest digest;
    
    public StringDigester() throws CryptoException {
        this(DEFAULT_DIGEST_SCHEME, DEFAULT_SEED);
    }

    public StringDigester(String digestScheme) throws CryptoException {
        this(digestScheme, DEFAULT_SEED);
    }

    public StringDigester(String digestScheme, String seed) throws CryptoException {
    	this.seed = seed;
        try {
        	if (SHA256_DIGEST_SCHEME.equals(digestScheme)) {
                digest = MessageDigest.getInstance(SHA256_DIGEST_SCHEME);
            } else {
        		throw new IllegalArgumentException("Encryption scheme not supported: " + digestScheme);
        	}
        } catch (Exception e) {
            throw new CryptoException("Unable to initialize StringEncrypter", e);
        }
    }

    /**
     * Gets the seed currently being used.
     */
    public String getSeed() {
        return seed;
    }
    
    /**
     * Sets the seed that will be used when hashing.  Note that this must be
     * the same value for hashing to produce the same results.
     * @param seed
     */
    public void setSeed(String seed) {
        this.seed = seed;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Public instance methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Hashes the string using a hashing algorithm and Hex encoding.
     * 
     * @param plaintext
     *            The plain text to be hashed.
     * @throws CryptoException
     *             If a hashing error occurs.
     */
    public String hash(String plaintext) throws CryptoException {
        try {
            byte[] hashBytes = digest.digest((seed + plaintext).getBytes(CHARSET));

            // The output is hex encoded so all characters survive.
            return Hex.encodeHexString(hashBytes);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }
    
    /**
     * Generates a salt hash value to use for hashing.
     * @throws CryptoException
     *            If a hashing error occurs.
     */
    public String salt() throws CryptoException {
        String runtimeId = ManagementFactory.getRuntimeMXBean().getName();
        String threadId = String.valueOf(Thread.currentThread().getId());
        String timestamp = String.valueOf(new Date().getTime());
        String rand = String.valueOf(Math.random());
        
        return hash(runtimeId + threadId + timestamp + rand);
    }
}
