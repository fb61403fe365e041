/*
 * STAND-IN, not part of the library: a plain stand-in for an OAuth 2 provider, a sign-in service
 * that is not rebuilt here. OAuthAuthenticator's tests and the example sign on against it, on this
 * machine, with the JDK's own HTTP server:
 *   GET  /oauth/authorize?redirect_uri=...&username=...  redirects to redirect_uri with a one-time
 *        code for that user (the username stands in for the provider's login page);
 *   POST /oauth/token  trades a code it issued, once, for access_token, refresh_token and
 *        expires_in, for the client id and secret it was started with;
 *   GET  /oauth/check_token?token=...  answers {"username": ...} for a token it issued.
 * Anything else gets an error status with a JSON error body. Start it with
 *   java stubs/oauth/OAuthProviderStub.java PORT CLIENT_ID CLIENT_SECRET
 */
package oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthProviderStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("OAuth provider stand-in at http://localhost:" +
            server.getAddress().getPort() + "/oauth/");
    }

    /** Starts the provider on the port (0 for a free one) of this machine's loopback address. */
    public static HttpServer start(int port, String clientId, String clientSecret) throws IOException {
        Map<String, String> usernamesByCode = new ConcurrentHashMap<>();
        Map<String, String> usernamesByToken = new ConcurrentHashMap<>();
        String clientAuthorization = "Basic " + Base64.getEncoder().encodeToString(
            (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        server.createContext("/oauth/authorize", exchange -> {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            String redirectUri = query.get("redirect_uri");
            String username = query.get("username");
            if (redirectUri == null || username == null) {
                answer(exchange, 400, "{\"error\":\"invalid_request\"}");
                return;
            }
            String code = UUID.randomUUID().toString();
            usernamesByCode.put(code, username);
            exchange.getResponseHeaders().set("Location", redirectUri +
                (redirectUri.contains("?") ? "&" : "?") + "code=" + code);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });

        server.createContext("/oauth/token", exchange -> {
            Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()),
                StandardCharsets.UTF_8));
            String code = form.get("code");
            String username;
            if (!"POST".equals(exchange.getRequestMethod()) ||
                !clientAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization")) ||
                !clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
                answer(exchange, 401, "{\"error\":\"invalid_client\"}");
            } else if (!"authorization_code".equals(form.get("grant_type")) || code == null ||
                (username = usernamesByCode.remove(code)) == null) {
                answer(exchange, 400, "{\"error\":\"invalid_grant\"}");
            } else {
                String accessToken = UUID.randomUUID().toString();
                usernamesByToken.put(accessToken, username);
                answer(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"" +
                    UUID.randomUUID() + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
            }
        });

        server.createContext("/oauth/check_token", exchange -> {
            String token = parse(exchange.getRequestURI().getRawQuery()).get("token");
            String username = token == null ? null : usernamesByToken.get(token);
            if (username == null) {
                answer(exchange, 400, "{\"error\":\"invalid_token\"}");
            } else {
                answer(exchange, 200, "{\"username\":\"" +
                    username.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
            }
        });

        server.start();
        return server;
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                result.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return result;
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = input.read(buffer)) != -1; ) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
