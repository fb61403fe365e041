/*
 * Drives ActionRequest through real HTTP requests: act is the handler given to one TestServer,
 * which is started before all tests and closed after them. act either renders a reply or returns
 * what it read. Tests match a rendered reply as text laid out as status, headers, a blank line and
 * the body, and take a returned value from server.result. Each test pairs its requests with the
 * branch of act they reach, covering routing, rendering by Accept header, body reading, request
 * values and session carry-over.
 */
package com.norlelio.core.v1.web;

import static org.junit.jupiter.api.Assertions.*;

import com.norlelio.core.v1.TestServer;
import com.norlelio.core.v1.utils.XmlUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.simple.parser.ParseException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class ActionRequestTest {

    static TestServer server;

    /** The servlet: routes each request through ActionRequest; the test reads what it returned. */
    static Object act(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionRequest action = new ActionRequest(request, response);
        // Routes are tried in this order and the first match wins; a method-prefixed route matches
        // only that method, so a plain POST /users/7 falls to the final 404 while a POST with
        // _method=DELETE reaches the delete branch.
        if (action.routeMatches("GET /users/{id}/files/{name}")) {
            action.renderJson(action.getRouteParametersMap());
        } else if (action.routeMatches("DELETE /users/{id}")) {
            action.renderText(202, "deleted " + action.getRouteParameter("id") + " " + action.isDelete());
        } else if (action.routeMatches("/")) {
            action.renderText("home");
        } else if (action.routeMatches("/page")) {
            // Reached by the forward from renderJsp("/app/page"); the test expects the attribute
            // to hold that target path and the servlet path to be /app.
            action.renderText("page " + action.getAttribute("kd-target-jsp") + " " + action.getServletPath());
        } else if (action.routeMatches("/render/{type}")) {
            String type = action.getRouteParameter("type");
            if (type.equals("json")) {
                action.renderJson(201, Collections.singletonMap("ajax", action.isAjax()));
            } else if (type.equals("xml")) {
                Document document = XmlUtils.newDocument();
                document.appendChild(document.createElement("ok")).setTextContent("yes & no");
                action.renderXml(document);
            } else if (type.equals("jsp")) {
                action.renderJsp("/app/page");
            } else if (type.equals("redirect")) {
                action.redirectTo("done");
            } else {
                // getStatus hands back the 409 just set, and the error carries the exception's
                // message, which the tests check escaped for each format.
                action.setStatus(409);
                action.renderError(action.getStatus(), new IllegalStateException("Conflict <here>"));
            }
        } else if (action.routeMatches("POST /body/{kind}")) {
            String kind = action.getRouteParameter("kind");
            // bytes, text and json each pick a body reader, and any other kind reads multipart
            // form data; the value is returned so the test can inspect it.
            return kind.equals("bytes") ? action.getBodyContent() : kind.equals("text") ?
                action.getBodyStringContent() : kind.equals("json") ? action.getBodyJsonContent() :
                action.getMultipartFormData();
        } else if (action.routeMatches("/request")) {
            Map<String, Object> seen = new LinkedHashMap<>();
            seen.put("cookie", action.getCookieValue("flavour"));
            seen.put("header", action.getHeader("X-Trace"));
            seen.put("tags", action.getParameters("tag"));
            seen.put("remote", action.getRemoteAddress());
            seen.put("uri", action.getContextRelativeUri() + " " + action.getRequestUri());
            // Both values hold CR and LF, yet the test expects the cookie to arrive as mint and
            // the header as onetwo, so the line breaks are dropped.
            action.setCookieValue("flavour", "mint\r\n");
            action.setHeader("X-Reply", "one\r\ntwo");
            return seen;
        } else if (action.routeMatches("/session/store")) {
            action.setSessionAttribute("user", "alice");
            action.setSessionAttributes(Collections.<String, Object>singletonMap("flash", "saved"));
            action.setAttributes(Collections.<String, Object>singletonMap("request", "only"));
            return action.getAttribute("request");
        } else if (action.routeMatches("/session/read")) {
            // Moves flash from the session into the request attributes: after /session/store the
            // first read sees saved and a session of only user=alice, and a second read sees
            // neither.
            action.loadAttributesFromSession("flash");
            return Arrays.asList(action.getAttribute("flash"), action.getSessionAttributes(),
                action.removeSessionAttribute("user"), action.getSessionAttribute("user"));
        } else {
            action.renderError(404, "No route for " + action.getMethod() + " " + action.getRoute());
        }
        return null;
    }

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(ActionRequestTest::act);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Headers come as name, value pairs, so an odd count throws on headers[i + 1].
     */
    static String get(String path, String... headers) throws Exception {
        HttpGet get = new HttpGet(server.url(path));
        for (int i = 0; i < headers.length; i += 2) {
            get.setHeader(headers[i], headers[i + 1]);
        }
        return server.send(get);
    }

    /**
     * Returns what act returned, as kept by the server, not the reply text.
     */
    static Object post(String path, String contentType, String body) throws Exception {
        HttpPost post = new HttpPost(server.url(path));
        post.setEntity(new StringEntity(body, "UTF-8"));
        post.setHeader("Content-Type", contentType);
        server.send(post);
        return server.result;
    }

    @Test
    void matchesRoutesWithAMethodPrefixTheMethodOverrideAndDecodedParameters() throws Exception {
        // a%20b%2Fc+d%C3%A9 decodes to the single name parameter "a b/c+dé": the encoded slash
        // stays inside it, + stays a plus in a path, and the JSON writer escapes the slash as \/.
        assertTrue(get("/users/7/files/a%20b%2Fc+d%C3%A9").endsWith("\n\n{\"id\":\"7\",\"name\":\"a b\\/c+dé\"}\n"));
        assertTrue(server.send(new HttpPost(server.url("/users/7?_method=DELETE"))).matches("(?s)202\n.*\n\ndeleted 7 true\n"));
        assertTrue(server.send(new HttpPost(server.url("/users/7"))).startsWith("404\n"));
        // Asking for JSON turns the 404 message into a JSON body.
        assertTrue(get("/users/7", "Accept", "application/json").matches("(?s)404\n.*\n\n\\{\"message\":\"No route for GET \\\\/users\\\\/7\"}\n"));
        assertTrue(get("").endsWith("\n\nhome\n"));
    }

    @Test
    void rendersJsonXmlTextAndPagesAndErrorsByTheAcceptHeader() throws Exception {
        assertTrue(get("/render/json", "X-Requested-With", "XMLHttpRequest").matches(
            "(?s)201\n.*Content-Type: application/json;charset=utf-8\n.*\n\n\\{\"ajax\":true}\n"));
        assertTrue(get("/render/xml").matches("(?s)200\n.*\n\n<\\?xml.*\\?><ok>yes &amp; no</ok>\n"));
        assertTrue(get("/render/jsp").endsWith("\n\npage /app/page /app\n"));
        // The relative target done is resolved against the /ctx context into an absolute Location.
        assertTrue(get("/render/redirect").matches("(?s)302\n.*Location: http://localhost:\\d+/ctx/done\n.*"));

        String json = get("/render/error", "Accept", "application/json, application/xml");
        assertTrue(json.matches("(?s)409\n.*X-Error-Message: Conflict <here>\n.*\n\n\\{\"message\":\"Conflict <here>\"}\n"), json);
        // Listing XML first and with the higher weight gives an XML body with < and > escaped;
        // text/html gives a page showing the status and its reason phrase.
        assertTrue(get("/render/error", "Accept", "application/xml;q=0.9, application/json;q=0.8")
            .endsWith("\n\n<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><message>Conflict &lt;here&gt;</message>\n"));
        String page = get("/render/error", "Accept", "text/html");
        assertTrue(page.matches("(?s)409\n.*Content-Type: text/html.*<h2>HTTP ERROR 409 Conflict</h2>.*"), page);
    }

    @Test
    void readsTheBodyAsBytesTextJsonOrMultipartFormData() throws Exception {
        assertArrayEquals("bytes é".getBytes("UTF-8"), (byte[])post("/body/bytes", "text/plain; charset=UTF-8", "bytes é"));
        // A form-encoded _body parameter supplies the body text.
        assertEquals("from the parameter", post("/body/text", "application/x-www-form-urlencoded",
            "_body=from+the+parameter"));
        Object json = post("/body/json", "application/json", "{\"z\":1,\"a\":{\"y\":[true],\"b\":null}}");
        assertEquals("{z=1, a={y=[true], b=null}}", json.toString());
        // Objects parse into LinkedHashMap, so the key order z then a survives; malformed JSON
        // leaves a ParseException as the result.
        assertEquals(LinkedHashMap.class, ((Map)json).get("a").getClass());
        assertInstanceOf(ParseException.class, post("/body/json", "application/json", "{\"z\":"));

        String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nHello\r\n" +
            "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n" +
            "Content-Type: text/plain\r\n\r\nfile body\r\n--XyZ--\r\n";
        Map<String, FileItem> items = (Map<String, FileItem>)post("/body/multipart",
            "multipart/form-data; boundary=XyZ", multipart);
        assertEquals(Arrays.asList("title", "file"), Arrays.asList(items.keySet().toArray()));
        assertEquals("a.txt", items.get("file").getName());
        assertEquals("file body", items.get("file").getString());
    }

    @Test
    void readsCookiesHeadersParametersAndTheRemoteAddress() throws Exception {
        // The _header[X-Trace] parameter supplies the header value and repeated tag parameters
        // become a list; the reply sets flavour to mint, which the next request sends back.
        String reply = get("/request?tag=a&tag=b&_header[X-Trace]=from-parameter", "Cookie", "flavour=vanilla");
        assertTrue(reply.contains("\nSet-Cookie: flavour=mint; Path=/ctx;"), reply);
        assertTrue(reply.contains("\nX-Reply: onetwo\n"), reply);
        assertEquals("{cookie=vanilla, header=from-parameter, tags=[a, b], remote=127.0.0.1, " +
            "uri=/app/request?tag=a&tag=b&_header[X-Trace]=from-parameter /ctx/app/request}", server.result.toString());

        get("/request", "X-Trace", "from-header", "X-Forwarded-For", "203.0.113.9, 10.0.0.1");
        // Here the real X-Trace header is read, a missing tag gives an empty list, and the remote
        // address is the first X-Forwarded-For entry.
        assertEquals("{cookie=mint, header=from-header, tags=[], remote=203.0.113.9, uri=/app/request /ctx/app/request}",
            server.result.toString());
    }

    @Test
    void carriesSessionValuesOverOnceToTheNextRequest() throws Exception {
        get("/session/store");
        assertEquals("only", server.result);
        get("/session/read");
        assertEquals("[saved, {user=alice}, alice, null]", server.result.toString());
        get("/session/read");
        assertEquals("[null, {}, null, null]", server.result.toString());
    }
}
