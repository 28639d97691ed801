/*
 * Stands in for the web services of the spot contents screens.
 *
 * Short links (tinyurl.com, ContentsDetailActivity's share button):
 *   GET /api-create.php?url=URL: issues https://tinyurl.com/<n> for URL (the same link for the same
 *     URL), as plain text; an empty or missing url gets "Error".
 *   GET /<n>: redirects (301) to the URL that link was issued for, else 404.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class ContentsApis {
    /** The long URLs that short links were issued for; link n is entry n - 1. */
    private static final List<String> LINKS = new CopyOnWriteArrayList<String>();

    static void routes() {
        LocalServer.route("tinyurl.com", "/", ContentsApis::shortLink);
    }

    private static synchronized void shortLink(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api-create.php")) {
            String url = LocalServer.params(exchange).getOrDefault("url", "");
            if (url.isEmpty()) {
                LocalServer.send(exchange, 400, "text/plain; charset=utf-8", "Error");
                return;
            }
            if (!LINKS.contains(url)) {
                LINKS.add(url);
            }
            LocalServer.send(exchange, 200, "text/plain; charset=utf-8", "https://tinyurl.com/" + (LINKS.indexOf(url) + 1));
            return;
        }
        int n = path.matches("/[1-9][0-9]{0,8}") ? Integer.parseInt(path.substring(1)) : 0;
        if (n < 1 || n > LINKS.size()) {
            LocalServer.send(exchange, 404, "text/plain; charset=utf-8", "Not found: " + path);
            return;
        }
        exchange.getResponseHeaders().set("Location", LINKS.get(n - 1));
        LocalServer.send(exchange, 301, "text/plain; charset=utf-8", "");
    }
}
