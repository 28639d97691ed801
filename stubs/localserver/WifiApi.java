/*
 * Stands in for the free Wi-Fi service: its Wi-Fi API on the app's server (localhost:8089, the
 * debug URLs of res/values/strings.xml) and the WISPr captive portal of its hotspots.
 *
 * Wi-Fi API (data/localhost/wifi/: service.properties names the app's APIKey and PlatformID, the
 * vendor and the days an account lasts; the pages are templates):
 *   POST /wifi/registration (APIKey, PlatformID, UUID, Locale): the registration page, whose links
 *     register at once or by email address; the page after either defines __j2g_wifi_account_info__.
 *   GET /wifi/registration/register?UUID=: issues an account to that install (a new one each time).
 *   GET /wifi/registration/mail?UUID=: issues one that waits for the address to be confirmed, and
 *     prints the link of the confirmation mail; GET /wifi/registration/confirm?UUID= confirms it.
 *   POST /wifi/api/get_account_info (APIKey, PlatformID, UUID): the install's account as JSON, or
 *     the API's error Result.
 * Captive portal (host wifi-portal.example, data/wifi-portal.example/), serving one client, the phone:
 *   GET /wispr_access_trial on localhost:8089 (the page the app probes): the WISPr Redirect with the
 *     LoginURL while the phone is not logged in, a plain page once it is.
 *   POST https://wifi-portal.example/login (UserName, Password): logs in with an account the API
 *     issued, confirmed and not expired (ResponseCode 50 and a LogoffURL), else 100.
 *   GET https://wifi-portal.example/logoff?session=: ends that login (150), else 255.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class WifiApi {
    private static final String PORTAL = "wifi-portal.example";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger SERIAL = new AtomicInteger(1000);

    private static final class Account {
        final String id = "fw" + SERIAL.incrementAndGet();
        final String password = token(8);
        long expiration;
        volatile boolean confirmed;
    }

    /** The accounts issued, by the install (UUID) they were issued to. */
    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<String, Account>();
    /** The phone's login at the portal: the session of its LogoffURL, or null. */
    private static volatile String session;

    static void routes() {
        LocalServer.route("localhost", "/wifi/", WifiApi::api);
        LocalServer.route("localhost", "/wispr_access_trial", WifiApi::trial);
        LocalServer.route(PORTAL, "/", WifiApi::portal);
    }

    private static void api(HttpExchange exchange) throws IOException {
        Properties service = new Properties();
        try (InputStream in = new FileInputStream(LocalServer.file("localhost", "/wifi/service.properties"))) {
            service.load(in);
        }
        Map<String, String> params = LocalServer.params(exchange);
        String uuid = params.get("UUID");
        String path = LocalServer.path(exchange);
        boolean post = exchange.getRequestMethod().equals("POST");
        if (post && path.equals("/wifi/registration")) {
            String refused = !service.getProperty("APIKey").equals(params.get("APIKey")) ? "This app's API key is not valid."
                    : !service.getProperty("PlatformID").equals(params.get("PlatformID")) ? "This platform is not served."
                    : uuid == null || uuid.isEmpty() ? "The app did not say which install it is." : null;
            if (refused != null) {
                page(exchange, 403, "localhost", "/wifi/refused.html", "REASON", refused);
            } else {
                page(exchange, 200, "localhost", "/wifi/registration.html", "LOCALE", params.get("Locale"),
                        "DAYS", service.getProperty("AccountDays"), "UUID", uuid);
            }
        } else if (!post && uuid != null && path.matches("/wifi/registration/(register|mail)")) {
            Account account = new Account();
            account.expiration = System.currentTimeMillis() + Long.parseLong(service.getProperty("AccountDays")) * 86400000L;
            account.confirmed = path.endsWith("/register");
            ACCOUNTS.put(uuid, account);
            if (account.confirmed) {
                page(exchange, 200, "localhost", "/wifi/registered.html", "WIFI_ID", account.id,
                        "EXPIRES", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(account.expiration)),
                        "ACCOUNT_INFO", "{\"MailVerifyRequired\":false,\"WifiAccountInfo\":" + accountInfo(account, service) + "}");
            } else {
                System.out.println("Wi-Fi API: confirmation mail to install " + uuid + ": http://localhost:8089/wifi/registration/confirm?UUID=" + uuid);
                page(exchange, 200, "localhost", "/wifi/mail_sent.html", "ACCOUNT_INFO", "{\"MailVerifyRequired\":true}");
            }
        } else if (!post && uuid != null && path.equals("/wifi/registration/confirm") && ACCOUNTS.containsKey(uuid)) {
            ACCOUNTS.get(uuid).confirmed = true;
            page(exchange, 200, "localhost", "/wifi/mail_confirmed.html", "WIFI_ID", ACCOUNTS.get(uuid).id);
        } else if (post && path.equals("/wifi/api/get_account_info")) {
            Account account = uuid == null ? null : ACCOUNTS.get(uuid);
            String error = params.get("APIKey") == null || params.get("PlatformID") == null || uuid == null ? "RS_NG_MISSING_REQUIRED_PARAM"
                    : !service.getProperty("APIKey").equals(params.get("APIKey")) ? "RS_NG_INVALID_APIKEY"
                    : !service.getProperty("PlatformID").equals(params.get("PlatformID")) ? "RS_NG_INVALID_PLATFORM"
                    : account == null ? "RS_NG_MAIL_ADDR_NOT_EXISTS"
                    : !account.confirmed ? "RS_NG_MAIL_ADDR_NOT_ACTIVATED" : null;
            LocalServer.send(exchange, 200, "application/json; charset=utf-8", error != null
                    ? "{\"Result\":\"" + error + "\",\"ErrDescr\":\"" + error.substring(6).toLowerCase(Locale.ROOT).replace('_', ' ') + "\"}"
                    : "{\"Result\":\"RS_OK_SUCCEEDED\",\"WifiAccountInfo\":" + accountInfo(account, service) + "}");
        } else {
            LocalServer.send(exchange, 404, "text/plain; charset=utf-8", "Not found: " + path);
        }
    }

    /** The WifiAccountInfo object of the API's answers: the account under its vendor. */
    private static String accountInfo(Account account, Properties service) {
        String vendor = service.getProperty("Vendor");
        return "{\"" + vendor + "\":{\"WifiVendor\":\"" + vendor + "\",\"WifiID\":\"" + account.id
                + "\",\"WifiPassword\":\"" + account.password + "\",\"Expiration\":" + account.expiration + "}}";
    }

    private static void trial(HttpExchange exchange) throws IOException {
        if (session != null) {
            page(exchange, 200, PORTAL, "/online.html");
        } else {
            page(exchange, 200, PORTAL, "/trial.html", "LOGIN_URL", "https://" + PORTAL + "/login");
        }
    }

    private static void portal(HttpExchange exchange) throws IOException {
        Map<String, String> params = LocalServer.params(exchange);
        String path = LocalServer.path(exchange);
        if (!(exchange instanceof HttpsExchange)) {
            LocalServer.send(exchange, 403, "text/plain; charset=utf-8", "The portal answers over https only.");
        } else if (path.equals("/login") && exchange.getRequestMethod().equals("POST")) {
            boolean valid = false;
            for (Account account : ACCOUNTS.values()) {
                valid |= account.id.equals(params.get("UserName")) && account.password.equals(params.get("Password"))
                        && account.confirmed && account.expiration >= System.currentTimeMillis();
            }
            session = valid ? token(16) : session;
            page(exchange, 200, PORTAL, "/auth_reply.xml", "RESPONSE_CODE", valid ? "50" : "100",
                    "REPLY", valid ? "Login succeeded" : "Invalid user name or password",
                    "LOGOFF_URL", valid ? "https://" + PORTAL + "/logoff?session=" + session : "");
        } else if (path.equals("/logoff")) {
            boolean valid = session != null && session.equals(params.get("session"));
            session = valid ? null : session;
            page(exchange, 200, PORTAL, "/logoff_reply.xml", "RESPONSE_CODE", valid ? "150" : "255");
        } else {
            LocalServer.send(exchange, 404, "text/plain; charset=utf-8", "Not found: " + path);
        }
    }

    /** Answers with the template {@code path} of the host's data folder, each ${NAME} given as NAME, value. */
    private static void page(HttpExchange exchange, int status, String host, String path, String... values) throws IOException {
        File file = LocalServer.file(host, path);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < values.length; i += 2) {
            text = text.replace("${" + values[i] + "}", values[i + 1] == null ? "" : values[i + 1]);
        }
        LocalServer.send(exchange, status, path.endsWith(".xml") ? "application/xml; charset=utf-8" : "text/html; charset=utf-8", text);
    }

    private static String token(int length) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(RANDOM.nextInt(32)));
        }
        return token.toString();
    }

    private WifiApi() {
    }
}
