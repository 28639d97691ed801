/*
 * Stands in for the embassy information service (EmbassyManager, https://dev.embassy-service.example).
 *
 *   GET /api/embassy/v1.0/?cc=COUNTRY&lang=LANG: the embassies and consulates in Japan of the country
 *     with alpha-2 code COUNTRY, as {"count": n, "embassies": [{seq, name, postalcode, address, tel
 *     (comma-separated), url, latitude, longitude, lastmodified}]}, names and addresses in LANG (a
 *     server language code: JP, EN, KR, zh-TW, zh-CN, TH), else in English. A country without one gets
 *     count 0; a request without cc or lang gets 400.
 * The embassies are in data/dev.embassy-service.example/embassies.json, each with its country and its
 * texts per language.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

final class EmbassyApi {
    private static final String HOST = "dev.embassy-service.example";

    static void routes() {
        LocalServer.route(HOST, "/api/embassy/v1.0/", exchange -> {
            try {
                embassies(exchange);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    private static void embassies(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> params = LocalServer.params(exchange);
        String country = params.getOrDefault("cc", "").toUpperCase(Locale.ROOT);
        String lang = params.getOrDefault("lang", "");
        if (country.isEmpty() || lang.isEmpty()) {
            LocalServer.send(exchange, 400, "application/json; charset=utf-8", "{\"message\":\"cc and lang are required\"}");
            return;
        }
        JSONArray all = new JSONObject(new String(Files.readAllBytes(
                LocalServer.file(HOST, "/embassies.json").toPath()), StandardCharsets.UTF_8)).getJSONArray("embassies");
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            if (!entry.getString("cc").equals(country)) {
                continue;
            }
            JSONObject embassy = new JSONObject();
            for (String key : new String[] {"seq", "postalcode", "tel", "url", "latitude", "longitude", "lastmodified"}) {
                embassy.put(key, entry.get(key));
            }
            for (String key : new String[] {"name", "address"}) {
                JSONObject texts = entry.getJSONObject(key);
                embassy.put(key, texts.has(lang) ? texts.getString(lang) : texts.getString("EN"));
            }
            found.put(embassy);
        }
        LocalServer.send(exchange, 200, "application/json; charset=utf-8",
                new JSONObject().put("count", found.length()).put("embassies", found).toString());
    }
}
