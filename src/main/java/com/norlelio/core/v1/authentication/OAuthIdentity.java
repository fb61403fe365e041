package com.norlelio.core.v1.authentication;

/**
 * Identity signed on through an OAuth provider, holding the tokens it issued.
 */
public class OAuthIdentity extends BasicIdentity {

    private String accessToken;
    private String refreshToken;
    private Long expiration;

    public OAuthIdentity(String id) {
        super(id);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * The token's lifetime in seconds, as the provider's expires_in gave it.
     */
    public Long getExpiration() {
        return expiration;
    }

    public void setExpiration(Long expiration) {
        this.expiration = expiration;
    }
}
