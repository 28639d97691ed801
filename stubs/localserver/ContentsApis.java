/*
 * Stands in for the web services of the spot contents screens.
 *
 * Short links (tinyurl.com, ContentsDetailActivity's share button):
 *   GET /api-create.php?url=URL: issues https://tinyurl.com/<n> for URL (the same link for the same
 *     URL), as plain text; an empty or missing url gets "Error".
 *   GET /<n>: redirects (301) to the URL that link was issued for, else 404.
 *
 * Restaurants (api.gnavi.co.jp, Gurunavi's API for visitors, GurunaviGetUtil), from
 * data/api.gnavi.co.jp/restaurants.txt and categories.txt:
 *   GET /ForeignRestSearchAPI/20150630/?keyid&latitude&longitude&range&freeword&category_l
 *     &hit_per_page&offset_page: the restaurants within range (1 300 m, 2 500 m, 3 1 km, 4 2 km,
 *     5 3 km) of the point, nearest first, having every word of freeword and the large category;
 *     "rest" is an object when the page holds one, else an array. No key or no hit: an error.
 *   GET /master/CategoryLargeSearchAPI/20150630/?keyid: the large categories.
 * Seasonal spots (seasons-api.example, the seasons info API, SeasonsInfoGetUtil), from
 * data/seasons-api.example/categories.txt and spots.txt:
 *   GET /api/fourseasons/v1.1/?appkey&target=masterdata: the top category and its children.
 *   target=spotlist&onseason&sort(3 title, 5 distance from lat/lng within radius m, else newest)
 *     &offset&limit[&category][&keyword]: the spots (only those in season when onseason=1),
 *     totalcount before paging, distance in metres when sorted by it.
 *   target=spot&onseason&id=<contentsid>: that spot whole (totalcount 0 when none or out of season).
 * Free Wi-Fi spots (search.olp.yahooapis.jp, Yahoo! Open Local Platform local search,
 * FreeWiFiPassportGetUtil), from data/search.olp.yahooapis.jp/wifi.txt:
 *   GET /OpenLocalPlatform/V1/localSearch?appid&cid&output=json[&query][&gc][&lat&lon&dist(km)]
 *     &start&results: the spots matching every word of query and the genre code, within dist
 *     of the point, nearest first; no Feature when none; no appid or cid: an Error.
 */
package localserver;

import static localserver.LocalServer.quote;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class ContentsApis {
    /** The long URLs that short links were issued for; link n is entry n - 1. */
    private static final List<String> LINKS = new CopyOnWriteArrayList<String>();

    static void routes() {
        LocalServer.route("tinyurl.com", "/", ContentsApis::shortLink);
        LocalServer.route("api.gnavi.co.jp", "/ForeignRestSearchAPI/20150630/", ContentsApis::restaurants);
        LocalServer.route("api.gnavi.co.jp", "/master/CategoryLargeSearchAPI/20150630/", ContentsApis::restaurantCategories);
        LocalServer.route("seasons-api.example", "/api/fourseasons/v1.1/", ContentsApis::seasons);
        LocalServer.route("search.olp.yahooapis.jp", "/OpenLocalPlatform/V1/localSearch", ContentsApis::wifiSpots);
    }

    /** The records of a data file: its lines split at "|", without comments and blank lines. */
    private static List<String[]> records(String host, String name) throws IOException {
        List<String[]> records = new ArrayList<String[]>();
        for (String line : Files.readAllLines(LocalServer.file(host, "/" + name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                records.add(line.split("\\|", -1));
            }
        }
        return records;
    }

    /** Metres between two points (haversine). */
    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Whether the text holds every word of the query (split at spaces and commas), ignoring case. */
    private static boolean hasWords(String text, String query) {
        for (String word : query.toLowerCase(Locale.ROOT).split("[\\s,\u3000]+")) {
            if (!word.isEmpty() && !text.toLowerCase(Locale.ROOT).contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static int number(String text, int otherwise) {
        return text != null && text.matches("[0-9]{1,9}") ? Integer.parseInt(text) : otherwise;
    }

    private static double decimal(String text, double otherwise) {
        try {
            return text == null ? otherwise : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        LocalServer.send(exchange, 200, "application/json; charset=utf-8", body);
    }

    private static void restaurants(HttpExchange exchange) throws IOException {
        Map<String, String> p = LocalServer.params(exchange);
        if (p.getOrDefault("keyid", "").isEmpty()) {
            json(exchange, "{\"gnavi\":{\"error\":{\"code\":600,\"message\":\"Invalid access key\"}}}");
            return;
        }
        int[] ranges = {300, 500, 1000, 2000, 3000};
        int range = ranges[Math.max(1, Math.min(5, number(p.get("range"), 2))) - 1];
        double lat = decimal(p.get("latitude"), Double.NaN), lon = decimal(p.get("longitude"), Double.NaN);
        List<String[]> hits = new ArrayList<String[]>();
        for (String[] r : records("api.gnavi.co.jp", "restaurants.txt")) {
            boolean near = Double.isNaN(lat) || Double.isNaN(lon) || metres(lat, lon, decimal(r[5], 0), decimal(r[6], 0)) <= range;
            String category = p.getOrDefault("category_l", "");
            if (near && (category.isEmpty() || category.equals(r[3]))
                    && hasWords(String.join(" ", r[1], r[2], r[4], r[7], r[9], r[10]), p.getOrDefault("freeword", ""))) {
                hits.add(r);
            }
        }
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
            hits.sort(Comparator.comparingDouble(r -> metres(lat, lon, decimal(r[5], 0), decimal(r[6], 0))));
        }
        int perPage = Math.max(1, number(p.get("hit_per_page"), 10)), page = Math.max(1, number(p.get("offset_page"), 1));
        List<String[]> shown = hits.subList(Math.min(hits.size(), (page - 1) * perPage), Math.min(hits.size(), page * perPage));
        if (shown.isEmpty()) {
            json(exchange, "{\"gnavi\":{\"error\":{\"code\":404,\"message\":\"No shop matched\"}}}");
            return;
        }
        List<String> rest = new ArrayList<String>();
        for (String[] r : shown) {
            // The prefecture, area names, credit card and flags are the same fixed values for
            // every shop here, whereas the real API gives each restaurant its own.
            rest.add("{\"id\":" + quote(r[0]) + ",\"update_date\":" + quote(r[14]) + ",\"name\":{\"name\":" + quote(r[1])
                    + ",\"name_sub\":{},\"name_kana\":" + quote(r[2]) + "},\"business_hour\":" + quote(r[11])
                    + ",\"holiday\":" + quote(r[12]) + ",\"contacts\":{\"address\":" + quote(r[7]) + ",\"tel\":" + quote(r[8])
                    + ",\"fax\":{}},\"sales_points\":{\"pr_short\":" + quote(r[9]) + ",\"pr_long\":" + quote(r[10])
                    + "},\"access\":" + quote(r[16]) + ",\"location\":{\"latitude\":" + r[5] + ",\"longitude\":" + r[6]
                    + ",\"latitude_wgs84\":" + r[5] + ",\"longitude_wgs84\":" + r[6]
                    + ",\"area\":{\"prefname\":\"Old Town Prefecture\",\"areaname_s\":\"Old Town\",\"district\":{}}}"
                    + ",\"budget\":" + r[13] + ",\"credit_card\":\"VISA\",\"categories\":{\"category_name_l\":[" + quote(r[4])
                    + "]},\"code\":{\"category_code_l\":[" + quote(r[3]) + "]},\"flags\":{\"mobile_site\":1,\"mobile_coupon\":0,\"pc_coupon\":0}"
                    + ",\"url\":" + quote("https://api.gnavi.co.jp/shop/" + r[0] + ".html")
                    + ",\"image_url\":{\"thumbnail\":" + quote("https://api.gnavi.co.jp/images/" + r[15]) + "}}");
        }
        json(exchange, "{\"total_hit_count\":" + hits.size() + ",\"hit_per_page\":" + perPage + ",\"page_offset\":" + page
                + ",\"rest\":" + (rest.size() == 1 ? rest.get(0) : "[" + String.join(",", rest) + "]") + "}");
    }

    private static void restaurantCategories(HttpExchange exchange) throws IOException {
        if (LocalServer.params(exchange).getOrDefault("keyid", "").isEmpty()) {
            json(exchange, "{\"gnavi\":{\"error\":{\"code\":600,\"message\":\"Invalid access key\"}}}");
            return;
        }
        List<String> categories = new ArrayList<String>();
        for (String[] c : records("api.gnavi.co.jp", "categories.txt")) {
            categories.add("{\"category_l_code\":" + quote(c[0]) + ",\"category_l_name\":" + quote(c[1]) + "}");
        }
        json(exchange, "{\"category_l\":[" + String.join(",", categories) + "]}");
    }

    private static void seasons(HttpExchange exchange) throws IOException {
        Map<String, String> p = LocalServer.params(exchange);
        String target = p.getOrDefault("target", "");
        if (p.getOrDefault("appkey", "").isEmpty() || !target.matches("masterdata|spotlist|spot")) {
            json(exchange, "{\"status\":\"error\",\"message\":\"appkey and target are required\"}");
            return;
        }
        String icons = "https://seasons-api.example/icons/", images = "https://seasons-api.example/images/";
        if (target.equals("masterdata")) {
            String top = "";
            List<String> children = new ArrayList<String>();
            for (String[] c : records("seasons-api.example", "categories.txt")) {
                String item = "{\"id\":" + quote(c[0]) + ",\"categoryname\":" + quote(c[2]) + ",\"icon\":" + quote(icons + c[3]);
                if (c[1].isEmpty()) {
                    top = item;
                } else {
                    children.add(item + "}");
                }
            }
            json(exchange, "{\"category\":[" + top + ",\"ccategory\":[" + String.join(",", children) + "]}]}");
            return;
        }
        boolean onSeason = "1".equals(p.get("onseason"));
        String category = p.getOrDefault("category", "");
        List<String[]> hits = new ArrayList<String[]>();
        for (String[] s : records("seasons-api.example", "spots.txt")) {
            if (onSeason && !s[10].equals("1")) {
                continue;
            }
            if (target.equals("spot") ? s[0].equals(p.get("id"))
                    : (category.isEmpty() || category.equals(s[2]) || category.equals(s[3]))
                    && hasWords(s[4] + " " + s[7], p.getOrDefault("keyword", ""))) {
                hits.add(s);
            }
        }
        if (target.equals("spot")) {
            StringBuilder body = new StringBuilder("{\"totalcount\":" + hits.size() + ",\"contents\":[");
            for (String[] s : hits) {
                body.append("{\"id\":").append(quote(s[1])).append(",\"contentsid\":").append(quote(s[0]))
                        .append(",\"language\":").append(quote(p.getOrDefault("lang", ""))).append(",\"categoryid1\":").append(quote(s[2]))
                        .append(",\"categoryid2\":").append(quote(s[3])).append(",\"spotname\":").append(quote(s[4]))
                        .append(",\"gps_latitude\":").append(s[5]).append(",\"gps_longitude\":").append(s[6])
                        .append(",\"photo1\":").append(quote(images + s[8])).append(",\"spotexplain\":").append(quote(s[7]))
                        .append(",\"CountryName\":\"Japan\",\"AdministrativeAreaName\":\"Old Town Prefecture\",\"LocalityName\":")
                        .append(quote(s[11])).append(",\"telno\":").append(quote(s[12])).append(",\"business_hour\":").append(quote(s[13]))
                        .append(",\"access\":").append(quote(s[14])).append(",\"lastmodified\":").append(quote(s[9])).append("}");
            }
            json(exchange, body.append("]}").toString());
            return;
        }
        int sort = number(p.get("sort"), 2);
        double lat = decimal(p.get("lat"), Double.NaN), lng = decimal(p.get("lng"), Double.NaN);
        boolean byDistance = sort == 5 && !Double.isNaN(lat) && !Double.isNaN(lng);
        if (byDistance) {
            hits.removeIf(s -> metres(lat, lng, decimal(s[5], 0), decimal(s[6], 0)) > decimal(p.get("radius"), Double.MAX_VALUE));
            hits.sort(Comparator.comparingDouble(s -> metres(lat, lng, decimal(s[5], 0), decimal(s[6], 0))));
        } else if (sort == 3) {
            hits.sort(Comparator.comparing(s -> s[4]));
        } else {
            hits.sort(Comparator.comparing((String[] s) -> s[9]).reversed());
        }
        int offset = number(p.get("offset"), 0), limit = number(p.get("limit"), 20);
        List<String> contents = new ArrayList<String>();
        for (String[] s : hits.subList(Math.min(hits.size(), offset), Math.min(hits.size(), offset + limit))) {
            contents.add("{\"contentsid\":" + quote(s[0]) + ",\"id\":" + quote(s[1]) + ",\"spotname\":" + quote(s[4])
                    + ",\"category1\":" + quote(s[2]) + ",\"category2\":" + quote(s[3]) + ",\"spotexplain\":" + quote(s[7])
                    + ",\"photo\":" + quote(images + s[8]) + ",\"tagid\":\"\",\"lastmodified\":" + quote(s[9])
                    + ",\"distance\":" + (byDistance ? Math.round(metres(lat, lng, decimal(s[5], 0), decimal(s[6], 0))) : 0)
                    + ",\"gps_latitude\":" + s[5] + ",\"gps_longitude\":" + s[6] + "}");
        }
        json(exchange, "{\"totalcount\":" + hits.size() + ",\"contents\":[" + String.join(",", contents) + "]}");
    }

    private static void wifiSpots(HttpExchange exchange) throws IOException {
        Map<String, String> p = LocalServer.params(exchange);
        if (p.getOrDefault("appid", "").isEmpty() || p.getOrDefault("cid", "").isEmpty()) {
            json(exchange, "{\"Error\":{\"Message\":\"appid and cid are required\"}}");
            return;
        }
        double lat = decimal(p.get("lat"), Double.NaN), lon = decimal(p.get("lon"), Double.NaN);
        boolean located = !Double.isNaN(lat) && !Double.isNaN(lon);
        List<String[]> hits = new ArrayList<String[]>();
        for (String[] w : records("search.olp.yahooapis.jp", "wifi.txt")) {
            if ((!located || metres(lat, lon, decimal(w[4], 0), decimal(w[5], 0)) <= decimal(p.get("dist"), 20) * 1000)
                    && (!p.containsKey("gc") || w[2].startsWith(p.get("gc")))
                    && hasWords(String.join(" ", w[1], w[3], w[6], w[8]), p.getOrDefault("query", ""))) {
                hits.add(w);
            }
        }
        if (located) {
            hits.sort(Comparator.comparingDouble(w -> metres(lat, lon, decimal(w[4], 0), decimal(w[5], 0))));
        }
        int start = Math.max(1, number(p.get("start"), 1)), results = Math.max(1, number(p.get("results"), 10));
        List<String[]> shown = hits.subList(Math.min(hits.size(), start - 1), Math.min(hits.size(), start - 1 + results));
        List<String> features = new ArrayList<String>();
        for (String[] w : shown) {
            features.add("{\"Id\":" + quote(w[0]) + ",\"Name\":" + quote(w[1]) + ",\"Geometry\":{\"Type\":\"point\",\"Coordinates\":"
                    + quote(w[5] + "," + w[4]) + "},\"Category\":[" + quote(w[3]) + "],\"Property\":{\"Uid\":" + quote(w[0])
                    + ",\"Address\":" + quote(w[6]) + ",\"Tel1\":" + quote(w[7]) + ",\"CatchCopy\":" + quote(w[8])
                    + ",\"LeadImage\":" + quote("https://search.olp.yahooapis.jp/images/" + w[9])
                    + ",\"Station\":[{\"Name\":" + quote(w[10]) + ",\"Railway\":" + quote(w[11]) + ",\"Exit\":" + quote(w[12])
                    + ",\"Distance\":" + w[13] + ",\"Time\":" + w[14] + "}],\"Genre\":[{\"Code\":" + quote(w[2])
                    + ",\"Name\":" + quote(w[3]) + "}]}}");
        }
        json(exchange, "{\"ResultInfo\":{\"Count\":" + shown.size() + ",\"Total\":" + hits.size() + ",\"Start\":" + start
                + ",\"Status\":200}" + (features.isEmpty() ? "" : ",\"Feature\":[" + String.join(",", features) + "]") + "}");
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
            // Links here are sequential numbers from 1, whereas the real service issues
            // alphanumeric codes.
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
