package com.norlelio.core.v1.authentication;

/**
 * Checked exception for failures in authenticators and identity stores; the two-argument form
 * keeps the underlying cause.
 */
public class AuthenticatorException extends Exception {

    /**
     * Constructs a authenticator exception with the specified detail message.
     *
     * @param message the detail message.
     */
    public AuthenticatorException(String message) {
        super(message);
    }

    /**
     * Constructs a authenticator exception with the specified detail message 
     * & embedded exception.
     *
     * @param message the detail message.
     * @param e the embedded exception.
     */
    public AuthenticatorException(String message,Exception e) {
        super(message,e);
    }
}
