/*
 * Stands in for the content server's API (api/downloadJ2G/v<api>/), its upload of location logs
 * (uploadlog.php) and the usage-log URL (log_send), for LocalServer.
 *
 * The API answers from data/localhost/api/downloadJ2G/<table>.xml: an <items> list of <item>s
 * whose leaves are the ones the app reads. An item with a <language> leaf is for that language
 * only; the value {LANG} stands for every language and is answered as the requested one. Each
 * answer is computed from the query:
 *   table=updatelog  the log rows newer than lastmodified, oldest first, at most limit of them;
 *   table=notice     the notices published now (limit_fr to limit_to, Japan time), newest first,
 *                    at most limit of them;
 *   table=telop      the telops, newest first;
 *   any other table  the rows whose <id> is the query's id.
 * The answer is <items><totalnum>N</totalnum><item>…</item>…</items>, N the rows found before limit.
 *
 * uploadlog.php takes a POSTed form (udid, attribute, log), keeps it and answers 200; log_send
 * takes a GET, keeps its query and answers 200. uploads() and usageLogs() give what they kept.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

public final class ContentApi {

    private static final List<Map<String, String>> UPLOADS = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static final List<Map<String, String>> USAGE_LOGS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** Adds the endpoints to LocalServer. */
    static void routes() {
        LocalServer.route("localhost", "/api/downloadJ2G/", ContentApi::api);
        LocalServer.route("localhost", "/uploadlog.php", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                LocalServer.send(exchange, 405, "text/plain; charset=utf-8", "Method not allowed");
                return;
            }
            Map<String, String> form = LocalServer.params(exchange);
            if (form.get("udid") == null || form.get("log") == null) {
                LocalServer.send(exchange, 400, "text/plain; charset=utf-8", "udid and log are required");
                return;
            }
            UPLOADS.add(form);
            LocalServer.send(exchange, 200, "text/plain; charset=utf-8", "OK");
        });
        LocalServer.route("localhost", "/log_send", exchange -> {
            USAGE_LOGS.add(LocalServer.params(exchange));
            LocalServer.send(exchange, 200, "text/plain; charset=utf-8", "OK");
        });
    }

    /** The forms uploadlog.php has received, oldest first. */
    public static List<Map<String, String>> uploads() {
        return new ArrayList<Map<String, String>>(UPLOADS);
    }

    /** The queries log_send has received, oldest first. */
    public static List<Map<String, String>> usageLogs() {
        return new ArrayList<Map<String, String>>(USAGE_LOGS);
    }

    private static void api(HttpExchange exchange) throws IOException {
        Map<String, String> query = LocalServer.params(exchange);
        String table = query.get("table");
        String lang = query.get("lang");
        File file = LocalServer.file("localhost", "/api/downloadJ2G/" + table + ".xml");
        if (!LocalServer.path(exchange).matches("/api/downloadJ2G/v\\d+/") || lang == null || table == null
                || !table.matches("\\w+") || file == null) {
            LocalServer.send(exchange, 404, "text/plain; charset=utf-8", "Unknown table: " + table);
            return;
        }
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Map<String, String> row : read(file)) {
            String language = row.get("language");
            if (language == null || language.equals("{LANG}") || language.equals(lang)) {
                if (language != null) {
                    row.put("language", lang);
                }
                rows.add(row);
            }
        }
        int limit = query.get("limit") == null ? 0 : Integer.parseInt(query.get("limit"));
        if (table.equals("updatelog")) {
            String since = query.get("lastmodified");
            rows.removeIf(row -> since != null && row.get("lastmodified").compareTo(since) <= 0);
            rows.sort(Comparator.comparing(row -> row.get("lastmodified")));
        } else if (table.equals("notice")) {
            SimpleDateFormat japan = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            japan.setTimeZone(TimeZone.getTimeZone("GMT+9"));
            String now = japan.format(new Date());
            rows.removeIf(row -> row.get("limit_fr").compareTo(now) > 0 || row.get("limit_to").compareTo(now) < 0);
            rows.sort(Comparator.comparing((Map<String, String> row) -> row.get("limit_fr")).reversed());
        } else if (table.equals("telop")) {
            rows.sort(Comparator.comparing((Map<String, String> row) -> row.get("lastmodified")).reversed());
        } else {
            rows.removeIf(row -> !row.get("id").equals(query.get("id")));
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<items>\n");
        xml.append("<totalnum>").append(rows.size()).append("</totalnum>\n");
        for (Map<String, String> row : limit > 0 && rows.size() > limit ? rows.subList(0, limit) : rows) {
            xml.append("<item>\n");
            for (Map.Entry<String, String> leaf : row.entrySet()) {
                xml.append("  <").append(leaf.getKey()).append('>').append(escape(leaf.getValue()))
                        .append("</").append(leaf.getKey()).append(">\n");
            }
            xml.append("</item>\n");
        }
        LocalServer.send(exchange, 200, "application/xml; charset=utf-8", xml.append("</items>\n").toString());
    }

    /** The items of a data file, each as its leaves in order. */
    private static List<Map<String, String>> read(File file) throws IOException {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        try {
            NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Map<String, String> row = new LinkedHashMap<String, String>();
                for (Node leaf = items.item(i).getFirstChild(); leaf != null; leaf = leaf.getNextSibling()) {
                    if (leaf instanceof Element) {
                        row.put(leaf.getNodeName(), leaf.getTextContent().trim());
                    }
                }
                rows.add(row);
            }
        } catch (Exception e) {
            throw new IOException("Bad data file " + file + ": " + e, e);
        }
        return rows;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private ContentApi() {
    }
}
