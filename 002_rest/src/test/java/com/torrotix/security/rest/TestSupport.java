package com.torrotix.security.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test support: the program as web.xml joins it (listener, filter, Jersey) in an embedded Jetty
 * on a free loopback port, on the in-memory database of the test security.properties; and
 * HTTP requests to it.
 */
public final class TestSupport {
    /** HTTP Basic of the administrator of security.properties. */
    public static final String[] ADMIN = {"Authorization", basic("admin", "admin")};

    private static Server server;
    private static String base;

    private TestSupport() {
    }

    /**
     * Start the program, or start it again on the same database after stop().
     */
    public static void start() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * @return an HTTP Basic Authorization header value
     */
    public static String basic(String name, String password) {
        return "Basic " + Base64.getEncoder().encodeToString(
                (name + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Send a request as the administrator.
     * @param body JSON sent as the request's entity, or null
     */
    public static Answer admin(String method, String path, Object body) throws IOException {
        return call(method, path, body, ADMIN);
    }

    /**
     * Send a request.
     * @param path the path and query; spaces are encoded
     * @param body JSON sent as the request's entity, or null
     * @param headers header names and values
     */
    public static Answer call(String method, String path, Object body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path.replace(" ", "%20")).openConnection();
        connection.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0;) {
                    text.write(buffer, 0, n);
                }
            }
        }
        return new Answer(status, connection.getHeaderField("Error-Message"),
                new String(text.toByteArray(), StandardCharsets.UTF_8));
    }

    /**
     * What came back: the status, the Error-Message header and the entity.
     */
    public static final class Answer {
        public final int status;
        public final String error;
        public final String body;

        Answer(int status, String error, String body) {
            this.status = status;
            this.error = error;
            this.body = body;
        }

        public JSONObject json() throws JSONException {
            return new JSONObject(body);
        }

        public JSONArray array() throws JSONException {
            return new JSONArray(body);
        }
    }
}
