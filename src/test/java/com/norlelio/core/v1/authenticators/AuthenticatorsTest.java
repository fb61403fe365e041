package com.norlelio.core.v1.authenticators;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.norlelio.core.v1.TestServer;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.BasicIdentity;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.authentication.IntegratedIdentity;
import com.norlelio.core.v1.authentication.OAuthIdentity;
import com.norlelio.core.v1.config.ConfigurablePropertyManager;
import com.norlelio.core.v1.config.ConfigurablePropertyMap;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.sun.net.httpserver.HttpServer;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpServletRequest;

import oauth.OAuthProviderStub;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;
import org.junit.jupiter.api.Test;

class AuthenticatorsTest {

    /** The caller's identity store: alice, with the password "wonderland", is the one user. */
    static class Store implements IdentityStore {
        final List<String> loggedOut = new ArrayList<>();

        public void initialize(Map<String, String> properties) { }

        public Identity login(String username, String password) throws AuthenticatorException {
            Identity identity = "wonderland".equals(password) ? lookup(username) : null;
            if (identity != null) {
                return identity;
            }
            throw new AuthenticatorException("Invalid credentials for " + username);
        }

        public void logout(Identity identity) {
            loggedOut.add(identity.getId());
        }

        public Identity lookup(String username) {
            if (!"alice".equals(username)) {
                return null;
            }
            BasicIdentity identity = new IntegratedIdentity("alice", "Alice Liddell");
            identity.setGroupNames(Arrays.asList("Staff", "Readers"));
            identity.setProperty("Email", "alice@example.com");
            return identity;
        }
    }

    final Store store = new Store();

    static ConfigurablePropertyMap settings(Class type) {
        return ConfigurablePropertyManager.buildConfigurablePropertyMap(type,
            StringEncrypter.DEFAULT_ENCRYPTION_KEY);
    }

    static HttpPost form(String url, String... namesAndValues) throws Exception {
        HttpPost post = new HttpPost(url);
        List<BasicNameValuePair> fields = new ArrayList<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            fields.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        post.setEntity(new UrlEncodedFormEntity(fields));
        return post;
    }

    @Test
    void logsInFromTheLoginAndPasswordParametersAndLogsOut() throws Exception {
        LoginAuthenticator authenticator = new LoginAuthenticator();
        authenticator.initialize(settings(LoginAuthenticator.class).getValueMap(), store);
        try (TestServer server = new TestServer((req, resp) -> authenticator.authenticate(req))) {
            server.send(form(server.url("/login"), "login", "alice", "password", "wonderland"));
            Identity identity = (Identity)server.result;
            assertEquals("Alice Liddell", identity.getName());
            assertEquals("Yes", identity.getProperty("Integrated"));

            server.send(form(server.url("/login"), "login", "alice", "password", "guess"));
            assertEquals("Invalid credentials for alice", ((AuthenticatorException)server.result).getMessage());
            server.send(form(server.url("/login"), "password", "wonderland"));
            assertNull(server.result);

            authenticator.deauthenticate(identity);
            assertEquals(Collections.singletonList("alice"), store.loggedOut);
        }
    }

    @Test
    void proxySignOnFromAHeaderACookieOrTheRemoteUser() throws Exception {
        ProxyAuthenticator authenticator = new ProxyAuthenticator();
        ConfigurablePropertyMap settings = settings(ProxyAuthenticator.class);
        authenticator.initialize(settings.getValueMap(), store);
        try (TestServer server = new TestServer((req, resp) -> authenticator.authenticate(req))) {
            HttpGet get = new HttpGet(server.url("/"));
            get.setHeader("X-Login", "alice");
            server.send(get);
            assertEquals("alice@example.com", ((Identity)server.result).getProperty("Email"));

            authenticator.initialize(settings.setValue("Authentication Strategy", "Cookie")
                .setValue("Cookie Name", "SSO").getValueMap(), store);
            server.send(get);
            assertNull(server.result);
            get.setHeader("Cookie", "OTHER=bob; SSO=alice");
            server.send(get);
            assertEquals("alice", ((Identity)server.result).getId());
        }

        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        UserStore users = new UserStore();
        users.addUser("alice", Credential.getCredential("container-password"), new String[] {"user"});
        HashLoginService loginService = new HashLoginService("test");
        loginService.setUserStore(users);
        security.setLoginService(loginService);
        security.setAuthenticator(new BasicAuthenticator());
        Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "user");
        constraint.setAuthenticate(true);
        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setConstraint(constraint);
        mapping.setPathSpec("/*");
        security.addConstraintMapping(mapping);
        authenticator.initialize(settings.setValue("Authentication Strategy", "Remote User").getValueMap(), store);
        try (TestServer server = new TestServer((req, resp) -> authenticator.authenticate(req), security)) {
            HttpGet remoteUser = new HttpGet(server.url("/"));
            remoteUser.setHeader("Authorization", "Basic YWxpY2U6Y29udGFpbmVyLXBhc3N3b3Jk");
            server.send(remoteUser);
            assertEquals("Alice Liddell", ((Identity)server.result).getName());
        }
    }

    @Test
    void proxySignOnFromTheClientCertificatesMostSpecificName() throws Exception {
        X509Certificate certificate = mock(X509Certificate.class);
        when(certificate.getSubjectX500Principal()).thenReturn(new X500Principal("CN=alice,OU=Staff,O=Org"));
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getAttribute("javax.servlet.request.X509Certificate"))
            .thenReturn(new X509Certificate[] {certificate});

        ProxyAuthenticator authenticator = new ProxyAuthenticator();
        authenticator.initialize(settings(ProxyAuthenticator.class)
            .setValue("Authentication Strategy", "X509 Certificate").getValueMap(), store);
        assertEquals("Alice Liddell", authenticator.authenticate(request).getName());
    }

    @Test
    void proxyAdmitsUnknownIdsAsGuestsOnlyWithGuestAccessOn() throws Exception {
        ProxyAuthenticator authenticator = new ProxyAuthenticator();
        ConfigurablePropertyMap settings = settings(ProxyAuthenticator.class);
        try (TestServer server = new TestServer((req, resp) -> authenticator.authenticate(req))) {
            HttpGet get = new HttpGet(server.url("/"));
            get.setHeader("X-Login", "mallory");
            authenticator.initialize(settings.getValueMap(), store);
            server.send(get);
            assertNull(server.result);

            authenticator.initialize(settings.setValue("Guest Access Enabled", "Yes").getValueMap(), store);
            server.send(get);
            Identity guest = (Identity)server.result;
            assertEquals("mallory", guest.getId());
            assertEquals("Yes", guest.getProperty("Guest"));

            authenticator.initialize(settings.setValue("Authentication Strategy", "Kerberos").getValueMap(), store);
            server.send(get);
            assertInstanceOf(IllegalArgumentException.class, server.result);
        }
    }

    @Test
    void oauthSignOnTradesTheCodeForTokensAndFillsTheIdentityFromTheStore() throws Exception {
        HttpServer provider = OAuthProviderStub.start(0, "library-client", "client-secret");
        String endpoint = "http://localhost:" + provider.getAddress().getPort() + "/oauth/";
        OAuthAuthenticator authenticator = new OAuthAuthenticator();
        try (TestServer server = new TestServer((req, resp) -> authenticator.authenticate(req))) {
            ConfigurablePropertyMap settings = settings(OAuthAuthenticator.class)
                .setValue("Token Endpoint", endpoint + "token")
                .setValue("Check Token Endpoint", endpoint + "check_token?token=")
                .setValue("Client Id", "library-client")
                .setValue("Client Secret", "client-secret")
                .setValue("Redirect URI", server.url("/oauth"));
            authenticator.initialize(settings.getValueMap(), store);

            // The browser signs in at the provider and follows its redirect back with a code.
            String redirect = server.send(new HttpGet(endpoint + "authorize?username=alice&redirect_uri=" +
                server.url("/oauth")));
            String location = redirect.replaceAll("(?s).*\nLocation: (\\S+).*", "$1");
            server.send(new HttpGet(location));
            OAuthIdentity identity = (OAuthIdentity)server.result;
            assertEquals("alice", identity.getId());
            assertEquals("Alice Liddell", identity.getName());
            assertEquals(Arrays.asList("Staff", "Readers"), identity.getGroupNames());
            assertEquals("alice@example.com", identity.getProperty("Email"));
            assertNotNull(identity.getAccessToken());
            assertNotNull(identity.getRefreshToken());
            assertEquals(3600L, identity.getExpiration());

            // The code was used once; a second trade, or any code the provider did not issue, fails.
            server.send(new HttpGet(location));
            assertInstanceOf(AuthenticatorException.class, server.result);
            server.send(new HttpGet(server.url("/oauth?code=forged")));
            assertInstanceOf(AuthenticatorException.class, server.result);
            authenticator.initialize(settings.setValue("Check Token Endpoint", "").getValueMap(), store);
            server.send(new HttpGet(server.url("/oauth?code=forged")));
            assertEquals("Unable to retrieve an Access Token", ((AuthenticatorException)server.result).getMessage());

            authenticator.deauthenticate(identity);
            assertEquals(Collections.singletonList("alice"), store.loggedOut);
        } finally {
            provider.stop(0);
        }
    }
}
