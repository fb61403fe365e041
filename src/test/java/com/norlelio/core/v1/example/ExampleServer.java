/*
 * Runs an HTTP server that reports who is signed on, set up entirely from the command line. main
 * loads or builds the named authenticator's settings, merges the name=value arguments into them
 * and writes the file back. It then creates the authenticator reflectively and initializes it with
 * those settings and a store over the users file's passwords. Each request then goes to
 * IdentityServlet, which checks the route, asks the authenticator for an identity and renders it.
 */
package com.norlelio.core.v1.example;

import com.norlelio.core.v1.authentication.Authenticator;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.BasicIdentity;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.config.ConfigurablePropertyManager;
import com.norlelio.core.v1.config.ConfigurablePropertyMap;
import com.norlelio.core.v1.config.PropertyManager;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.core.v1.web.ActionRequest;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Example of the library in use, the caller's part and no more: serves GET (and POST) /app/identity
 * on a port of this machine, signed on by the authenticator named on the command line.
 * Arguments: PORT AUTHENTICATOR_CLASS SETTINGS_FILE USERS_FILE ["Setting Name=value" ...]
 */
public class ExampleServer {

    public static void main(String[] args) throws Exception {
        String className = args[1];
        String settingsFile = args[2];
        String key = StringEncrypter.DEFAULT_ENCRYPTION_KEY;
        // An existing settings file is loaded; otherwise a map is built from the class name, path
        // and key, so the next steps have settings to merge into either way.
        ConfigurablePropertyMap settings = new File(settingsFile).exists()
            ? ConfigurablePropertyManager.loadProperties(className, settingsFile, key)
            : ConfigurablePropertyManager.buildConfigurablePropertyMap(className, settingsFile, key);
        Map<String, String> values = new LinkedHashMap<>();
        // Arguments from index 4 on are split at the first '=', so "Base Url=a=b" gives name "Base
        // Url" and value "a=b"; an argument without '=' makes substring(0, -1) throw, and a
        // repeated name keeps its last value.
        for (int i = 4; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            values.put(args[i].substring(0, equals), args[i].substring(equals + 1));
        }
        // Merging and writing happen before the authenticator exists, so the value map handed to
        // initialize already holds the command-line values.
        ConfigurablePropertyManager.writeProperties(settings.setValues(values), settingsFile);

        // The class needs a public no-argument constructor and must implement Authenticator, or
        // reflection or the cast throws and main ends.
        Authenticator authenticator = (Authenticator)Class.forName(className).getConstructor().newInstance();
        authenticator.initialize(settings.getValueMap(), new UsersFileStore(PropertyManager.loadProperties(args[3])));

        // Binds only the localhost address; a port that is not a number makes parseInt throw
        // before the server starts.
        Server server = new Server(new InetSocketAddress("localhost", Integer.parseInt(args[0])));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new IdentityServlet(authenticator)), "/app/*");
        server.setHandler(context);
        server.start();
        System.out.println("Serving http://localhost:" + args[0] + "/app/identity with " + className);
        server.join();
    }

    /** Answers the signed-on identity in JSON, XML or text by the Accept header. */
    static class IdentityServlet extends HttpServlet {
        private final Authenticator authenticator;

        IdentityServlet(Authenticator authenticator) {
            this.authenticator = authenticator;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) {
            ActionRequest action = new ActionRequest(request, response);
            if (!action.routeMatches("GET /identity") && !action.routeMatches("POST /identity")) {
                action.renderError(404, "No route for " + action.getMethod() + " " + action.getRoute());
                return;
            }
            Identity identity;
            try {
                identity = authenticator.authenticate(request);
            } catch (AuthenticatorException e) {
                action.renderError(401, e);
                return;
            }
            // A failed authentication and a missing identity both give 401; otherwise JSON is
            // tried before XML, and plain text is the fallback.
            if (identity == null) {
                action.renderError(401, "Not signed on");
            } else if (action.acceptsJson()) {
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("id", identity.getId());
                result.put("name", identity.getName());
                result.put("properties", identity.getProperties());
                action.renderJson(result);
            } else if (action.acceptsXml()) {
                Document document = XmlUtils.newDocument();
                // appendChild returns the node it added, so the cast yields the root to set
                // attributes on; each property becomes a property element named by its key and
                // holding its value.
                Element root = (Element)document.appendChild(document.createElement("identity"));
                root.setAttribute("id", identity.getId());
                root.setAttribute("name", identity.getName());
                for (Map.Entry<String, String> property : identity.getProperties().entrySet()) {
                    Element element = (Element)root.appendChild(document.createElement("property"));
                    element.setAttribute("name", property.getKey());
                    element.setTextContent(property.getValue());
                }
                action.renderXml(document);
            } else {
                action.renderText(identity.getId() + " (" + identity.getName() + ") " + identity.getProperties());
            }
        }
    }

    /** The caller's identity store: the users file's username=password lines. */
    static class UsersFileStore implements IdentityStore {
        private final Map<String, String> passwords;

        UsersFileStore(Map<String, String> passwords) {
            this.passwords = passwords;
        }

        public void initialize(Map<String, String> properties) { }

        public Identity login(String username, String password) throws AuthenticatorException {
            // A null password is rejected first; an unknown username gets null from the map, which
            // equals no password, so it fails with the same message as a wrong password.
            if (password == null || !password.equals(passwords.get(username))) {
                throw new AuthenticatorException("Invalid username or password");
            }
            return lookup(username);
        }

        public void logout(Identity identity) { }

        public Identity lookup(String username) {
            // The username fills both BasicIdentity arguments, and a name absent from the file
            // gives null rather than an exception.
            return passwords.containsKey(username) ? new BasicIdentity(username, username) : null;
        }
    }
}
