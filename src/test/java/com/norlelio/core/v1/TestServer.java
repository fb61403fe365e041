package com.norlelio.core.v1;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Embedded Jetty that runs one action for every request under /ctx/app/*, and an HTTP client
 * that keeps its cookies and does not follow redirects.
 */
public class TestServer implements AutoCloseable {

    public interface Action {
        Object run(HttpServletRequest request, HttpServletResponse response) throws Exception;
    }

    /** What the last action returned or threw. */
    public volatile Object result;

    private final Server server = new Server(new InetSocketAddress("localhost", 0));
    private final CloseableHttpClient client = HttpClients.custom().disableRedirectHandling().build();

    public TestServer(Action action) throws Exception {
        this(action, null);
    }

    /** With a security handler, the container authenticates requests before the action runs. */
    public TestServer(Action action, SecurityHandler security) throws Exception {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/ctx");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) {
                try {
                    result = action.run(request, response);
                } catch (Exception e) {
                    result = e;
                }
            }
        }), "/app/*");
        if (security != null) {
            context.setSecurityHandler(security);
        }
        server.setHandler(context);
        server.start();
    }

    public String url(String path) {
        return "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() +
            "/ctx/app" + path;
    }

    /** Sends the request and answers its status line, headers and body as "status\nheaders\n\nbody". */
    public String send(HttpUriRequest request) throws IOException {
        HttpResponse response = client.execute(request);
        StringBuilder result = new StringBuilder().append(response.getStatusLine().getStatusCode());
        for (org.apache.http.Header header : response.getAllHeaders()) {
            result.append('\n').append(header.getName()).append(": ").append(header.getValue());
        }
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
        return result.append("\n\n").append(body).toString();
    }

    @Override
    public void close() throws Exception {
        client.close();
        server.stop();
    }
}
