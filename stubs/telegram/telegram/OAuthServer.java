/*
 * Stand-in for Telegram's OAuth server (a sign-in service, not rebuilt): /auth, /crossapp and
 * /token over HTTPS on 127.0.0.1:443, which the hosts file of the tests names oauth.telegram.org.
 * Its certificate is the one that the javax.net.ssl.keyStore setting names. /auth stands for the
 * user signing in as the account given to start; /token checks PKCE for real.
 */
package telegram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class OAuthServer {
  private static final String[] AUTH_PARAMETERS = {
    "client_id", "response_type", "scope", "redirect_uri", "code_challenge", "code_challenge_method"};

  /** What one issued code was asked for. */
  private static final class Grant {
    final String clientId;
    final String redirectUri;
    final String challenge;

    Grant(Map<String, String> request) {
      clientId = request.get("client_id");
      redirectUri = request.get("redirect_uri");
      challenge = request.get("code_challenge");
    }
  }

  private final String account;
  private final Map<String, Grant> grants = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();

  private OAuthServer(String account) {
    this.account = account;
  }

  public static HttpsServer start(String account) throws Exception {
    OAuthServer oauth = new OAuthServer(account);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/auth", exchange -> oauth.serve(exchange, oauth::auth));
    server.createContext("/crossapp", exchange -> oauth.serve(exchange, oauth::crossapp));
    server.createContext("/token", exchange -> oauth.serve(exchange, oauth::token));
    server.start();
    return server;
  }

  private interface Handler {
    void handle(HttpExchange exchange) throws Exception;
  }

  private void serve(HttpExchange exchange, Handler handler) throws IOException {
    try {
      handler.handle(exchange);
    } catch (Exception e) {
      exchange.sendResponseHeaders(500, -1);
    } finally {
      exchange.close();
    }
  }

  private void auth(HttpExchange exchange) throws Exception {
    Map<String, String> request = parse(exchange.getRequestURI().getRawQuery());
    if (!valid(request)) {
      answer(exchange, 400, new JSONObject().put("error", "invalid_request"));
      return;
    }
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    String code = encode(bytes);
    grants.put(code, new Grant(request));
    String redirect = request.get("redirect_uri");
    redirect += (redirect.contains("?") ? "&" : "?") + "code=" + URLEncoder.encode(code, "UTF-8");
    exchange.getResponseHeaders().set("Location", redirect);
    exchange.sendResponseHeaders(302, -1);
  }

  private void crossapp(HttpExchange exchange) throws Exception {
    String query = exchange.getRequestURI().getRawQuery();
    if (!valid(parse(query))) {
      answer(exchange, 400, new JSONObject().put("error", "invalid_request"));
      return;
    }
    answer(exchange, 200, new JSONObject().put("url", "tg://oauth?" + query));
  }

  private void token(HttpExchange exchange) throws Exception {
    Map<String, String> form;
    try (InputStream body = exchange.getRequestBody()) {
      form = parse(new String(body.readAllBytes(), StandardCharsets.UTF_8));
    }
    String code = form.get("code");
    Grant grant = code == null ? null : grants.remove(code);
    String verifier = form.get("code_verifier");
    if (grant == null || verifier == null
        || !"authorization_code".equals(form.get("grant_type"))
        || !grant.clientId.equals(form.get("client_id"))
        || !grant.redirectUri.equals(form.get("redirect_uri"))
        || !grant.challenge.equals(encode(MessageDigest.getInstance("SHA-256")
              .digest(verifier.getBytes(StandardCharsets.US_ASCII))))) {
      answer(exchange, 400, new JSONObject().put("error", "invalid_grant"));
      return;
    }
    JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
    JSONObject claims = new JSONObject()
      .put("iss", "https://oauth.telegram.org")
      .put("aud", grant.clientId)
      .put("sub", account)
      .put("iat", System.currentTimeMillis() / 1000);
    String idToken = encode(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
      + encode(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    answer(exchange, 200, new JSONObject().put("id_token", idToken));
  }

  private static boolean valid(Map<String, String> request) {
    for (String name : AUTH_PARAMETERS) {
      if (request.getOrDefault(name, "").isEmpty()) return false;
    }
    return "S256".equals(request.get("code_challenge_method"));
  }

  private static Map<String, String> parse(String form) throws Exception {
    Map<String, String> values = new HashMap<>();
    if (form == null) return values;
    for (String pair : form.split("&")) {
      int equals = pair.indexOf('=');
      if (equals < 0) continue;
      values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
    }
    return values;
  }

  private static String encode(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
    byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
  }
}
