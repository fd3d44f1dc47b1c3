// Stand-in for the servers the app calls, which can't be reached here: the social network's API
// (api.vk.com/method), its OAuth (oauth.vk.com/token), its web pages (m.vk.com, vk.com,
// login.vk.com), its media files (media.vk.me) and the app maker's backend (api.example: accs,
// update, sign). One HTTPS server on 127.0.0.1:443 answers for all of them, computing each answer
// from the users, groups and catalogs of a data file (stubs/data.json). The JVM that runs the app
// reaches it through -Djdk.net.hosts.file=stubs/hosts and a trust store the build makes.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    public static final String MEDIA_HOST = "media.vk.me";
    private static final long HOUR = 3600_000L;

    private final Map<String, Object> data;
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, Long> checks = new HashMap<>();
    private final Map<String, Integer> checkAttempts = new HashMap<>();
    private final Set<Long> captchaPassed = new HashSet<>();
    private final Set<Long> validated = new HashSet<>();
    private final Random random = new Random();
    private String lastCaptchaCode;
    private HttpsServer server;

    /** The reports the backend's sign script was sent, and the Range headers of media requests. */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());

    @SuppressWarnings("unchecked")
    public StandInServer(File dataFile) throws IOException {
        data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    /** Starts a server with stubs/data.json, its certificate from target/tls/server.p12. */
    public static StandInServer start() throws Exception {
        StandInServer server = new StandInServer(new File("stubs/data.json"));
        server.start(443, new File("target/tls/server.p12"));
        return server;
    }

    public void start(int port, File keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Throwable t) {
                t.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The data the answers come from; a change shows in the next answer. */
    public Map<String, Object> data() {
        return data;
    }

    /** The code that the newest captcha image shows. */
    public synchronized String lastCaptchaCode() {
        return lastCaptchaCode;
    }

    /** The bytes of a media file: made from the item's id, so that a download can be checked. */
    public static byte[] content(long id, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (id * 31 + i * 7 + (i >> 10));
        }
        return bytes;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (exchange.getRequestMethod().equals("POST")) {
            query.putAll(parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        if (host.equals(MEDIA_HOST)) {
            media(exchange, path, query);
            return;
        }
        if (path.equals("/captcha.php")) {
            captchaImage(exchange, query.get("sid"));
            return;
        }
        synchronized (this) {
            switch (host) {
                case "api.example":
                    backend(exchange, path, query);
                    break;
                case "oauth.vk.com":
                    oauth(exchange, query);
                    break;
                case "api.vk.com":
                    json(exchange, 200, api(path.substring(path.lastIndexOf('/') + 1), query));
                    break;
                case "m.vk.com":
                    mobile(exchange, path, query);
                    break;
                case "vk.com":
                    desktop(exchange, path, query);
                    break;
                case "login.vk.com":
                    exchange.getResponseHeaders().add("Set-Cookie", "l=" + query.get("uid") + "; Path=/");
                    redirect(exchange, query.get("to"));
                    break;
                default:
                    send(exchange, 404, "text/plain", new byte[0]);
            }
        }
    }

    // The maker's backend: the account pool, the update check and error reports.
    private void backend(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        if (path.equals("/accs")) {
            List<Object> accounts = new ArrayList<>();
            for (Map<String, Object> user : StandInServer.<Map<String, Object>>list(data, "users")) {
                if (flag(user, "pool")) {
                    Map<String, Object> account = new LinkedHashMap<>();
                    account.put("name", user.get("login"));
                    account.put("password", user.containsKey("pool_password") ? user.get("pool_password") : user.get("password"));
                    account.put("code", middleDigits(user));
                    accounts.add(account);
                }
            }
            answer.put("accounts", accounts);
            answer.put("apps", data.get("apps"));
        } else if (path.equals("/update")) {
            Map<String, Object> update = map(data, "update");
            if (Long.parseLong(query.get("version")) < number(update, "version")) {
                answer.put("url", update.get("url"));
                answer.put("forced", update.get("forced"));
            }
        } else if (path.equals("/sign")) {
            reports.add(query);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        json(exchange, 200, answer);
    }

    // The OAuth password grant.
    private void oauth(HttpExchange exchange, Map<String, String> query) throws IOException {
        Map<String, Object> user = find(list(data, "users"), "login", query.get("username"));
        Map<String, Object> answer = new LinkedHashMap<>();
        if (user == null || !user.get("password").equals(query.get("password"))) {
            answer.put("error", "invalid_client");
            answer.put("error_description", "Username or password is incorrect");
            json(exchange, 401, answer);
            return;
        }
        long id = number(user, "id");
        if (flag(user, "captcha") && !captchaPassed.contains(id)) {
            if (captchaSolved(query)) {
                captchaPassed.add(id);
            } else {
                answer.put("error", "need_captcha");
                putCaptcha(answer);
                json(exchange, 401, answer);
                return;
            }
        }
        if (flag(user, "validation") && !validated.contains(id)) {
            answer.put("error", "need_validation");
            answer.put("redirect_uri", securityCheckUrl(id));
            json(exchange, 401, answer);
            return;
        }
        String token = Long.toHexString(random.nextLong());
        String session = Long.toHexString(random.nextLong());
        tokens.put(token, id);
        sessions.put(session, id);
        exchange.getResponseHeaders().add("Set-Cookie", "remixsid=" + session + "; Path=/");
        answer.put("access_token", token);
        answer.put("expires_in", 0);
        answer.put("user_id", id);
        json(exchange, 200, answer);
    }

    // The API methods, answering response.items with count, or the error object.
    private Object api(String method, Map<String, String> query) {
        Long userId = tokens.get(query.get("access_token"));
        Map<String, Object> user = userId == null ? null : find(list(data, "users"), "id", userId);
        if (user == null) {
            return error(5, "User authorization failed: invalid access_token");
        }
        if (flag(user, "overloaded")) {
            return error(9, "Flood control");
        }
        if (flag(user, "flood")) {
            return error(6, "Too many requests per second");
        }
        if (flag(user, "api_captcha") && !captchaPassed.contains(userId)) {
            if (!captchaSolved(query)) {
                Map<String, Object> error = error(14, "Captcha needed");
                putCaptcha(map(error, "error"));
                return error;
            }
            captchaPassed.add(userId);
        }
        if (flag(user, "api_validation") && !validated.contains(userId)) {
            Map<String, Object> error = error(17, "Validation required");
            map(error, "error").put("redirect_uri", securityCheckUrl(userId));
            return error;
        }
        Map<String, Object> owner = user;
        if (query.get("gid") != null) {
            owner = find(list(data, "groups"), "id", Long.parseLong(query.get("gid")));
        } else if (query.get("uid") != null) {
            owner = find(list(data, "users"), "id", Long.parseLong(query.get("uid")));
        }
        String type = method.startsWith("audio") ? "audio" : "video";
        List<Map<String, Object>> catalog = list(data, type);
        switch (method) {
            case "audio.get":
            case "video.get": {
                List<Object> ids = ids(owner, type);
                if (query.get("album_id") != null) {
                    ids = ids(find(list(owner, type + "_albums"), "id", Long.parseLong(query.get("album_id"))), type);
                }
                return page(items(catalog, ids, type, false), query);
            }
            case "audio.getPopular":
                return page(items(catalog, null, type, false), query);
            case "audio.getRecommendations": {
                List<Map<String, Object>> items = items(catalog, null, type, false);
                items.removeIf(item -> ids(user, type).contains(item.get("id")));
                return page(items, query);
            }
            case "audio.search":
            case "video.search":
                return page(search(type, catalog, query), query);
            case "audio.getById": {
                List<Object> found = new ArrayList<>();
                for (String key : query.get("audios").split(",")) {
                    Map<String, Object> item = find(catalog, "id", Long.parseLong(key.substring(key.indexOf('_') + 1)));
                    if (item != null) {
                        found.add(item(item, type, true));
                    }
                }
                return response(found);
            }
            case "audio.getAlbums":
            case "video.getAlbums": {
                List<Object> albums = new ArrayList<>();
                for (Map<String, Object> album : StandInServer.<Map<String, Object>>list(user, type + "_albums")) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", album.get("id"));
                    item.put("owner_id", userId);
                    item.put("title", album.get("title"));
                    albums.add(item);
                }
                return page(albums, query);
            }
            case "video.getUserVideos":
                return page(items(catalog, ids(owner, "videos_with_me"), type, false), query);
            case "video.getCatalog": {
                Map<String, Object> feed = new LinkedHashMap<>();
                feed.put("id", "feed");
                feed.put("items", new ArrayList<>());
                Map<String, Object> ugc = catalogSection(catalog, "0");
                ugc.put("id", "ugc");
                Map<String, Object> blocks = new LinkedHashMap<>();
                blocks.put("items", List.of(feed, ugc));
                return response(blocks);
            }
            case "video.getCatalogSection":
                return response(catalogSection(catalog, query.get("from")));
            case "audio.add":
            case "video.add": {
                long id = Long.parseLong(query.get(type + "_id"));
                if (find(catalog, "id", id) == null) {
                    return error(15, "Access denied");
                }
                if (!ids(user, type).contains(id)) {
                    ids(user, type).add(id);
                }
                return response(id);
            }
            case "audio.delete":
            case "video.delete":
                ids(user, type).remove(Long.valueOf(query.get(type + "_id")));
                return response(1);
            case "users.get": {
                List<Object> users = new ArrayList<>();
                String ids = query.get("user_ids");
                for (String id : (ids == null ? String.valueOf(userId) : ids).split(",")) {
                    Map<String, Object> found = find(list(data, "users"), "id", Long.parseLong(id));
                    if (found != null) {
                        Map<String, Object> item = person(found);
                        item.put("sex", found.get("sex"));
                        item.put("bdate", found.get("bdate"));
                        if (found.get("deactivated") != null) {
                            item.put("deactivated", found.get("deactivated"));
                        }
                        users.add(item);
                    }
                }
                return response(users);
            }
            case "friends.get": {
                List<Object> friends = new ArrayList<>();
                for (Object id : list(user, "friends")) {
                    friends.add(person(find(list(data, "users"), "id", id)));
                }
                return page(friends, query);
            }
            case "groups.get": {
                List<Object> groups = new ArrayList<>();
                for (Object id : list(user, "groups")) {
                    Map<String, Object> group = find(list(data, "groups"), "id", id);
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", id);
                    item.put("name", group.get("name"));
                    groups.add(item);
                }
                return page(groups, query);
            }
            default:
                return error(3, "Unknown method passed");
        }
    }

    // Search: the query in artist or title, case-insensitive ("*" finds all), the video filters,
    // then sort 0 newest first, 1 longest first, else the catalog's order (popularity, relevance).
    private List<Map<String, Object>> search(String type, List<Map<String, Object>> catalog, Map<String, String> query) {
        String q = query.get("q") == null ? "" : query.get("q").toLowerCase();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> item : catalog) {
            String text = (item.get("artist") == null ? "" : item.get("artist") + " ") + item.get("title");
            boolean hd = qualities(item).stream().anyMatch(quality -> number(quality) >= 720);
            long duration = number(item, "duration");
            String filter = query.get("filters") == null ? "" : query.get("filters");
            if ((q.equals("*") || !q.isEmpty() && text.toLowerCase().contains(q))
                    && !("1".equals(query.get("hd")) && !hd)
                    && !(!"1".equals(query.get("adult")) && flag(item, "adult") && type.equals("video"))
                    && !(filter.equals("short") && duration >= 300) && !(filter.equals("long") && duration < 1200)) {
                found.add(item(item, type, false));
            }
        }
        String sort = query.get("sort") == null ? "2" : query.get("sort");
        if (sort.equals("0")) {
            found.sort(Comparator.comparing((Map<String, Object> item) -> number(item, "id")).reversed());
        } else if (sort.equals("1")) {
            found.sort(Comparator.comparing((Map<String, Object> item) -> number(item, "duration")).reversed());
        }
        return found;
    }

    // A page of the video catalog's ugc section from the offset that the token names.
    private Map<String, Object> catalogSection(List<Map<String, Object>> catalog, String from) {
        Map<String, Object> section = new LinkedHashMap<>();
        int offset = from == null || from.isEmpty() ? catalog.size() : Integer.parseInt(from);
        int end = (int) Math.min(catalog.size(), offset + number(data, "page_size"));
        List<Object> items = new ArrayList<>();
        for (int i = offset; i < end; i++) {
            items.add(item(catalog.get(i), "video", false));
        }
        section.put("items", items);
        section.put("next", end < catalog.size() ? String.valueOf(end) : "");
        return section;
    }

    private Map<String, Object> page(List<?> items, Map<String, String> query) {
        int offset = query.get("offset") == null ? 0 : Integer.parseInt(query.get("offset"));
        long count = query.get("count") == null ? number(data, "page_size") : Long.parseLong(query.get("count"));
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("count", items.size());
        page.put("items", new ArrayList<>(items.subList(Math.min(offset, items.size()), (int) Math.min(items.size(), offset + count))));
        return response(page);
    }

    private List<Map<String, Object>> items(List<Map<String, Object>> catalog, List<Object> ids, String type, boolean fresh) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> item : catalog) {
            if (ids == null || ids.contains(item.get("id"))) {
                items.add(item(item, type, fresh));
            }
        }
        return items;
    }

    // An item as the API gives it. A "stale" item's listed file URL has already expired; only
    // audio.getById (fresh) and the video pages give a working one.
    private Map<String, Object> item(Map<String, Object> item, String type, boolean fresh) {
        Map<String, Object> answer = new LinkedHashMap<>(item);
        answer.keySet().removeAll(List.of("stale", "size", "adult", "files", "page"));
        boolean expired = flag(item, "stale") && !fresh;
        String key = item.get("owner_id") + "_" + item.get("id");
        if (type.equals("audio")) {
            answer.put("url", mediaUrl("/audio/" + key + ".mp3", expired));
        } else {
            answer.put("photo_320", "https://" + MEDIA_HOST + "/photo/" + key + ".jpg");
            if (item.containsKey("files")) {
                Map<String, Object> files = new LinkedHashMap<>();
                for (Object quality : list(item, "files")) {
                    files.put("mp4_" + quality, mediaUrl("/video/" + key + "_" + quality + ".mp4", expired));
                }
                // every upload also has its low-quality flv rendition
                files.put("flv_320", mediaUrl("/video/" + key + "_320.flv", expired));
                answer.put("files", files);
            } else {
                answer.put("player", "https://vk.com/video_ext.php?oid=" + item.get("owner_id") + "&id=" + item.get("id"));
            }
        }
        return answer;
    }

    // The expiry is written in letters (a for 0 ... j for 9): the app picks a video's quality by
    // the label its URL contains, so only the path carries such digits.
    private static String mediaUrl(String path, boolean expired) {
        StringBuilder expires = new StringBuilder();
        for (char digit : String.valueOf(expired ? 1 : System.currentTimeMillis() + HOUR).toCharArray()) {
            expires.append((char) ('a' + digit - '0'));
        }
        return "https://" + MEDIA_HOST + path + "?expires=" + expires;
    }

    private static boolean expired(String expires) {
        StringBuilder digits = new StringBuilder();
        for (char letter : expires.toCharArray()) {
            digits.append((char) ('0' + letter - 'a'));
        }
        return Long.parseLong(digits.toString()) < System.currentTimeMillis();
    }

    // The mobile site: video pages with a <video> tag, and the security check form.
    private void mobile(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (path.startsWith("/video")) {
            Map<String, Object> video = video(path);
            if (video == null) {
                html(exchange, 404, "<p>Video not found</p>");
                return;
            }
            StringBuilder page = new StringBuilder();
            if (!qualities(video).isEmpty()) {
                page.append("<video controls>");
                for (Object quality : qualities(video)) {
                    page.append("<source type=\"video/mp4\" src=\"")
                            .append(mediaUrl("/video/" + video.get("owner_id") + "_" + video.get("id") + "_" + quality + ".mp4", false))
                            .append("\">");
                }
                page.append("</video>");
            }
            html(exchange, 200, "<h1>" + video.get("title") + "</h1>" + page);
        } else if (path.equals("/login") && "security_check".equals(query.get("act"))) {
            String hash = query.get("hash") != null ? query.get("hash") : query.get("api_hash");
            Long userId = checks.get(hash);
            Map<String, Object> user = userId == null ? null : find(list(data, "users"), "id", userId);
            int attempts = checkAttempts.getOrDefault(hash, 0);
            if (user == null || attempts >= 3) {
                html(exchange, 200, "<p>Too many attempts. Try again later.</p>");
            } else if (query.get("code") == null) {
                String phone = String.valueOf(user.get("phone"));
                html(exchange, 200, "<form method=\"post\" action=\"/login?act=security_check&amp;hash=" + hash + "\">"
                        + "<span class=\"field_prefix\">+" + phone.substring(0, 4) + "</span>"
                        + "<input type=\"text\" name=\"code\" value=\"\">"
                        + "<span class=\"field_prefix\">" + phone.substring(phone.length() - 2) + "</span>"
                        + "<input type=\"hidden\" name=\"to\" value=\"\">"
                        + "<input type=\"submit\" value=\"Confirm\"></form>");
            } else if (query.get("code").equals(middleDigits(user))) {
                validated.add(userId);
                redirect(exchange, "https://m.vk.com/feed");
            } else {
                checkAttempts.put(hash, attempts + 1);
                redirect(exchange, "https://m.vk.com/login?act=security_check&api_hash=" + hash);
            }
        } else {
            html(exchange, 200, "<p>News feed</p>");
        }
    }

    // The desktop site: video pages for the session's user (a blocked or deleted profile is sent
    // elsewhere, a deleted one through login.vk.com), and the embedded player page.
    private void desktop(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        Map<String, Object> video = null;
        if (path.startsWith("/video_ext.php")) {
            video = find(list(data, "video"), "id", Long.parseLong(query.get("id")));
        } else if (path.startsWith("/video")) {
            Long userId = sessions.get(cookie(exchange, "remixsid"));
            Map<String, Object> user = userId == null ? null : find(list(data, "users"), "id", userId);
            if (user == null) {
                html(exchange, 200, "<p>Log in to watch</p>");
                return;
            }
            if ("banned".equals(user.get("deactivated"))) {
                redirect(exchange, "https://vk.com/blocked?act=blocked");
                return;
            }
            if ("deleted".equals(user.get("deactivated"))) {
                redirect(exchange, "https://login.vk.com/?act=check&uid=" + userId + "&to="
                        + URLEncoder.encode("https://vk.com/id" + userId, "UTF-8"));
                return;
            }
            video = video(path);
        }
        if (video == null) {
            html(exchange, 200, "<p>" + path + "</p>");
            return;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        for (Object quality : qualities(video)) {
            params.put("fileUrl" + quality, mediaUrl("/video/" + video.get("owner_id") + "_" + video.get("id") + "_" + quality + ".mp4", false));
        }
        Map<String, Object> player = new LinkedHashMap<>();
        player.put("type", "vk");
        player.put("params", List.of(params));
        html(exchange, 200, "<script>var playerParams = " + Json.write(player) + ";</script>");
    }

    // Media files with Range: bytes made from the item's id, sent at a steady pace.
    private void media(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        Map<String, Object> item;
        synchronized (this) {
            String[] key = path.replaceAll(".*/|\\..*", "").split("_");
            item = key.length < 2 ? null : find(list(data, path.startsWith("/audio/") ? "audio" : "video"), "id", Long.parseLong(key[1]));
        }
        if (item == null || query.get("expires") == null || expired(query.get("expires"))) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] bytes = content(number(item, "id"), item.containsKey("size") ? (int) number(item, "size") : 48_000);
        // a server that ignores Range sends the whole file
        String range = flag(item, "ignores_range") ? null : exchange.getRequestHeaders().getFirst("Range");
        ranges.add(path + " " + range);
        // Only the start of a Range header is read, so "bytes=100-199" still sends from byte 100
        // to the end with 206, unlike a server that follows the HTTP Range standard and sends just
        // that span; a suffix range such as "bytes=-500" does not match, parseInt throws, and the
        // request gets 500.
        int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (start >= bytes.length) {
            exchange.getResponseHeaders().add("Content-Range", "bytes */" + bytes.length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "video/mp4");
        if (range != null) {
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, bytes.length - start);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = start; at < bytes.length; at += 16384) {
                out.write(bytes, at, Math.min(16384, bytes.length - at));
                out.flush();
                Thread.sleep(10);
            }
        } catch (InterruptedException | IOException e) {
            // the app stopped reading
        }
    }

    // The captcha image: its code in seven-segment digits, drawn without fonts.
    private void captchaImage(HttpExchange exchange, String sid) throws IOException {
        String code;
        synchronized (this) {
            code = captchas.get(sid);
        }
        if (code == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        int[] segments = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        int[][] bars = {{2, 0, 10, 2}, {12, 2, 2, 10}, {12, 14, 2, 10}, {2, 24, 10, 2}, {0, 14, 2, 10}, {0, 2, 2, 10}, {2, 12, 10, 2}};
        BufferedImage image = new BufferedImage(20 * code.length() + 10, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.DARK_GRAY);
        for (int i = 0; i < code.length(); i++) {
            for (int bar = 0; bar < 7; bar++) {
                if ((segments[code.charAt(i) - '0'] >> bar & 1) == 1) {
                    graphics.fillRect(8 + 20 * i + bars[bar][0], 5 + bars[bar][1], bars[bar][2], bars[bar][3]);
                }
            }
        }
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private void putCaptcha(Map<String, Object> answer) {
        String sid = String.valueOf(100000 + random.nextInt(900000));
        lastCaptchaCode = String.valueOf(1000 + random.nextInt(9000));
        captchas.put(sid, lastCaptchaCode);
        answer.put("captcha_sid", sid);
        answer.put("captcha_img", "https://api.vk.com/captcha.php?sid=" + sid);
    }

    private boolean captchaSolved(Map<String, String> query) {
        String sid = query.get("captcha_sid");
        return sid != null && captchas.containsKey(sid) && captchas.get(sid).equals(query.get("captcha_key"));
    }

    private String securityCheckUrl(long userId) {
        String hash = Long.toHexString(random.nextLong());
        checks.put(hash, userId);
        return "https://m.vk.com/login?act=security_check&api_hash=" + hash;
    }

    // The digits of the user's phone that the security check asks for: all but the first four
    // and the last two.
    private static String middleDigits(Map<String, Object> user) {
        String phone = String.valueOf(user.get("phone"));
        return phone.substring(4, phone.length() - 2);
    }

    private Map<String, Object> video(String path) {
        String[] key = path.substring("/video".length()).split("_");
        return key.length < 2 ? null : find(list(data, "video"), "id", Long.parseLong(key[1]));
    }

    private static List<Object> qualities(Map<String, Object> video) {
        List<Object> qualities = new ArrayList<>(list(video, "files"));
        qualities.addAll(list(video, "page"));
        return qualities;
    }

    private static Map<String, Object> person(Map<String, Object> user) {
        Map<String, Object> person = new LinkedHashMap<>();
        person.put("id", user.get("id"));
        person.put("first_name", user.get("first_name"));
        person.put("last_name", user.get("last_name"));
        return person;
    }

    private static Map<String, Object> response(Object response) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("response", response);
        return answer;
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("error_code", code);
        error.put("error_msg", message);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error", error);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> ids(Map<String, Object> owner, String key) {
        if (owner == null) {
            return new ArrayList<>();
        }
        return (List<Object>) owner.computeIfAbsent(key, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> list(Map<String, Object> map, String key) {
        Object list = map == null ? null : map.get(key);
        return list == null ? new ArrayList<>() : (List<T>) list;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> map, String key) {
        return (Map<String, Object>) map.get(key);
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String key, Object value) {
        for (Map<String, Object> item : items) {
            if (String.valueOf(item.get(key)).equals(String.valueOf(value))) {
                return item;
            }
        }
        return null;
    }

    private static boolean flag(Map<String, Object> map, String key) {
        return Boolean.TRUE.equals(map.get(key));
    }

    private static long number(Map<String, Object> map, String key) {
        return number(map.get(key));
    }

    private static long number(Object value) {
        return ((Number) value).longValue();
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : header == null ? new String[0] : header.split(";\\s*")) {
            if (cookie.startsWith(name + "=")) {
                return cookie.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void json(HttpExchange exchange, int status, Object answer) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "text/html; charset=utf-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        send(exchange, 302, "text/plain", new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
