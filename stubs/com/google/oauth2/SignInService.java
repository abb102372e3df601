/*
 * Stand-in for Google's OAuth 2.0 sign-in service (the authorization page, the token endpoint and
 * the user-info endpoint that res/xml/gmail_oauth20.xml names). The service is not rebuilt: this is
 * a plain single-user stand-in on this machine's loopback, for runs and tests. Every sign-in
 * succeeds for the address given as login_hint; codes and tokens are fresh random strings.
 * use() points the app at it through the system properties oauth.auth_code_url, oauth.token_url
 * and oauth.email_url, which OAuthConfigParser reads over the resource.
 */
package com.google.oauth2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SignInService {
    private final HttpServer server;
    /** The signed-in address of each code, access token and refresh token handed out. */
    private final Map<String, String> addresses = new ConcurrentHashMap<String, String>();
    private volatile String lastAddress;

    private SignInService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/auth", this::authorize);
        server.createContext("/token", this::token);
        server.createContext("/userinfo", this::userInfo);
        server.start();
    }

    public static SignInService start() throws IOException {
        return new SignInService();
    }

    public String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /** Points the app's OAuth endpoints at this service. */
    public void use() {
        System.setProperty("oauth.auth_code_url", url("/auth"));
        System.setProperty("oauth.token_url", url("/token"));
        System.setProperty("oauth.email_url", url("/userinfo"));
    }

    public void stop() {
        System.clearProperty("oauth.auth_code_url");
        System.clearProperty("oauth.token_url");
        System.clearProperty("oauth.email_url");
        server.stop(0);
    }

    /** The sign-in page: signs the hinted address in and redirects back with a code. */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String code = UUID.randomUUID().toString();
        // Neither the client id nor the redirect_uri is checked, unlike Google's service.
        addresses.put(code, query.getOrDefault("login_hint", ""));
        exchange.getResponseHeaders().add("Location",
                query.get("redirect_uri") + "?code=" + URLEncoder.encode(code, "UTF-8"));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /** Trades a code or a refresh token for tokens. */
    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean refresh = "refresh_token".equals(body.get("grant_type"));
        // A code stays usable after it is traded and tokens never expire, unlike Google's service,
        // where a code is redeemed once.
        String address = addresses.get(String.valueOf(refresh ? body.get("refresh_token") : body.get("code")));
        if (address == null) {
            reply(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"unknown code or token\"}");
            return;
        }
        String access = UUID.randomUUID().toString();
        String refreshToken = refresh ? body.get("refresh_token") : UUID.randomUUID().toString();
        addresses.put(access, address);
        addresses.put(refreshToken, address);
        lastAddress = address;
        reply(exchange, 200, "{\"access_token\":\"" + access + "\",\"expires_in\":3600,\"token_type\":\"Bearer\","
                + "\"refresh_token\":\"" + refreshToken + "\"}");
    }

    /** The address of the bearer token; without one, of the last sign-in. */
    private void userInfo(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header == null ? "" : header.replaceFirst("(?i)^bearer\\s*", "").trim();
        // Google's endpoint answers 401 without a token; here the address of the last sign-in is
        // given.
        String address = token.isEmpty() ? lastAddress : addresses.get(token);
        if (address == null) {
            reply(exchange, 401, "{\"error\":\"invalid_token\"}");
        } else {
            reply(exchange, 200, "{\"email\":\"" + address + "\",\"email_verified\":true}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (text == null) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}
