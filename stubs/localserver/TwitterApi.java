/*
 * Stands in for the Twitter API the app calls through twitter4j 4.0.x at https://api.twitter.com
 * (src/test/resources/hosts sends the host here). It starts from data/api.twitter.com/tweets.txt and
 * keeps the tokens it issued and the tweets, retweets and likes it received:
 *   POST /oauth/request_token: a new request token and secret.
 *   GET /oauth/authorize?oauth_token=: the sign-in page of that request token; its links go to the
 *     app's callback http://twitter-client.local/ with oauth_verifier (allow) or denied (cancel).
 *   POST /oauth/access_token (oauth_verifier): an access token for a request token whose verifier
 *     it is (the token is read from the OAuth Authorization header), else 401.
 *   GET /1.1/search/tweets.json?q=[&max_id=]: the tweets, newest first, holding any word of q (words
 *     joined by OR), 3 a page, with next_results while older ones remain.
 *   POST /1.1/statuses/update.json (status, in_reply_to_status_id), /1.1/statuses/retweet/ID.json,
 *     /1.1/favorites/create.json (id): the new or liked tweet; these need an issued access token.
 */
package localserver;

import static localserver.LocalServer.quote;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class TwitterApi {

    private static final String HOST = "api.twitter.com";
    /**
     * Every search page holds at most 3 tweets and any count parameter is ignored, whereas
     * Twitter's standard search honors count and defaults to 15.
     */
    private static final int PAGE = 3;

    /** One tweet: id, screen name, name, created at, text, and what it was kept with. */
    private static final class Tweet {
        long id;
        String screenName, name, createdAt, text;
        long inReplyTo = -1, retweetOf = -1;
        boolean favorited;
    }

    private static final List<Tweet> TWEETS = new ArrayList<Tweet>();
    private static final Map<String, String> REQUEST_TOKENS = new HashMap<String, String>(); // token -> verifier
    private static final Map<String, String> ACCESS_TOKENS = new HashMap<String, String>(); // token -> secret
    private static long lastId;
    private static int issued;

    private TwitterApi() {
    }

    static void routes() {
        LocalServer.route(HOST, "/", TwitterApi::answer);
    }

    /** The tweets kept now, oldest first, as "id|screen name|text|reply to|retweet of|liked" (for tests). */
    public static synchronized List<String> tweets() throws IOException {
        load();
        List<String> list = new ArrayList<String>();
        for (Tweet t : TWEETS) {
            list.add(t.id + "|" + t.screenName + "|" + t.text + "|" + t.inReplyTo + "|" + t.retweetOf + "|" + t.favorited);
        }
        return list;
    }

    private static void load() throws IOException {
        if (!TWEETS.isEmpty()) {
            return;
        }
        for (String line : Files.readAllLines(LocalServer.file(HOST, "/tweets.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            String[] f = line.split("\\|", 5);
            Tweet t = new Tweet();
            t.id = Long.parseLong(f[0]);
            t.screenName = f[1];
            t.name = f[2];
            t.createdAt = f[3];
            t.text = f[4];
            TWEETS.add(t);
            lastId = Math.max(lastId, t.id);
        }
    }

    private static synchronized void answer(HttpExchange exchange) throws IOException {
        load();
        String path = LocalServer.path(exchange);
        Map<String, String> params = LocalServer.params(exchange);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = oauthParam(auth, "oauth_token");
        if (path.equals("/oauth/request_token")) {
            String rt = "rt" + (++issued);
            REQUEST_TOKENS.put(rt, null);
            form(exchange, "oauth_token=" + rt + "&oauth_token_secret=rs" + issued + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize")) {
            String rt = params.getOrDefault("oauth_token", "");
            if (!REQUEST_TOKENS.containsKey(rt)) {
                LocalServer.send(exchange, 400, "text/plain; charset=utf-8", "Unknown request token");
                return;
            }
            String verifier = "v" + rt;
            REQUEST_TOKENS.put(rt, verifier);
            String back = "http://twitter-client.local/?oauth_token=" + rt;
            LocalServer.send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>Sign in to Twitter</title></head><body>"
                    + "<h1>Authorize Omotenashi Guide to use your account?</h1>"
                    + "<p><a href=\"" + back + "&amp;oauth_verifier=" + verifier + "\">Authorize app</a></p>"
                    + "<p><a href=\"http://twitter-client.local/?denied=" + rt + "\">Cancel</a></p></body></html>");
        } else if (path.equals("/oauth/access_token")) {
            String verifier = params.getOrDefault("oauth_verifier", oauthParam(auth, "oauth_verifier"));
            if (token == null || verifier == null || !verifier.equals(REQUEST_TOKENS.get(token))) {
                LocalServer.send(exchange, 401, "text/plain; charset=utf-8", "Invalid request token or verifier");
                return;
            }
            REQUEST_TOKENS.remove(token);
            String at = "at" + (++issued);
            ACCESS_TOKENS.put(at, "as" + issued);
            form(exchange, "oauth_token=" + at + "&oauth_token_secret=as" + issued + "&user_id=1&screen_name=visitor");
        } else if (!ACCESS_TOKENS.containsKey(token)) {
            LocalServer.send(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
        } else if (path.equals("/1.1/search/tweets.json")) {
            search(exchange, params);
        } else if (path.equals("/1.1/statuses/update.json")) {
            // An empty or repeated status is kept like any other, whereas Twitter refuses a
            // duplicate status with error 187.
            Tweet t = add("visitor", "Visitor", params.getOrDefault("status", ""));
            if (params.containsKey("in_reply_to_status_id")) {
                t.inReplyTo = Long.parseLong(params.get("in_reply_to_status_id"));
            }
            json(exchange, status(t));
        } else if (path.matches("/1\\.1/statuses/retweet/\\d+\\.json")) {
            Tweet of = find(Long.parseLong(path.replaceAll(".*/(\\d+)\\.json$", "$1")));
            if (of == null) {
                LocalServer.send(exchange, 404, "application/json", "{\"errors\":[{\"code\":144,\"message\":\"No status found with that ID.\"}]}");
                return;
            }
            // The answer carries no retweeted_status object, which Twitter's retweet response
            // includes, and the same tweet can be retweeted again without error.
            Tweet t = add("visitor", "Visitor", "RT @" + of.screenName + ": " + of.text);
            t.retweetOf = of.id;
            json(exchange, status(t));
        } else if (path.equals("/1.1/favorites/create.json")) {
            Tweet of = find(Long.parseLong(params.getOrDefault("id", "0")));
            if (of == null) {
                LocalServer.send(exchange, 404, "application/json", "{\"errors\":[{\"code\":144,\"message\":\"No status found with that ID.\"}]}");
                return;
            }
            // Liking an already liked tweet answers 200 again, whereas Twitter gives error 139,
            // and the flag is shared by every access token rather than kept per user.
            of.favorited = true;
            json(exchange, status(of));
        } else {
            LocalServer.send(exchange, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
        }
    }

    private static void search(HttpExchange exchange, Map<String, String> params) throws IOException {
        String q = params.getOrDefault("q", "");
        long maxId = params.containsKey("max_id") ? Long.parseLong(params.get("max_id")) : Long.MAX_VALUE;
        List<String> words = new ArrayList<String>();
        // Words are always joined as OR, so "a b" matches a tweet holding either word, whereas
        // Twitter requires every word unless OR joins them; each match is a plain case-insensitive
        // substring test.
        for (String w : q.split("\\s+")) {
            if (!w.isEmpty() && !w.equals("OR")) {
                words.add(w.toLowerCase(Locale.ROOT));
            }
        }
        List<Tweet> hits = new ArrayList<Tweet>();
        for (int i = TWEETS.size() - 1; i >= 0; i--) {
            Tweet t = TWEETS.get(i);
            for (String w : words) {
                if (t.id <= maxId && t.text.toLowerCase(Locale.ROOT).contains(w)) {
                    hits.add(t);
                    break;
                }
            }
        }
        StringBuilder body = new StringBuilder("{\"statuses\":[");
        for (int i = 0; i < Math.min(PAGE, hits.size()); i++) {
            body.append(i > 0 ? "," : "").append(status(hits.get(i)));
        }
        String query = URLEncoder.encode(q, "UTF-8");
        body.append("],\"search_metadata\":{\"count\":").append(PAGE).append(",\"completed_in\":0.01,\"query\":\"").append(query)
                .append("\",\"max_id\":").append(hits.isEmpty() ? 0 : hits.get(0).id).append(",\"since_id\":0");
        if (hits.size() > PAGE) {
            body.append(",\"next_results\":\"?max_id=").append(hits.get(PAGE).id).append("&q=").append(query).append("\"");
        }
        body.append("}}");
        json(exchange, body.toString());
    }

    private static Tweet add(String screenName, String name, String text) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Tweet t = new Tweet();
        t.id = ++lastId;
        t.screenName = screenName;
        t.name = name;
        t.createdAt = format.format(new Date());
        t.text = text;
        TWEETS.add(t);
        return t;
    }

    private static Tweet find(long id) {
        for (Tweet t : TWEETS) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    private static String status(Tweet t) {
        return "{\"id\":" + t.id + ",\"id_str\":\"" + t.id + "\",\"text\":" + quote(t.text) + ",\"created_at\":\"" + t.createdAt
                + "\",\"favorited\":" + t.favorited + ",\"retweeted\":false"
                + (t.inReplyTo >= 0 ? ",\"in_reply_to_status_id\":" + t.inReplyTo : "")
                + ",\"user\":{\"id\":" + Math.abs(t.screenName.hashCode()) + ",\"id_str\":\"" + Math.abs(t.screenName.hashCode())
                + "\",\"name\":" + quote(t.name) + ",\"screen_name\":" + quote(t.screenName)
                + ",\"profile_image_url\":\"http://localhost:8089/rss/images/news1.png\",\"created_at\":\"" + t.createdAt + "\"}}";
    }

    /** A parameter of an OAuth Authorization header, or null. */
    private static String oauthParam(String header, String name) throws IOException {
        if (header == null) {
            return null;
        }
        for (String part : header.replaceFirst("^OAuth\\s+", "").split(",")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) {
                return URLDecoder.decode(kv[1].replace("\"", ""), "UTF-8");
            }
        }
        return null;
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        LocalServer.send(exchange, 200, "application/json; charset=utf-8", body);
    }

    private static void form(HttpExchange exchange, String body) throws IOException {
        LocalServer.send(exchange, 200, "text/plain; charset=utf-8", body);
    }
}
