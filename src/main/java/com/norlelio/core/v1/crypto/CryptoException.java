package com.norlelio.core.v1.crypto;

/**
 * Unchecked exception for failures in encrypting, decrypting or hashing strings; the forms
 * taking an exception keep the underlying cause.
 */
public class CryptoException extends RuntimeException {

    /**
     * Constructs a crypto exception with the specified detail message.
     *
     * @param message the detail message.
     */
    public CryptoException(String message) {
        super(message);
    }

    /**
     * Constructs a crypto exception with the specified detail message 
     * & embedded exception.
     *
     * @param message the detail message.
     * @param e the embedded exception.
     */
    public CryptoException(String message,Exception e) {
        super(message,e);
    }

    /**
     * Constructs a crypto exception from the embedded exception.
     *
     * @param e the embedded exception.
     */
    public CryptoException(Exception e) {
        super(e);
    }
}
