/*
 * Serves the OAuth 1.0a and Twitter API 1.1 calls that are routed to it. A request token is issued
 * first, and a login form then binds it to an account from the supplied map and redirects with a
 * verifier. The verifier is traded for an access token, and that token signs credential checks,
 * posts and retweets, which are kept only in memory. Every signed call goes through the same
 * consumer, timestamp, nonce and HMAC-SHA1 checks in verifySignature.
 */
package stationserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the station web service stand-in (see StationServer): the Twitter API steps that
 * utils/social/TwitterRequests calls, under /api.twitter.com/ (config.properties
 * twitterApiBaseUrl points the app here): OAuth 1.0a request_token, the authenticate page with its
 * login form, access_token, then account/verify_credentials, statuses/update and
 * statuses/retweet. Every signed call is checked: consumer key, token, timestamp window, unused
 * nonce and the HMAC-SHA1 signature over the method, the URL and the parameters (query, form body
 * and the oauth_* header values). The apps and accounts come from data/twitter/accounts.json.
 */
final class Twitter {

    private static final long TIMESTAMP_WINDOW_SECONDS = 300;

    private final Map<String, String> consumerSecrets = new LinkedHashMap<String, String>();
    private final List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
    private final Map<String, Token> requestTokens = new ConcurrentHashMap<String, Token>();
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<String, Token>();
    private final Map<String, Map<String, Object>> tweets = new ConcurrentHashMap<String, Map<String, Object>>();
    private final Set<String> usedNonces = Collections.synchronizedSet(new TreeSet<String>());
    private final AtomicLong tweetIds = new AtomicLong(System.currentTimeMillis() * 1000);
    private final SecureRandom random = new SecureRandom();

    private static final class Token {
        String key;
        String secret;
        String consumerKey;
        String callback;
        String verifier;
        Map<String, Object> user;
    }

    /** A refused call: its HTTP status and the message sent back. */
    private static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    @SuppressWarnings("unchecked")
    Twitter(Map<String, Object> accounts) {
        for (Object app : (List<Object>) accounts.get("apps")) {
            Map<String, Object> a = (Map<String, Object>) app;
            consumerSecrets.put((String) a.get("consumer_key"), (String) a.get("consumer_secret"));
        }
        for (Object user : (List<Object>) accounts.get("users")) {
            users.add((Map<String, Object>) user);
        }
    }

    /** path: the part after /api.twitter.com */
    void handle(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String method = ex.getRequestMethod();
        Map<String, String> form = "POST".equals(method) ? StationServer.formBody(ex) : Collections.<String, String>emptyMap();
        try {
            if (path.equals("/oauth/request_token") && method.equals("POST")) {
                requestToken(ex, query, form);
            } else if (path.equals("/oauth/authenticate") && method.equals("GET")) {
                authenticatePage(ex, query.get("oauth_token"), null);
            } else if (path.equals("/oauth/authorize") && method.equals("POST")) {
                authorize(ex, form);
            } else if (path.equals("/oauth/access_token") && method.equals("POST")) {
                accessToken(ex, query, form);
            } else if (path.equals("/1.1/account/verify_credentials.json") && method.equals("GET")) {
                Token token = verify(ex, query, form, accessTokens);
                Map<String, Object> user = publicUser(token.user);
                // Here the email comes back for any app that asks for it, while the real API
                // returns it only to apps that have been granted email access.
                if ("true".equals(query.get("include_email"))) {
                    user.put("email", token.user.get("email"));
                }
                StationServer.sendJson(ex, 200, user);
            } else if (path.equals("/1.1/statuses/update.json") && method.equals("POST")) {
                update(ex, verify(ex, query, form, accessTokens), query, form);
            } else if (path.startsWith("/1.1/statuses/retweet/") && path.endsWith(".json") && method.equals("POST")) {
                String id = path.substring("/1.1/statuses/retweet/".length(), path.length() - ".json".length());
                retweet(ex, verify(ex, query, form, accessTokens), id);
            } else {
                throw new Refused(404, "Sorry, that page does not exist");
            }
        } catch (Refused refused) {
            StationServer.log("twitter: refused " + method + " " + path + ": " + refused.getMessage());
            Map<String, Object> error = new LinkedHashMap<String, Object>();
            // Every refusal other than a 404 gets error code 32, including the 403s from update,
            // whereas the real API gives its errors their own codes.
            error.put("code", refused.status == 404 ? 34 : 32);
            error.put("message", refused.getMessage());
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("errors", Collections.singletonList(error));
            StationServer.sendJson(ex, refused.status, body);
        }
    }

    private void requestToken(HttpExchange ex, Map<String, String> query, Map<String, String> form) throws IOException, Refused {
        Map<String, String> oauth = verifySignature(ex, query, form, null);
        String callback = oauth.get("oauth_callback");
        if (callback == null || callback.isEmpty()) {
            throw new Refused(401, "oauth_callback missing");
        }
        Token token = new Token();
        token.key = randomString(24);
        token.secret = randomString(32);
        token.consumerKey = oauth.get("oauth_consumer_key");
        token.callback = callback;
        requestTokens.put(token.key, token);
        StationServer.sendText(ex, 200, "application/x-www-form-urlencoded",
                "oauth_token=" + token.key + "&oauth_token_secret=" + token.secret + "&oauth_callback_confirmed=true");
    }

    private void authenticatePage(HttpExchange ex, String requestToken, String error) throws IOException, Refused {
        if (requestToken == null || !requestTokens.containsKey(requestToken)) {
            throw new Refused(401, "Invalid or expired request token");
        }
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Authorize app</title></head>\n"
                + "<body style=\"font-family:sans-serif;background:#ffffff;color:#14171a\">\n"
                + "<h2>Authorize the station app to use your account?</h2>\n"
                + (error == null ? "" : "<p style=\"color:#b00020\">" + error + "</p>\n")
                + "<form method=\"post\" action=\"authorize\">\n"
                + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + requestToken + "\">\n"
                + "<p><label>Username or email<br><input type=\"text\" id=\"username_or_email\" name=\"username_or_email\"></label></p>\n"
                + "<p><label>Password<br><input type=\"password\" id=\"password\" name=\"password\"></label></p>\n"
                + "<p><input type=\"submit\" id=\"allow\" value=\"Authorize app\"></p>\n"
                + "</form>\n</body></html>\n";
        StationServer.sendText(ex, 200, "text/html; charset=utf-8", html);
    }

    private void authorize(HttpExchange ex, Map<String, String> form) throws IOException, Refused {
        Token token = requestTokens.get(String.valueOf(form.get("oauth_token")));
        if (token == null) {
            throw new Refused(401, "Invalid or expired request token");
        }
        Map<String, Object> user = findUser(form.get("username_or_email"), form.get("password"));
        if (user == null) {
            authenticatePage(ex, token.key, "The username and password you entered did not match our records.");
            return;
        }
        token.user = user;
        token.verifier = randomString(32);
        String location = token.callback + (token.callback.contains("?") ? "&" : "?")
                + "oauth_token=" + token.key + "&oauth_verifier=" + token.verifier;
        StationServer.log("twitter: " + user.get("screen_name") + " authorized, redirect to " + location);
        ex.getResponseHeaders().set("Location", location);
        StationServer.sendText(ex, 302, "text/html; charset=utf-8", "<a href=\"" + location + "\">continue</a>");
    }

    private void accessToken(HttpExchange ex, Map<String, String> query, Map<String, String> form) throws IOException, Refused {
        Token request = verify(ex, query, form, requestTokens);
        String verifier = form.containsKey("oauth_verifier") ? form.get("oauth_verifier") : query.get("oauth_verifier");
        if (request.verifier == null || !request.verifier.equals(verifier)) {
            throw new Refused(401, "Invalid oauth_verifier");
        }
        requestTokens.remove(request.key);
        Token access = new Token();
        access.key = request.user.get("id") + "-" + randomString(32);
        access.secret = randomString(40);
        access.consumerKey = request.consumerKey;
        access.user = request.user;
        accessTokens.put(access.key, access);
        StationServer.sendText(ex, 200, "application/x-www-form-urlencoded",
                "oauth_token=" + access.key + "&oauth_token_secret=" + access.secret
                        + "&user_id=" + access.user.get("id") + "&screen_name=" + access.user.get("screen_name"));
    }

    private void update(HttpExchange ex, Token token, Map<String, String> query, Map<String, String> form) throws IOException, Refused {
        String status = query.containsKey("status") ? query.get("status") : form.get("status");
        if (status == null || status.trim().isEmpty()) {
            throw new Refused(403, "Missing required parameter: status.");
        }
        // Counts Unicode code points, while Twitter weighs text: many CJK characters count as two
        // and every link counts as a fixed length. Text near the 280 limit can therefore be judged
        // differently here.
        if (status.codePointCount(0, status.length()) > 280) {
            throw new Refused(403, "Status is over 280 characters.");
        }
        // Unlike the real API, a status identical to one the account has just posted is not
        // refused as a duplicate.
        Map<String, Object> tweet = newTweet(token.user, status);
        StationServer.log("twitter: @" + token.user.get("screen_name") + " posted " + tweet.get("id_str") + ": " + status);
        StationServer.sendJson(ex, 200, tweet);
    }

    private void retweet(HttpExchange ex, Token token, String id) throws IOException, Refused {
        // The same account can retweet a Tweet here any number of times, while the real API
        // refuses a second retweet of the same Tweet.
        Map<String, Object> original = tweets.get(id);
        if (original == null) {
            throw new Refused(404, "No status found with that ID.");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> author = (Map<String, Object>) original.get("user");
        Map<String, Object> retweet = newTweet(token.user, "RT @" + author.get("screen_name") + ": " + original.get("text"));
        retweet.put("retweeted_status", original);
        StationServer.log("twitter: @" + token.user.get("screen_name") + " retweeted " + id);
        StationServer.sendJson(ex, 200, retweet);
    }

    private Map<String, Object> newTweet(Map<String, Object> user, String text) {
        long id = tweetIds.incrementAndGet();
        // The Tweet carries only these five fields, and its user only id, id_str, name and
        // screen_name, while the real objects have many more fields.
        Map<String, Object> tweet = new LinkedHashMap<String, Object>();
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        tweet.put("created_at", format.format(new Date()));
        tweet.put("id", id);
        tweet.put("id_str", Long.toString(id));
        tweet.put("text", text);
        tweet.put("user", publicUser(user));
        tweets.put(Long.toString(id), tweet);
        return tweet;
    }

    private Map<String, Object> publicUser(Map<String, Object> user) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("id", user.get("id"));
        result.put("id_str", String.valueOf(user.get("id")));
        result.put("name", user.get("name"));
        result.put("screen_name", user.get("screen_name"));
        return result;
    }

    private Map<String, Object> findUser(String nameOrEmail, String password) {
        if (nameOrEmail == null || password == null) {
            return null;
        }
        for (Map<String, Object> user : users) {
            boolean nameMatches = nameOrEmail.equalsIgnoreCase(String.valueOf(user.get("screen_name")))
                    || nameOrEmail.equalsIgnoreCase(String.valueOf(user.get("email")));
            if (nameMatches && password.equals(user.get("password"))) {
                return user;
            }
        }
        return null;
    }

    /** Checks the signature of a call made with a token of the given kind; returns that token. */
    private Token verify(HttpExchange ex, Map<String, String> query, Map<String, String> form,
                         Map<String, Token> tokens) throws Refused {
        String tokenKey = oauthHeader(ex).get("oauth_token");
        Token token = tokenKey == null ? null : tokens.get(tokenKey);
        if (token == null) {
            throw new Refused(401, "Invalid or expired token.");
        }
        Map<String, String> oauth = verifySignature(ex, query, form, token.secret);
        if (!token.consumerKey.equals(oauth.get("oauth_consumer_key"))) {
            throw new Refused(401, "Token was issued to another application.");
        }
        return token;
    }

    private Map<String, String> verifySignature(HttpExchange ex, Map<String, String> query, Map<String, String> form,
                                                String tokenSecret) throws Refused {
        Map<String, String> oauth = oauthHeader(ex);
        String consumerSecret = consumerSecrets.get(oauth.get("oauth_consumer_key"));
        if (consumerSecret == null) {
            throw new Refused(401, "Could not authenticate you (unknown consumer key).");
        }
        if (!"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
            throw new Refused(401, "Unsupported signature method " + oauth.get("oauth_signature_method"));
        }
        if (oauth.containsKey("oauth_version") && !"1.0".equals(oauth.get("oauth_version"))) {
            throw new Refused(401, "Unsupported oauth_version " + oauth.get("oauth_version"));
        }
        long timestamp;
        try {
            timestamp = Long.parseLong(String.valueOf(oauth.get("oauth_timestamp")));
        } catch (NumberFormatException e) {
            throw new Refused(401, "Bad oauth_timestamp");
        }
        if (Math.abs(System.currentTimeMillis() / 1000 - timestamp) > TIMESTAMP_WINDOW_SECONDS) {
            throw new Refused(401, "Timestamp out of bounds.");
        }
        String nonce = oauth.get("oauth_nonce");
        if (nonce == null || nonce.isEmpty() || !usedNonces.add(oauth.get("oauth_consumer_key") + ":" + timestamp + ":" + nonce)) {
            throw new Refused(401, "Missing or reused oauth_nonce.");
        }

        // RFC 5849 3.4.1: the parameters of the query, the form body and the header (without
        // oauth_signature and realm), each name and value encoded, sorted; a pair sent twice with
        // the same value (TwitterRequests sends oauth_callback in the header and the body) counts once.
        TreeSet<String> pairs = new TreeSet<String>();
        for (Map<String, String> source : List.of(query, form, oauth)) {
            for (Map.Entry<String, String> entry : source.entrySet()) {
                if (source == oauth && (entry.getKey().equals("oauth_signature") || entry.getKey().equals("realm"))) {
                    continue;
                }
                pairs.add(encode(entry.getKey()) + "=" + encode(entry.getValue()));
            }
        }
        String url = "http://" + StationServer.host(ex).toLowerCase(Locale.US) + ex.getRequestURI().getRawPath();
        String baseString = ex.getRequestMethod().toUpperCase(Locale.US) + "&" + encode(url) + "&" + encode(String.join("&", pairs));
        String key = encode(consumerSecret) + "&" + (tokenSecret == null ? "" : encode(tokenSecret));
        String expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            expected = Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        String signature = oauth.get("oauth_signature");
        if (signature == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                signature.getBytes(StandardCharsets.US_ASCII))) {
            StationServer.log("twitter: bad signature; base string was " + baseString);
            throw new Refused(401, "Could not authenticate you (bad signature).");
        }
        return oauth;
    }

    /** The name="value" pairs of the Authorization: OAuth header, values percent-decoded. */
    private static Map<String, String> oauthHeader(HttpExchange ex) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            return params;
        }
        for (String part : header.substring(6).split(",")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String value = part.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            params.put(part.substring(0, eq).trim(), StationServer.urlDecode(value));
        }
        return params;
    }

    /** RFC 3986 percent-encoding as OAuth 1.0a uses it: all but A-Z a-z 0-9 - . _ ~ */
    static String encode(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%').append(String.format("%02X", c));
            }
        }
        return sb.toString();
    }

    private String randomString(int length) {
        String symbols = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(symbols.charAt(random.nextInt(symbols.length())));
        }
        return sb.toString();
    }
}
