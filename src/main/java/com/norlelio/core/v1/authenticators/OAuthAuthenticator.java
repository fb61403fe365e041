/*
 * Exchanges an OAuth authorization code from an incoming request for tokens at a configured token
 * endpoint, and can confirm the access token at a check-token endpoint to learn the username. It
 * then builds an OAuthIdentity, fills it from an IdentityStore, and attaches the tokens.
 * initialize must run before authenticate or deauthenticate, because it supplies the property map
 * and the store those methods read. The setting names in Properties are both the keys of that map
 * and the names used in CONFIGURABLE_PROPERTIES.
 */
package com.norlelio.core.v1.authenticators;

import com.norlelio.core.v1.authentication.Authenticator;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.BasicIdentity;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.authentication.OAuthIdentity;
import com.norlelio.core.v1.config.ConfigurableProperty;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class OAuthAuthenticator implements Authenticator {
    
    /*--------------------------------------------------------------------------------------------
     *     PROPERTIES
     *--------------------------------------------------------------------------------------------*/
    
    private static final Logger logger = Logger.getLogger(OAuthAuthenticator.class);
    
    /**
     * Each constant is used twice: as a lookup key into the map given to initialize, and as the
     * display name of the matching ConfigurableProperty.
     */
    public static class Properties {
        public static final String PROVIDER_NAME = "Provider Name";
        public static final String AUTO_REDIRECT = "Auto Redirect Login";
        public static final String AUTHORIZE_ENDPOINT = "Authorize Endpoint";
        public static final String TOKEN_ENDPOINT  = "Token Endpoint";
        public static final String CHECK_TOKEN_ENDPOINT  = "Check Token Endpoint"; 
        public static final String LOGOUT_REDIRECT_LOCATION = "Logout Redirect Location";
        public static final String CLIENT_ID = "Client Id";
        public static final String CLIENT_SECRET = "Client Secret";
        public static final String REDIRECT_URI = "Redirect URI";
        public static final String SCOPE = "Scope";
    }
    
    /**
     * Built once in the static block below. Of these settings, authenticate reads only the token
     * endpoint, the check token endpoint, the redirect URI, the client id and the client secret;
     * this class never reads the others. Auto Redirect is limited to "Yes" or "No" and defaults to
     * "No". The client secret is flagged as sensitive.
     */
    public static ConfigurableProperty[] CONFIGURABLE_PROPERTIES;
    static {
        CONFIGURABLE_PROPERTIES = new ConfigurableProperty[] {
            new ConfigurableProperty(Properties.PROVIDER_NAME)
                .setIsRequired(true)
                .setDescription("Recognizable name that will go on the OAuth login button (ie. A name of Kinetic Request will have the button text " +
                    "'Login with Kinetic Request')"),
            new ConfigurableProperty(Properties.AUTO_REDIRECT).setIsRequired(true)
                .setDescription("If 'Yes', Task automatically redirects to the authorize endpoint. If 'No', " +
                    "Task's login page will show with a link to login with the configured OAuth provider.")
                .setPossibleValues("Yes", "No")
                .setValue("No"),
            new ConfigurableProperty(Properties.AUTHORIZE_ENDPOINT).setIsRequired(true)
                .setDescription("Endpoint to authorize an OAuth application for the OAuth provider (ie. http://acme.com/kinetic/acme/app/oauth/authorize).")
                .setValue("http://localhost:8080/kinetic/acme/app/oauth/authorize"),
            new ConfigurableProperty(Properties.TOKEN_ENDPOINT).setIsRequired(true)
                .setDescription("Endpoint to retrieve a token for the OAuth provider (ie. http://acme.com/kinetic/acme/app/oauth/token).")
                .setValue("http://localhost:8080/kinetic/acme/app/oauth/token"),
            new ConfigurableProperty(Properties.CHECK_TOKEN_ENDPOINT)
                .setDescription("Endpoint to validate a retrieved token for the OAuth provider. The token that is being validated will be " + 
                    "added to the end of the endpoint(ie. http://acme.com/kinetic/acme/app/oauth/check_token?token=). If left blank, token won't" +
                    " be validated.")
                .setValue("http://localhost:8080/kinetic/acme/app/oauth/check_token?token="),
            new ConfigurableProperty(Properties.LOGOUT_REDIRECT_LOCATION)
                .setDescription("Location that Kinetic Task will redirect a user to after logging out of the application. If not set, Task will " + 
                    "redirect to the Kinetic Task login page by default."),
            new ConfigurableProperty(Properties.CLIENT_ID).setIsRequired(true)
                .setDescription("Client Id for the configured OAuth Client"),
            new ConfigurableProperty(Properties.CLIENT_SECRET).setIsRequired(true).setIsSensitive(true)
                .setDescription("Client Secret for the configured OAuth Client"),
            new ConfigurableProperty(Properties.REDIRECT_URI).setIsRequired(true)
                .setDescription("Redirect URI for the configured OAuth Client (ie. http://acme.com/kinetic-task/oauth)"),
            new ConfigurableProperty(Properties.SCOPE)
                .setDescription("Scope for the configured OAuth Client"),
        };
    }
    
    /*--------------------------------------------------------------------------------------------
     *     FIELDS
     *--------------------------------------------------------------------------------------------*/
    
    private IdentityStore identityStore;
    /**
     * Held by reference exactly as passed to initialize. It stays null until initialize runs, so
     * authenticate cannot be called before it.
     */
    private Map<String,String> properties;
    
    /*==========================================================================================*/
    
    public void initialize(final Map<String,String> properties, final IdentityStore identityStore) {
        this.identityStore = identityStore;
        this.properties = properties;
    }
    
    /**
     * Runs two blocking HTTP calls in order. First a POST to the token endpoint, then, if
     * configured, a GET to the check token endpoint. Each call uses its own client, which is shut
     * down when the call ends. Any connection failure or non-200 status ends the method with
     * AuthenticatorException, and no identity is returned.
     */
    public Identity authenticate(HttpServletRequest request)
        throws AuthenticatorException {
        
        // To set up client for the post.
        HttpClient tokenClient = new DefaultHttpClient();
        
        // Create the POST object and add the parameters
        HttpPost post = new HttpPost(properties.get(Properties.TOKEN_ENDPOINT));
        // These are the form fields of the authorization code grant; the code is whatever the
        // provider placed in the request's "code" parameter.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("grant_type", "authorization_code"));
        params.add(new BasicNameValuePair("code", request.getParameter("code")));
        params.add(new BasicNameValuePair("redirect_uri", properties.get(Properties.REDIRECT_URI)));
        params.add(new BasicNameValuePair("client_id", properties.get(Properties.CLIENT_ID)));
        params.add(new BasicNameValuePair("client_secret", properties.get(Properties.CLIENT_SECRET)));
        
        try {
            // The UrlEncodedFormEntity constructor declares UnsupportedEncodingException, so it is
            // wrapped here in AuthenticatorException.
            post.setEntity(new UrlEncodedFormEntity(params));
        } catch (UnsupportedEncodingException e) {
            throw new AuthenticatorException("Unable to encode the parameters when attempting to retrieve token", e);
        }
        
        // To create the Base 64 encoded client ID and secret pair
        String creds = properties.get(Properties.CLIENT_ID) + ":" + properties.get(Properties.CLIENT_SECRET);
        // The client credentials go both in the form body and in an HTTP Basic header, so
        // providers that accept either style work. For id "app" and secret "s3", "app:s3" encodes
        // to "YXBwOnMz". getBytes uses the platform default charset.
        byte[] basicAuthBytes = Base64.encodeBase64(creds.getBytes());
        String base64ClientIdSecret = new String(basicAuthBytes);
        post.setHeader("Authorization","Basic " + base64ClientIdSecret);
        
        // Execute the request and parse the data
        HttpResponse tokenResponse;
        String tokenOutput = "";
        try {
            // The body is read inside the try, so an IOException while reading it is wrapped the
            // same way as a failed connection.
            tokenResponse = tokenClient.execute(post);
            tokenOutput = EntityUtils.toString(tokenResponse.getEntity());
        } catch (IOException e) {
            throw new AuthenticatorException("Unable to make a connection to the OAuth Provider", e);
        } finally {
            // Shutdown happens whether or not the call succeeded; the body has already been copied
            // into a String, so nothing is lost.
            tokenClient.getConnectionManager().shutdown();
        }
        
        // Throws an error if the response status code is not a 200
        if (tokenResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            // The status is checked only after the body has been read; a non-200 body is discarded
            // without being logged.
            throw new AuthenticatorException("Unable to retrieve an Access Token");
        }
        
        // Retrieve the required information from the json object
        JSONObject tokenJson = (JSONObject)JSONValue.parse(tokenOutput);
        // json-simple returns JSON integers as Long, hence the cast on expires_in; a key missing
        // from the response yields null.
        String accessToken = (String)tokenJson.get("access_token");
        String refreshToken = (String)tokenJson.get("refresh_token");
        Long expiration = (Long)tokenJson.get("expires_in");
        
        // To validate the retrieved token if the check token endpoint was set
        String username = "identity-store-not-configured";
        // When the check token endpoint is empty, no validation happens, and the fixed placeholder
        // username is what gets looked up in the store and used as the identity id.
        if (!properties.get(Properties.CHECK_TOKEN_ENDPOINT).isEmpty()) {
            // To set up client for the get.
            HttpClient checkTokenClient = new DefaultHttpClient();
            // The token is appended as-is, so the configured URL must end with its query key. For
            // example, ".../check_token?token=" plus "abc" gives ".../check_token?token=abc".
            HttpGet get = new HttpGet(properties.get(Properties.CHECK_TOKEN_ENDPOINT) + accessToken);
            // The same Basic credentials header built for the token request is reused here.
            get.setHeader("Authorization", "Basic " + base64ClientIdSecret);
            
            // Execute the request and parse the data
            HttpResponse checkTokenResponse;
            String checkTokenOutput = "";
            try {
                checkTokenResponse = checkTokenClient.execute(get);
                checkTokenOutput = EntityUtils.toString(checkTokenResponse.getEntity());
            } catch (IOException e) {
                throw new AuthenticatorException("Unable to make a connection to the OAuth Provider", e);
            } finally {
                // As with the token call, this client is closed after its one request, whether it
                // succeeded or not.
                checkTokenClient.getConnectionManager().shutdown();
            }
            
            // Throws an error if the response status code is not a 200
            if (checkTokenResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new AuthenticatorException("Unable to validate the retreived Access Token");
            }
            
            // Get the username of the logged in user
            JSONObject checkTokenJson = (JSONObject)JSONValue.parse(checkTokenOutput);
            // Only the "username" field of the validation response is used; if it is absent,
            // username becomes null.
            username = (String)checkTokenJson.get("username");
        }
        
        // Use the identity store to look up information on the user 
        OAuthIdentity identity = new OAuthIdentity(username);
        // A null lookup result leaves the identity with only its id. Otherwise the name and
        // properties are copied, and the group names are copied too when the result is a
        // BasicIdentity.
        Identity retrievedIdentity = identityStore.lookup(username);
        if (retrievedIdentity != null) {
            identity.setName(retrievedIdentity.getName());
            if (retrievedIdentity instanceof BasicIdentity) {
                identity.setGroupNames(((BasicIdentity)retrievedIdentity).getGroupNames());
            }
            identity.setProperties(retrievedIdentity.getProperties());
        }
        
        // Set tokens and expiration from the initial retrieval
        identity.setAccessToken(accessToken);
        // The tokens are set after the store data on every path, so the store cannot override
        // them.
        identity.setRefreshToken(refreshToken);
        identity.setExpiration(expiration);
        
        return identity;
    }

    /**
     * Only the identity store is told about the logout; no request is sent to the OAuth provider.
     * With no store, the method does nothing.
     */
    public void deauthenticate(Identity identity)
        throws AuthenticatorException {
        if (identityStore != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Deauthenticating '"+identity.getId()+"'");
            }
            identityStore.logout(identity);
        }
    }

    /**
     * Identifies this authenticator as the OAuth kind to callers that choose behavior by type.
     */
    public Type getType() {
        return Authenticator.Type.OAuth;
    }
}
