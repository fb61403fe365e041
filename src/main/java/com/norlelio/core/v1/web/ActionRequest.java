/*
 * Wraps one servlet request and its response so controller code can match routes, learn the method
 * and preferred response format, read the body, parameters, headers, cookies and session, and
 * render JSON, XML, text, JSP, redirects or errors. routeMatches fills the route pattern, match
 * flag and parameter map, and getRouteParameter only reads that map, so a route must be matched
 * before its parameters are read. The _method, _body and _header[...] request parameters let a
 * plain form stand in for the HTTP method, the raw body and missing headers. The render methods
 * set status and headers before writing and then flush, so each is meant to be the last step of
 * handling a request.
 */
package com.norlelio.core.v1.web;

import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.utils.XmlUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds no state of its own beyond the last route match; every other accessor reads the live
 * request or response at the moment it is called.
 */
public class ActionRequest {

    private final static Logger logger = Logger.getLogger(ActionRequest.class);

    /**
     * Standard attribute names the servlet container sets on a forwarded request, holding the URI
     * parts of the request before the forward.
     */
    public final static String FORWARD_REQUEST_URI_ATTRIBUTE = "javax.servlet.forward.request_uri";
    public final static String FORWARD_CONTEXT_PATH_ATTRIBUTE = "javax.servlet.forward.context_path";
    public final static String FORWARD_SERVLET_PATH_ATTRIBUTE = "javax.servlet.forward.servlet_path";
    public final static String FORWARD_PATH_INFO_ATTRIBUTE = "javax.servlet.forward.path_info";
    public final static String FORWARD_QUERY_STRING_ATTRIBUTE = "javax.servlet.forward.query_string";

    /**
     * Standard attribute names the container sets during an include, holding the URI parts of the
     * included resource rather than of the outer request.
     */
    public final static String INCLUDE_REQUEST_URI_ATTRIBUTE = "javax.servlet.include.request_uri";
    public final static String INCLUDE_CONTEXT_PATH_ATTRIBUTE = "javax.servlet.include.context_path";
    public final static String INCLUDE_SERVLET_PATH_ATTRIBUTE = "javax.servlet.include.servlet_path";
    public final static String INCLUDE_PATH_INFO_ATTRIBUTE = "javax.servlet.include.path_info";
    public final static String INCLUDE_QUERY_STRING_ATTRIBUTE = "javax.servlet.include.query_string";
    
    /* =====================================================================
     * Private attributes.
     * ===================================================================== */
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    
    /**
     * The full pattern, method prefix included, from the last routeMatches call; it works as the
     * cache key for that call's result.
     */
    private String routePattern;
    /**
     * Result of the last match; starts false, so a first call with a null pattern returns false
     * without matching anything.
     */
    private Boolean routeMatches = false;
    /**
     * Insertion ordered, so parameters come out in the order their placeholders appear in the
     * pattern.
     */
    private final Map<String,String> routeParametersMap = new LinkedHashMap<>();
    
    /* =====================================================================
     * Constructor.
     * ===================================================================== */
    public ActionRequest(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }
    
    /* =====================================================================
     * General helper methods.
     * ===================================================================== */
    public HttpServletRequest getServletRequest() {
        return request;
    }
    
    public HttpServletResponse getServletResponse() {
        return response;
    }
    
    /* =====================================================================
     * Route related methods.
     * ===================================================================== */
    public Map<String,String> getRouteParametersMap() {
        // Returns the field itself, not a copy, so its contents change when routeMatches is next
        // called with a different pattern.
        return routeParametersMap;
    }
    
    /* =====================================================================
     * Request type methods.
     * ===================================================================== */
    public boolean acceptsJson(){
        // True only when JSON is the earliest of the five tracked types in Accept, e.g.
        // "text/html, application/json" yields text/html and so false.
        return StringUtils.containsIgnoreCase(getAcceptPriorityString(), "application/json");
    }
    
    public boolean acceptsXml(){
        return StringUtils.containsIgnoreCase(getAcceptPriorityString(), "application/xml");
    }

    // Returns the known content type that appears first in the Accept header.
    private String getAcceptPriorityString() {
        // Fallback when Accept is missing or names none of the five types.
        String acceptPriorityString = "text/html";
        String accept = getHeader("Accept");
        if (accept == null) {
            accept = "";
        }
        accept = accept.toLowerCase();
        // Keys are the positions where each type first appears, so the sorted first key is the
        // type listed earliest; every type that is absent lands on key -1, each overwriting the
        // last.
        SortedMap<Integer,String> acceptPriorityMap = new TreeMap<Integer,String>();
        acceptPriorityMap.put(accept.indexOf("text/html"), "text/html");
        acceptPriorityMap.put(accept.indexOf("text/plain"), "text/plain");
        acceptPriorityMap.put(accept.indexOf("application/javascript"), "application/javascript");
        acceptPriorityMap.put(accept.indexOf("application/json"), "application/json");
        acceptPriorityMap.put(accept.indexOf("application/xml"), "application/xml");
        // Drops the single -1 entry; e.g. "application/json, text/html" leaves {0: json, 18:
        // html}, and json wins.
        acceptPriorityMap.remove(-1);
        if (!acceptPriorityMap.isEmpty()) {
            acceptPriorityString = acceptPriorityMap.get(acceptPriorityMap.firstKey());
        }
        return acceptPriorityString;
    }
    
    public boolean isAjax(){
        // Exact, case-sensitive compare; the value may also come from a _header[X-Requested-With]
        // parameter through getHeader.
        return "XMLHttpRequest".equals(getHeader("X-Requested-With"));
    }
    
    /**
     * These compare case-insensitively against getMethod, so a _method parameter counts here too.
     */
    public boolean isDelete() {
        return "DELETE".equalsIgnoreCase(getMethod());
    }
    
    public boolean isGet() {
        return "GET".equalsIgnoreCase(getMethod());
    }
    
    public boolean isPost() {
        return "POST".equalsIgnoreCase(getMethod());
    }
    
    public boolean isPut() {
        return "PUT".equalsIgnoreCase(getMethod());
    }
    
    /**
     * The override is returned exactly as sent, e.g. "_method=put" gives "put": isPut is true, but
     * a "PUT /x" route does not match because routeMatches compares case-sensitively.
     */
    public String getMethod() {
        // Check for a _method parameter in the request.  If present we will return
        // the value of this over the request.getMethod().
        return StringUtils.isNotBlank(request.getParameter("_method")) ? request.getParameter("_method") : request.getMethod();
    }
    
    /**
     * Matches an optional "METHOD " prefix against getMethod and the rest against getRoute,
     * turning each {name} into a capture group and storing the decoded captures by name; a repeat
     * call with the same pattern returns the cached result.
     */
    public boolean routeMatches(String routePattern) {
        // Only a new pattern triggers matching; the cache lasts for the life of this object, which
        // covers one request.
        if (!StringUtils.equals(this.routePattern, routePattern)) {
            this.routePattern = routePattern;
            // Cleared before matching, so a failed match leaves no parameters from the previous
            // pattern.
            routeParametersMap.clear();

            // Get the request route.
            String requestRoute = getRoute();

            // Look for a method prefix.
            Pattern methodPrefixPattern = Pattern.compile("^([^\\/]+) (.*)$");
            // The method token may not contain "/", so a pattern that starts with "/" is never
            // treated as prefixed and then matches any method.
            Matcher methodPrefixMatcher = methodPrefixPattern.matcher(routePattern);

            boolean methodMatches = true;
            if (methodPrefixMatcher.matches()) {
                String matchedMethod = methodPrefixMatcher.group(1);
                // From here on the local pattern lacks the prefix, while the field still keeps the
                // full string for the cache.
                routePattern = methodPrefixMatcher.group(2);
                methodMatches = StringUtils.equals(matchedMethod, getMethod());
            }

            // getRoute is null when nothing follows the servlet path, and then only "/" (or "GET
            // /" for a GET) can match.
            if (requestRoute == null) {
                routeMatches = methodMatches && "/".equals(routePattern);
            } else {
                // The route pattern as regex to match against the request route.
                String routeRegex = routePattern.replaceAll("/", "\\\\/").replaceAll("\\{.+?\\}", "([^\\/]+)");
                
                // Build the pattern and match with the request route.
                Pattern routeParameterValuePattern = Pattern.compile(routeRegex);
                // For "/users/{id}" the regex is \/users\/([^\/]+); any other regex characters in
                // the pattern act as regex, and matches() needs the whole route, so "/users/42"
                // matches but "/users/42/x" does not.
                Matcher routeParameterValueMatcher = routeParameterValuePattern.matcher(requestRoute);
                
                // Does the route match?
                routeMatches = methodMatches && routeParameterValueMatcher.matches();
                
                // Parameters are extracted only on a full match of both method and path.
                if (routeMatches) {
                    // Build the pattern to extract the parameter names from the route.
                    Pattern routeParameterNamePattern = Pattern.compile("\\{(.+?)\\}");
                    // Read from the stripped pattern so placeholder order lines up with capture
                    // group order.
                    Matcher routeParameterNameMatcher = routeParameterNamePattern.matcher(routePattern);

                    // Iterate through each parameter, matching the parameter name to the
                    // decoded path segment value.
                    while (routeParameterNameMatcher.find()) {
                        String parameterName = routeParameterNameMatcher.group(1);
                        // The group index is the count of names stored so far plus one, so this
                        // relies on each placeholder name in a pattern being distinct.
                        String parameterValue = routeParameterValueMatcher.group(routeParametersMap.size()+1);
                        // Decoded so "/files/a%20b" with "/files/{name}" stores "a b".
                        routeParametersMap.put(parameterName, Decoder.decodePathSegment(parameterValue));
                    }
                }
            }
        }

        // Also returned unchanged when the pattern equals the cached one.
        return routeMatches;
    }
    
    /* =====================================================================
     * Render helper methods.
     * ===================================================================== */
    public void forward(String path) {
        // Current time for logging method time.
        Long start = System.currentTimeMillis();
        
        // Forward the request to the given path.
        try {
            // Server-side forward: the URL in the browser stays the same and the target writes the
            // response.
            RequestDispatcher dispatcher = request.getRequestDispatcher(path);
            dispatcher.forward(request, response);
        } catch (ServletException e) {
            // Both checked exceptions are wrapped unchecked, so callers need no throws clause.
            throw new RuntimeException("Unable to render the specified JSP: " + path, e);
        } catch (IOException e) {
            throw new RuntimeException("Unable to render the specified JSP: " + path, e);
        } finally {
            // Runs even when the forward throws, so the elapsed time is logged for failures too.
            logger.trace("Request forwarded to \"" + path + "\" (" + (System.currentTimeMillis() - start) + "ms).");
        }
    }
    
    /*
     * This method appends the relative location to the context path, so 
     * it should be given a relative location i.e. /politics/democracy 
     * not an absolute URL.
     */
    public void redirectTo(String relativeLocation) {
        // Current time for logging method time.
        Long start = System.currentTimeMillis();
        
        // Add prefix if the user didn't provide one.
        if (!relativeLocation.startsWith("/")) {
            // E.g. "politics" becomes "/politics" before the context path is added.
            relativeLocation = "/" + relativeLocation;
        }
        
        // Redirect to the new location.
        try {
            // With context path "/app", "/politics" sends the client to "/app/politics".
            response.sendRedirect(request.getContextPath() + relativeLocation);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            logger.trace("Request redirected to \"" + relativeLocation + "\" (" + (System.currentTimeMillis() - start) + "ms).");
        }
    }
    
    public void renderJson(Object object) {
        // Serialises with json-simple first, then writes the string with no status change.
        renderJson(null, JSONValue.toJSONString(object));
    }
    
    public void renderJson(Integer responseCode, Object object) {
        renderJson(responseCode, JSONValue.toJSONString(object));
    }
    
    /**
     * Writes the JSON string as the whole body with caching disabled; passing a null code keeps
     * whatever status is already set.
     */
    public void renderJson(Integer responseCode, String jsonString) {
        // Current time for logging method time.
        Long start = System.currentTimeMillis();
        
        // Render JSON string to the response.
        try {
            // Null means keep the current status, which lets renderError set it first and still
            // reuse this method.
            if (responseCode != null) {
                response.setStatus(responseCode);
            }
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            // A date of zero is the epoch, so the response is already expired for any cache.
            response.setDateHeader("Expires", 0);
            response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            PrintWriter out = response.getWriter();
            out.println(jsonString);
            // Flushing commits the response, so status or headers set afterwards have no effect.
            response.flushBuffer();
        } catch (IOException e) {
            throw new RuntimeException("Unable to render the JSON response.", e);
        } finally {
            logger.trace("Rendered JSON (" + (System.currentTimeMillis() - start) + "ms).");
        }
    }
    
    public void renderJsp(String path) {
        // Current time for logging method time.
        Long start = System.currentTimeMillis();
        
        // Caching headers are set before the forward because once the JSP writes and commits,
        // header changes are ignored.
        try {
            // Set attribute for target JSP so we know which page to render in the
            // wrapper JSP.
            request.setAttribute("kd-target-jsp", path);
            
            // Set the content type and disable caching of the response.
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/html");
            response.setDateHeader("Expires", 0);
            response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
            response.setHeader("Pragma", "no-cache");

            // Render JSP and output to the response.
            RequestDispatcher dispatcher = request.getRequestDispatcher(path);
            dispatcher.forward(request, response);
        } catch (ServletException e) {
            throw new RuntimeException("Unable to render the specified JSP: " + path, e);
        } catch (IOException e) {
            throw new RuntimeException("Unable to render the specified JSP: " + path, e);
        } finally {
            logger.trace("Rendered JSP \"" + path + "\" (" + (System.currentTimeMillis() - start) + "ms).");
        }
    }
    
    public void renderText(String text) {
        // Keeps the current status.
        renderText(null,text);
    }
    
    public void renderText(Integer responseCode, String text) {
        // Current time for logging method time.
        Long start = System.currentTimeMillis();
        
        // Render plain text string to the response.
        try {
            if (responseCode != null) {
                response.setStatus(responseCode);
            }
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            response.setDateHeader("Expires", 0);
            response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            PrintWriter out = response.getWriter();
            out.println(text);
            response.flushBuffer();
        } catch (IOException e) {
            throw new RuntimeException("Unable to render the plain text response.", e);
        } finally {
            logger.trace("Rendered Plain Text (" + (System.currentTimeMillis() - start) + "ms).");
        }
    }
    
    public void renderXml(Document document) {
        renderXml(null, document);
    }
    
    public void renderXml(Integer responseCode, Document document) {
        // Serialises the DOM through XmlUtils, then takes the string path.
        renderXml(responseCode, XmlUtils.toString(document));
    }
    
    public void renderXml(String xmlString) {
        renderXml(null, xmlString);
    }
    
    /**
     * Same steps as renderJson but with the application/xml content type.
     */
    public void renderXml(Integer responseCode, String xmlString) {
        // Current time for logging method time.
        Long start = System.currentTimeMillis();
        
        // Render XML string to the response.
        try {
            if (responseCode != null) {
                response.setStatus(responseCode);
            }
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/xml");
            response.setDateHeader("Expires", 0);
            response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            PrintWriter out = response.getWriter();
            out.println(xmlString);
            response.flushBuffer();
        } catch (IOException e) {
            throw new RuntimeException("Unable to render the XML response.", e);
        } finally {
            logger.trace("Rendered XML (" + (System.currentTimeMillis() - start) + "ms).");
        }
    }
    
    /**
     * Chooses the body format from the Accept header: JSON or XML get a message document, anything
     * else is handed to the container's error handling via sendError.
     */
    public void renderError(int code, Exception exception) {
        // Set the status code.
        response.setStatus(code);
        // Set a header.
        setHeader("X-Error-Message", exception.getMessage());
        // Because acceptsJson uses only the earliest tracked type, "text/html, application/json"
        // falls through to the HTML branch.
        if (acceptsJson()) {
            Map<String,String> result = new LinkedHashMap<String,String>();
            result.put("message", exception.getMessage());
            renderJson(result);
        }
        else if (acceptsXml()) {
            Document result = XmlUtils.newDocument();
            Element message = result.createElement("message");
            message.setTextContent(exception.getMessage());
            result.appendChild(message);
            renderXml(result);
        }
        else {
            // Exposes the exception to the error page the container dispatches to.
            request.setAttribute("error", exception);
            try {
                // sendError lets the container render its error page for this code.
                response.sendError(code);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * Same flow as the exception variant, using the message text directly.
     */
    public void renderError(int code, String message) {
        // Set the status code.
        response.setStatus(code);
        // Set a header.
        setHeader("X-Error-Message", message);
        if (acceptsJson()) {
            Map<String,String> result = new LinkedHashMap<String,String>();
            result.put("message", message);
            renderJson(result);
        }
        else if (acceptsXml()) {
            Document result = XmlUtils.newDocument();
            Element messageElement = result.createElement("message");
            messageElement.setTextContent(message);
            result.appendChild(messageElement);
            renderXml(result);
        }
        else {
            // Wraps the text in an Exception so error pages read the same "error" attribute type
            // in both variants.
            request.setAttribute("error", new Exception(message));
            try {
                response.sendError(code);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    /* =====================================================================
     * Request attributes.
     * ===================================================================== */
    public Object getAttribute(String name) {
        return request.getAttribute(name);
    }
    
    public void setAttribute(String name, Object value) {
        request.setAttribute(name, value);
    }
    
    /**
     * Later entries replace earlier ones with the same name.
     */
    public void setAttributes(Map<String, Object> attributes) {
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            request.setAttribute(entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * Moves values from the session into the request, so each value is shown once; no session is
     * created when none exists.
     */
    public void loadAttributesFromSession(String... names) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            for (String name : names) {
                Object value = session.getAttribute(name);
                // A missing name sets a null attribute, which the servlet API treats as removing
                // it.
                request.setAttribute(name, value);
                // Removed after copying, so a second load in a later request finds nothing.
                session.removeAttribute(name);
            }
        }
    }
    
    /* =====================================================================
     * Request body.
     * ===================================================================== */
    public byte[] getBodyContent() {
        // Returns the _body parameter as UTF-8 bytes, or else the raw body read through the
        // request's character reader.
        byte[] result = null;
        
        // Use the _body parameter if present, otherwise read the request body.
        if (request.getParameter("_body") != null) {
            try {
                result = request.getParameter("_body").getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Unsupported encoding: UTF-8", e);
            }
        } else {
            try {
                // The body is a one-pass stream, so call only one of the body methods per request.
                result = IOUtils.toByteArray(request.getReader());
            } catch (IOException e) {
                throw new RuntimeException("Unable to read request body.", e);
            }
        }
        return result;
    }
    
    /**
     * Parses the _body parameter or the raw body as a JSON object; a malformed body raises
     * ParseException to the caller.
     */
    public LinkedHashMap<String,Object> getBodyJsonContent() throws ParseException {
        LinkedHashMap<String,Object> result = null;
        
        // Use the _body parameter if present, otherwise read the request body.
        if (request.getParameter("_body") != null) {
            result = JsonUtils.parse(request.getParameter("_body"));
        } else {
            try {
                result = JsonUtils.parse(request.getReader());
            } catch (IOException e) {
                throw new RuntimeException("Unable to read request body.", e);
            }
        }
        return result;
    }
    
    /**
     * Gives the _body parameter text as sent, or the whole raw body as a string.
     */
    public String getBodyStringContent() {
        String result = null;
        
        // Use the _body parameter if present, otherwise read the request body.
        if (request.getParameter("_body") != null) {
            result = request.getParameter("_body");
        } else {
            try {
                result = IOUtils.toString(request.getReader());
            } catch (IOException e) {
                throw new RuntimeException("Unable to read request body.", e);
            }
        }
        return result;
    }
    
    // Parses multipart form data, e.g. for file attachment uploads, keyed by field name.
    public Map<String,FileItem> getMultipartFormData() throws FileUploadException {
        // Uses the default disk item factory, so small items stay in memory and large ones go to
        // temporary files.
        LinkedHashMap<String,FileItem> result = new LinkedHashMap<String,FileItem>();
            
        // Create a factory for disk-based file items
        DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
        
        // Create a new file upload handler
        ServletFileUpload servletFileUpload = new ServletFileUpload(diskFileItemFactory);
        
        // Parse the request
        List<FileItem> fileItems = servletFileUpload.parseRequest(getServletRequest());
        
        for (FileItem item : fileItems) {
            // A repeated field name replaces the earlier item but keeps the position of its first
            // insertion.
            result.put(item.getFieldName(),item);
        }
        
        return result;
    }
    
    /* =====================================================================
     * Request cookies.
     * ===================================================================== */
    public String getCookieValue(String cookieName) {
        // Returns the value of the first cookie with this name, or null when there is none or the
        // request has no cookies.
        String result = null;
        
        // Get the cookies for the request and loop over them searching for the
        // cookie with the requested name.  If it's found then set the result.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookieName.equals(cookie.getName())) {
                    result = cookie.getValue();
                    break;
                }
            }
        }
        
        return result;
    }
    
    
    public void setCookieValue(String cookieName, String cookieValue) {
        // Create the cookie and set the path and maximum age.
        Cookie cookie = new Cookie(cookieName,cookieValue.replaceAll("[\\r\\n]", ""));
        // Scoped to the application's context path so other applications on the same host do not
        // receive it.
        cookie.setPath(request.getContextPath());
        // Integer.MAX_VALUE seconds is roughly 68 years, so the cookie is effectively permanent.
        cookie.setMaxAge(Integer.MAX_VALUE);
        
        // Add the cookie to the response.
        response.addCookie(cookie);
    }
    
    /* =====================================================================
     * Request headers.
     * ===================================================================== */
    public String getContextRelativeUri() {
        // E.g. URI "/app/users" with context "/app" and query "x=1" gives "/users?x=1".
        String result = request.getRequestURI().substring(request.getContextPath().length());
        if (request.getQueryString() != null) {
            result = result + "?" + request.getQueryString();
        }
        return result;
    }
    
    public String getHeader(String name) {
        // The real header wins; the parameter is only a fallback.
        String result = request.getHeader(name);
        
        // If the header was not found in the request then search the parameters
        // for the header.  This allows headers to be passed as form parameters.
        if (result == null) {
            // E.g. getHeader("Accept") falls back to a parameter literally named
            // "_header[Accept]".
            result = request.getParameter("_header["+name+"]");
        }
        
        return result;
    }
    
    public void setHeader(String name, String value) {
        // If the value is null than set the value as null because we want it
        // removed.  If it's not null then remove \r and \n because we don't
        // want to allow them in header values.
        if (value == null) {
            // A null value goes straight to the response.
            response.setHeader(name, null);
        } else {
            // Strips CR and LF so a value cannot start a new header line, e.g. "a\r\nb" becomes
            // "ab".
            response.setHeader(name, value.replaceAll("[\\r\\n]", ""));
        }
    }
    
    /* =====================================================================
     * Request parameters.
     * ===================================================================== */
    public String getParameter(String name) {
        return request.getParameter(name);
    }
    
    public Map<String,String[]> getParameters() {
        // Each value is an array because a name can repeat, as in "?tag=a&tag=b".
        return request.getParameterMap();
    }
    
    public List<String> getParameters(String name) {
        String[] values = request.getParameterValues(name);
        // Always a fresh list, empty when the parameter is absent, so callers may change it
        // without touching the request.
        return values == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(values));
    }
    
    /* =====================================================================
     * Request URIs.
     * ===================================================================== */
    public String getRemoteAddress() {
        // Get the remote address from the request, this will be the address of
        // the load balancer or hardware appliance if being used.
        String remoteAddress = request.getRemoteAddr();
        
        // By default we want to return the remoteAddress.
        String result = remoteAddress;
        
        // If the X-Forwarded-For header exists then parse out the originating
        // IP address.
        String xForwardedFor = this.getHeader("X-Forwarded-For");
        // The value may also come from a _header[X-Forwarded-For] parameter via getHeader.
        if (xForwardedFor != null) {
            // The split needs a comma followed by exactly one space; the first entry is taken as
            // the originating client, e.g. "a, b" gives "a".
            String[] forwards = xForwardedFor.split(", ");
            result = forwards[0];
        }
        
        return result;
    }
    
    public String getRequestUri() {
        return getServletRequest().getRequestURI();
    }
    
    /**
     * Returns the part of the URI after the context and servlet paths, or null when nothing
     * follows them.
     */
    public String getRoute() {
        String result = null;
        
        final String servletPath = getServletPath();
        
        final int requestUriLength = request.getRequestURI().length();
        final int contextPathLength = request.getContextPath().length();
        final int servletPathLength = servletPath.length();
        
        // E.g. context "/app", servlet path "/api" and URI "/app/api/users/42": 4 + 4 = 8
        // characters are cut, leaving "/users/42".
        if (requestUriLength > contextPathLength+servletPathLength) {
            result = request.getRequestURI().substring(contextPathLength+servletPathLength);
        }
        
        return result;
    }
    
    /**
     * Null until routeMatches has matched a pattern with this placeholder name.
     */
    public String getRouteParameter(String name) {
        return routeParametersMap.get(name);
    }
    
    /* =====================================================================
     * Session state.
     * ===================================================================== */
    public HttpSession getSession() {
        // Creates a session when the request has none.
        return request.getSession();
    }
    
    public Object getSessionAttribute(String name) {
        Object result = null;
        
        // Passing false never creates a session just to read from it.
        HttpSession session = request.getSession(false);
        if (session != null) {
            result = session.getAttribute(name);
        }
        
        return result;
    }
    
    /**
     * Copies into a new ordered map, so later session changes do not show in the result; empty
     * when no session exists.
     */
    public Map<String,Object> getSessionAttributes() {
        Map<String,Object> results = new LinkedHashMap<String,Object>();
        
        HttpSession session = request.getSession(false);
        if (session != null) {
            Enumeration<String> attributeNames = session.getAttributeNames();
            while (attributeNames.hasMoreElements()) {
                String name = attributeNames.nextElement();
                results.put(name, session.getAttribute(name));
            }
        }
        return results;
    }
    
    /**
     * Returns the value it removed, or null when there was no session or no such attribute.
     */
    public Object removeSessionAttribute(String name) {
        Object result = null;
        
        HttpSession session = request.getSession(false);
        if (session != null) {
            result = session.getAttribute(name);
            session.removeAttribute(name);
        }
        
        return result;
    }
    
    public void setSessionAttribute(String name, Object value) {
        // Creates a session when needed, unlike the read and remove methods.
        HttpSession session = request.getSession();
        session.setAttribute(name, value);
    }
    
    public void setSessionAttributes(Map<String,Object> attributes) {
        // One session is fetched or created for all entries, and later entries overwrite earlier
        // ones with the same name.
        HttpSession session = request.getSession();
        for (Map.Entry<String, Object> entry : attributes.entrySet()){
            session.setAttribute(entry.getKey(), entry.getValue());
        }
    }
    
    /* =====================================================================
     * Request state.
     * ===================================================================== */
    public String getServletPath() {
        String servletPath = request.getServletPath();
        
        // In the case that we get back a null or empty servletPath get the
        // pathInfo instead.
        if (servletPath == null || servletPath.length() == 0) {
            // Used by getRoute, so this value decides how much of the URI is cut off before route
            // matching.
            servletPath = request.getPathInfo();
        }
        
        return servletPath;
    }
        
    /* =====================================================================
     * Response state.
     * ===================================================================== */
    public int getStatus() {
        // Reads and writes the live response status, the same one the render methods set.
        return getServletResponse().getStatus();
    }

    public void setStatus(int status) {
        getServletResponse().setStatus(status);
    }
}
