/*
 * Stand-in for the carrier's hux provisioning service (the sign-in service behind the hux account
 * type: device check by PIN, account token, the user's mail endpoints, profile, tags). The service
 * is not rebuilt: this is a plain single-user stand-in on this machine's loopback, for runs and
 * tests, answering the calls of huxservice.ProvisionRequest and server.HuxServer with the XML they
 * parse. It serves one device and one mail user, from the settings it is started with:
 *   device    the device's hux user name (its phone number, Account.DeviceInfo.accountKey)
 *   email     the user's mail address, password  the password the user types at sign-in (an
 *             endpoint update with modifyPassword sets a new one)
 *   token     the token it grants, which is also the IMAP password of the device's mailbox
 *   endpoints the providers offered, "provider=Name" separated by ";" (endpoint ids 1, 2, ...)
 * A PIN is issued by getPIN; pin() reads it, as the device's SMS would carry it. The app reaches the
 * service through its "provserver" setting (url()).
 */
package hux.provisioning;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

public final class ProvisioningServer {
    /** One mail account of the user on the service: [userEndpointId, userName, provider, endpointId]. */
    private final List<String[]> userEndpoints = new ArrayList<String[]>();
    private final List<String[]> endpoints = new ArrayList<String[]>();
    private final String device;
    private final String email;
    private String password;
    private final String token;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private volatile String pin;
    private String profile;
    private int nextUserEndpoint = 1;

    private ProvisioningServer(Properties settings) throws IOException {
        device = settings.getProperty("device");
        email = settings.getProperty("email");
        password = settings.getProperty("password");
        token = settings.getProperty("token");
        for (String endpoint : settings.getProperty("endpoints", "").split(";")) {
            if (endpoint.indexOf('=') > 0) {
                endpoints.add(new String[] {String.valueOf(endpoints.size() + 1),
                        endpoint.substring(0, endpoint.indexOf('=')), endpoint.substring(endpoint.indexOf('=') + 1)});
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/snc/user/", this::handle);
        server.start();
    }

    public static ProvisioningServer start(Properties settings) throws IOException {
        return new ProvisioningServer(settings);
    }

    /** The service's address, the value of the app's "provserver" setting. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** The last PIN issued, as the SMS to the device carries it; null before getPIN. */
    public String pin() {
        return pin;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/snc/user".length());
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] auth = credentials(exchange.getRequestHeaders().getFirst("Authorization"));
        try {
            if (path.equals("/authOne/getPIN")) {
                if (!auth[0].equals(device)) {
                    reply(exchange, 403, error(403, "Unknown device"));
                    return;
                }
                pin = String.format("%06d", random.nextInt(1000000));
                reply(exchange, 200, null);
            } else if (path.startsWith("/authTwo/")) {
                if (pin == null || !auth[0].equals(device) || !auth[1].equals(pin)) {
                    reply(exchange, 401, error(401, "Device not verified"));
                } else if (path.equals("/authTwo/verifyDevice") && method.equals("GET")) {
                    reply(exchange, 200, verifyDevice());
                } else if (path.equals("/authTwo/getToken") && method.equals("POST")) {
                    getToken(exchange, attributes(body));
                } else {
                    reply(exchange, 404, error(404, "Not found"));
                }
            } else if (!path.startsWith("/authThree/")) {
                reply(exchange, 404, error(404, "Not found"));
            } else if (!auth[1].equals(token) || (!auth[0].equals(device) && !path.equals("/authThree/syncAll"))) {
                reply(exchange, 401, error(401, "Not signed in"));
            } else {
                authThree(exchange, method, path.substring("/authThree/".length()), body);
            }
        } catch (Exception e) {
            reply(exchange, 400, error(400, String.valueOf(e.getMessage())));
        }
    }

    /** Calls made with the account token (syncAll signs with the phone number, which may be empty). */
    private void authThree(HttpExchange exchange, String method, String path, String body) throws Exception {
        if (path.equals("endpoints") && method.equals("GET")) {
            reply(exchange, 200, userEndpointsXml());
        } else if (path.equals("endpoints") && (method.equals("POST") || method.equals("PUT"))) {
            Element request = attributes(body);
            if (method.equals("PUT") && "true".equals(request.getAttribute("modifyPassword"))
                    && email.equalsIgnoreCase(request.getAttribute("email"))) {
                password = request.getAttribute("password");
            }
            if (!signIn(request)) {
                reply(exchange, 403, error(403, "Wrong e-mail address or password"));
                return;
            }
            register(request.getAttribute("email"), request.getAttribute("endpointId"));
            reply(exchange, 200, null);
        } else if (path.startsWith("endpoints/") && method.equals("DELETE")) {
            String id = path.substring("endpoints/".length());
            boolean removed = userEndpoints.removeIf(e -> e[0].equals(id));
            reply(exchange, removed ? 200 : 404, removed ? null : error(404, "No such endpoint"));
        } else if (path.equals("masterEndpoints") && method.equals("GET")) {
            reply(exchange, 200, verifyDevice());
        } else if (path.equals("provisioning/profile") && method.equals("GET")) {
            reply(exchange, profile == null ? 404 : 200, profile == null ? error(404, "No profile")
                    : "<sncGetProfileResponse>" + profile + "</sncGetProfileResponse>");
        } else if (path.equals("provisioning/profile") && method.equals("POST")) {
            int start = body.indexOf("<sncProfile");
            int end = body.lastIndexOf("</sncProfile>");
            if (start < 0 || end < start) {
                reply(exchange, 400, error(400, "No profile"));
                return;
            }
            profile = body.substring(start, end + "</sncProfile>".length());
            reply(exchange, 200, null);
        } else if (path.equals("tags") && method.equals("GET")) {
            reply(exchange, 200, "<sncTags/>");
        } else if (path.equals("syncAll") && method.equals("GET")) {
            reply(exchange, 200, null);
        } else {
            reply(exchange, 404, error(404, "Not found"));
        }
    }

    /** Signs the user in to a provider's mail: the user's endpoint is added and the token granted. */
    private void getToken(HttpExchange exchange, Element request) throws IOException {
        if (!signIn(request)) {
            reply(exchange, 403, error(403, "Wrong e-mail address or password"));
            return;
        }
        register(request.getAttribute("email"), request.getAttribute("endpointId"));
        reply(exchange, 200, "<sncAuth><token>" + token + "</token><expiryDate>2099-12-31T00:00:00Z</expiryDate></sncAuth>");
    }

    private boolean signIn(Element request) {
        return email.equalsIgnoreCase(request.getAttribute("email")) && password.equals(request.getAttribute("password"));
    }

    private void register(String userName, String endpointId) {
        for (String[] e : userEndpoints) {
            if (e[1].equalsIgnoreCase(userName)) {
                return;
            }
        }
        String provider = null;
        for (String[] e : endpoints) {
            if (e[0].equals(endpointId)) {
                provider = e[1];
            }
        }
        if (provider == null) {
            throw new IllegalArgumentException("Unknown endpoint " + endpointId);
        }
        userEndpoints.add(new String[] {String.valueOf(nextUserEndpoint++), userName, provider, endpointId});
    }

    private String verifyDevice() {
        StringBuilder xml = new StringBuilder("<sncVerifyDevice><availableEndpoint>");
        for (String[] e : endpoints) {
            xml.append("<sncEndpoint endpointId='").append(e[0]).append("' provider='").append(escape(e[1]))
                    .append("' name='").append(escape(e[2])).append("'/>");
        }
        xml.append("</availableEndpoint>").append(userEndpointsXml());
        return xml.append("</sncVerifyDevice>").toString();
    }

    private String userEndpointsXml() {
        StringBuilder xml = new StringBuilder("<sncUserEndpoints>");
        for (String[] e : userEndpoints) {
            xml.append("<sncUserEndpoint userEndpointId='").append(e[0]).append("' userName='").append(escape(e[1]))
                    .append("' provider='").append(escape(e[2])).append("' endpointId='").append(e[3]).append("'/>");
        }
        return xml.append("</sncUserEndpoints>").toString();
    }

    /** The root element of a request body, whose attributes carry the request. */
    private static Element attributes(String body) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /** User name and credential of a Basic Authorization header; empty strings when absent. */
    private static String[] credentials(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return new String[] {"", ""};
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? new String[] {pair, ""} : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
    }

    private static String error(int code, String message) {
        return "<sncResponse><error><code>" + code + "</code><message>" + escape(message) + "</message></error></sncResponse>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xhtml+xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
