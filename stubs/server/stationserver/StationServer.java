package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the station's web service (getStationPrflMaster.php and every URL that the
 * profile JSON names), which cannot be reached from here; the app is pointed at it by
 * config.properties customStationProfileUrl. It serves the data set in stubs/server/data: files in
 * the formats the app's parsers read, in which {{base}} becomes this server's own address (taken
 * from the request's Host header) and {{md5:path}} the MD5 of that data file. On top of the files
 * it does the service's work: the profile of the station asked for, the station list with its MD5
 * and its "near me" order, playlist and episode pages, episode and podcast search, the current
 * track (in turn, on a clock shared with the live stream's StreamTitle), the weather of the place
 * nearest to the listener, the YouTube search of a channel (config youtubeApiUrl), ad tracking
 * pings, uploads of audio messages, registration forms, logs and text messages (stored under the
 * uploads folder), and the Twitter API steps (see Twitter).
 *
 * Run: javac -d target/stationserver stubs/server/stationserver/*.java
 *      java -cp target/stationserver stationserver.StationServer stubs/server/data 8089
 * Arguments: data folder (stubs/server/data), port (8089), uploads folder (target/station-uploads).
 * The live stream listens on the port + 1; /live.mp3 on the main port redirects there.
 */
public class StationServer {

    public static final int DEFAULT_PORT = 8089;
    /** How long each track of the current-master rotation is "on air". */
    static final int TRACK_SECONDS = 20;

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(base|md5:([^}]+))\\}\\}");
    private static final int PLAYLIST_PAGE_SIZE = 9;
    private static final int EPISODES_PAGE_SIZE = 5;
    private static final double WEATHER_RANGE_KM = 300;

    private final File data;
    private final File uploads;
    private final HttpServer http;
    private final ExecutorService executor;
    private final LiveStream live;
    private final Twitter twitter;
    private final long startedAt = System.currentTimeMillis();
    private final AtomicLong uploadCount = new AtomicLong();

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : "stubs/server/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        File uploads = new File(args.length > 2 ? args[2] : "target/station-uploads");
        StationServer server = start(data, port, uploads);
        log("serving " + data.getAbsolutePath() + " on http://localhost:" + server.getPort()
                + "/ (live stream on port " + server.live.port() + "), uploads to " + uploads.getAbsolutePath());
    }

    /** Starts the server; port 0 picks free ports. Stop it with stop(). */
    public static StationServer start(File data, int port, File uploads) throws IOException {
        return new StationServer(data, port, uploads);
    }

    private StationServer(File data, int port, File uploads) throws IOException {
        this.data = data.getCanonicalFile();
        this.uploads = uploads;
        if (!new File(this.data, "profiles").isDirectory()) {
            throw new IOException("not a station data folder: " + this.data);
        }
        twitter = new Twitter(Json.parseObject(read("twitter/accounts.json")));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        try {
            live = new LiveStream(port == 0 ? 0 : port + 1, Files.readAllBytes(file("media/live.mp3").toPath()),
                    stationName(), new Supplier<String>() {
                        @Override
                        public String get() {
                            return currentTitle();
                        }
                    });
        } catch (IOException e) {
            http.stop(0);
            throw e;
        }
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "station-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    public File getUploads() {
        return uploads;
    }

    public void stop() {
        live.stop();
        http.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String base = "http://" + host(ex);
        log(ex.getRequestMethod() + " " + ex.getRequestURI());
        try {
            if (path.startsWith("/api.twitter.com/")) {
                twitter.handle(ex, path.substring("/api.twitter.com".length()), query);
            } else if (path.startsWith("/upload/")) {
                if (ex.getRequestMethod().equals("POST")) {
                    upload(ex, path.substring("/upload/".length()));
                } else {
                    ex.getResponseHeaders().set("Allow", "POST");
                    sendText(ex, 405, "text/plain", "uploads are POSTed");
                }
            } else if (path.equals("/getStationPrflMaster.php")) {
                profile(ex, query, base);
            } else if (path.equals("/stations")) {
                stations(ex, query, base);
            } else if (path.equals("/playlist")) {
                sendJson(ex, 200, page(readJson("playlist.json", base), query, PLAYLIST_PAGE_SIZE, base + "/playlist?"));
            } else if (path.equals("/episodes")) {
                episodes(ex, query, base);
            } else if (path.equals("/episodes/search")) {
                episodeSearch(ex, query, base);
            } else if (path.equals("/podcast_search")) {
                podcastSearch(ex, query, base);
            } else if (path.equals("/current")) {
                current(ex, base);
            } else if (path.equals("/weather")) {
                weather(ex, query, base);
            } else if (path.equals("/youtube/v3/search")) {
                youtubeSearch(ex, query, base);
            } else if (path.equals("/text_station")) {
                textStation(ex, query);
            } else if (path.equals("/geoip")) {
                geoIp(ex, base);
            } else if (path.equals("/track")) {
                log("ad tracking: " + query);
                sendText(ex, 200, "text/plain", "ok");
            } else if (path.equals("/live.mp3")) {
                String host = host(ex);
                String hostName = host.startsWith("[") ? host.substring(0, host.indexOf(']') + 1) : host.split(":")[0];
                ex.getResponseHeaders().set("Location", "http://" + hostName + ":" + live.port() + "/live.mp3");
                sendText(ex, 302, "text/plain", "live stream on port " + live.port());
            } else {
                staticFile(ex, path, base);
            }
        } catch (RuntimeException e) {
            log("error on " + ex.getRequestURI() + ": " + e);
            sendText(ex, 500, "text/plain", "error: " + e);
        } finally {
            ex.close();
        }
    }

    // ---- the station's work ----

    /**
     * The profile of the station asked for: station_id (the station list's profile URLs), else
     * the multistation master when the app says multi_station=1, else the station of sid (config
     * stationId), else station 1.
     */
    private void profile(HttpExchange ex, Map<String, String> query, String base) throws IOException {
        String id = query.get("station_id");
        if (isEmpty(id)) {
            if ("1".equals(query.get("multi_station"))) {
                id = "master";
            } else if (!isEmpty(query.get("sid")) && file("profiles/" + query.get("sid") + ".json").isFile()) {
                id = query.get("sid");
            } else {
                id = "1";
            }
        }
        File profile = file("profiles/" + id + ".json");
        if (!id.matches("[A-Za-z0-9_-]+") || !profile.isFile()) {
            sendText(ex, 404, "text/plain", "no station " + id);
            return;
        }
        sendText(ex, 200, "application/json; charset=utf-8", expand(read("profiles/" + id + ".json"), base));
    }

    /**
     * The station list. list_md5 is the MD5 of the list file, so an unchanged list keeps its
     * MD5; data=md5 asks for the MD5 alone. order_by=dist with lat/lon puts the stations nearest
     * first (by the lat/lon of each row; rows without them last).
     */
    @SuppressWarnings("unchecked")
    private void stations(HttpExchange ex, Map<String, String> query, String base) throws IOException {
        long started = System.nanoTime();
        String text = read("stations.json");
        String listMd5 = md5(text.getBytes(StandardCharsets.UTF_8));
        Map<String, Object> master;
        if ("md5".equals(query.get("data"))) {
            master = new LinkedHashMap<String, Object>();
        } else {
            master = Json.parseObject(expand(text, base));
            if ("dist".equals(query.get("order_by")) && !isEmpty(query.get("lat")) && !isEmpty(query.get("lon"))) {
                final double lat = Double.parseDouble(query.get("lat"));
                final double lon = Double.parseDouble(query.get("lon"));
                List<Object> items = (List<Object>) master.get("items");
                items.sort((a, b) -> Double.compare(distance((Map<String, Object>) a, lat, lon),
                        distance((Map<String, Object>) b, lat, lon)));
            }
        }
        master.put("list_md5", listMd5);
        master.put("time_taken", (System.nanoTime() - started) / 1e9);
        sendJson(ex, 200, master);
    }

    /**
     * The weather report (weather/PLACE.json) of the place nearest to lat/lon, if one is within
     * WEATHER_RANGE_KM; otherwise an error_message, as the app shows it.
     */
    private void weather(HttpExchange ex, Map<String, String> query, String base) throws IOException {
        Map<String, Object> report = null;
        String error;
        try {
            double lat = Double.parseDouble(query.getOrDefault("lat", ""));
            double lon = Double.parseDouble(query.getOrDefault("lon", ""));
            double nearest = WEATHER_RANGE_KM;
            File[] places = file("weather").listFiles();
            java.util.Arrays.sort(places);
            for (File place : places) {
                Map<String, Object> candidate = readJson("weather/" + place.getName(), base);
                double km = distance(candidate, lat, lon);
                if (km <= nearest) {
                    nearest = km;
                    report = candidate;
                }
            }
            error = "No weather report for this place.";
        } catch (NumberFormatException e) {
            error = "The location is missing.";
        }
        if (report == null) {
            report = new LinkedHashMap<String, Object>();
            report.put("error_message", error);
            report.put("items", new ArrayList<Object>());
        }
        sendJson(ex, 200, report);
    }

    /** The caller's address and the country of the first network in geoip.json that holds it. */
    private void geoIp(HttpExchange ex, String base) throws IOException {
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("ip", ip);
        for (Object network : (List<?>) readJson("geoip.json", base).get("networks")) {
            Map<?, ?> net = (Map<?, ?>) network;
            if (ip.startsWith((String) net.get("prefix"))) {
                answer.put("country_code", net.get("country_code"));
                break;
            }
        }
        sendJson(ex, 200, answer);
    }

    private static double distance(Map<String, Object> item, double lat, double lon) {
        if (!(item.get("lat") instanceof Number) || !(item.get("lon") instanceof Number)) {
            return Double.MAX_VALUE;
        }
        double dLat = Math.toRadians(((Number) item.get("lat")).doubleValue() - lat);
        double dLon = Math.toRadians(((Number) item.get("lon")).doubleValue() - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(((Number) item.get("lat")).doubleValue())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** One page of a list: items of page "page" (from 1), nxt_lst_url to the next page, eol "1" on the last. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> page(Map<String, Object> list, Map<String, String> query, int size, String pageUrl) {
        List<Object> items = (List<Object>) list.get("items");
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        } catch (NumberFormatException ignored) {
        }
        int from = Math.min(items.size(), (page - 1) * size);
        int to = Math.min(items.size(), from + size);
        boolean last = to >= items.size();
        list.put("items", new ArrayList<Object>(items.subList(from, to)));
        list.put("nxt_lst_url", last ? "" : pageUrl + "page=" + (page + 1));
        list.put("eol", last ? "1" : "0");
        return list;
    }

    private void episodes(HttpExchange ex, Map<String, String> query, String base) throws IOException {
        String podcastId = query.getOrDefault("podcast_id", "");
        if (!podcastId.matches("[A-Za-z0-9_-]+") || !file("episodes/" + podcastId + ".json").isFile()) {
            sendText(ex, 404, "text/plain", "no podcast " + podcastId);
            return;
        }
        Map<String, Object> episodes = readJson("episodes/" + podcastId + ".json", base);
        sendJson(ex, 200, page(episodes, query, EPISODES_PAGE_SIZE, base + "/episodes?podcast_id=" + podcastId + "&"));
    }

    /** The episodes of one podcast whose texts hold every word of search_text. */
    @SuppressWarnings("unchecked")
    private void episodeSearch(HttpExchange ex, Map<String, String> query, String base) throws IOException {
        String podcastId = query.getOrDefault("podcast_id", "");
        if (!podcastId.matches("[A-Za-z0-9_-]+") || !file("episodes/" + podcastId + ".json").isFile()) {
            sendText(ex, 404, "text/plain", "no podcast " + podcastId);
            return;
        }
        Map<String, Object> episodes = readJson("episodes/" + podcastId + ".json", base);
        List<Object> found = new ArrayList<Object>();
        for (Object item : (List<Object>) episodes.get("items")) {
            if (matches((Map<String, Object>) item, query.get("search_text"))) {
                found.add(item);
            }
        }
        episodes.put("items", found);
        episodes.put("nxt_lst_url", "");
        episodes.put("eol", "1");
        sendJson(ex, 200, episodes);
    }

    /**
     * The podcast shows search: the shows of podcasts.json and videos.json whose own texts, or the
     * texts of one of their episodes (episodes/ID.json), hold every word of search_text.
     */
    @SuppressWarnings("unchecked")
    private void podcastSearch(HttpExchange ex, Map<String, String> query, String base) throws IOException {
        String searchText = query.get("search_text");
        List<Object> found = new ArrayList<Object>();
        for (String list : new String[] {"podcasts.json", "videos.json"}) {
            for (Object row : (List<Object>) readJson(list, base).get("items")) {
                Map<String, Object> show = (Map<String, Object>) row;
                boolean hit = matches(show, searchText);
                String episodes = "episodes/" + show.get("podcast_id") + ".json";
                if (!hit && file(episodes).isFile()) {
                    for (Object episode : (List<Object>) readJson(episodes, base).get("items")) {
                        hit = hit || matches((Map<String, Object>) episode, searchText);
                    }
                }
                if (hit) {
                    found.add(show);
                }
            }
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("page_name", "podcast_search");
        result.put("search_text", searchText == null ? "" : searchText);
        result.put("items", found);
        sendJson(ex, 200, result);
    }

    /** True when every word of the search text occurs (ignoring case) in one of the item's texts. */
    private static boolean matches(Map<String, Object> item, String searchText) {
        if (searchText == null || searchText.trim().isEmpty()) {
            return false;
        }
        StringBuilder texts = new StringBuilder();
        for (Object value : item.values()) {
            if (value instanceof String) {
                texts.append(' ').append(((String) value).toLowerCase(Locale.US));
            }
        }
        for (String word : searchText.toLowerCase(Locale.US).trim().split("\\s+")) {
            if (texts.indexOf(word) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * YouTube Data API search (as YoutubeChannelActivity asks it): the videos of channelId from
     * youtube/CHANNEL.json, at most maxResults; an unknown channel gives no items, as the API does.
     */
    @SuppressWarnings("unchecked")
    private void youtubeSearch(HttpExchange ex, Map<String, String> query, String base) throws IOException {
        // Only channelId and maxResults are read here. The search text q, the order and the part
        // and key parameters are all ignored. The YouTube Data API requires part and an API key
        // and answers a request without them with an error. It also filters and ranks its results
        // by q. Here any request gets the channel file's items as stored, with status 200.
        String channelId = query.getOrDefault("channelId", "");
        Map<String, Object> result;
        if (channelId.matches("[A-Za-z0-9_-]+") && file("youtube/" + channelId + ".json").isFile()) {
            result = readJson("youtube/" + channelId + ".json", base);
        } else {
            result = new LinkedHashMap<String, Object>();
            result.put("kind", "youtube#searchListResponse");
            result.put("items", new ArrayList<Object>());
        }
        List<Object> items = (List<Object>) result.get("items");
        // The default of 5 matches the YouTube Data API, but any number is taken here. The API
        // accepts only 0 to 50 and answers a larger maxResults with an error.
        int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 5;
        if (items.size() > max) {
            result.put("items", new ArrayList<Object>(items.subList(0, max)));
        }
        sendJson(ex, 200, result);
    }

    /** The current master with the track now on air (see currentTrack) as its only item. */
    @SuppressWarnings("unchecked")
    private void current(HttpExchange ex, String base) throws IOException {
        Map<String, Object> current = readJson("current.json", base);
        List<Object> tracks = (List<Object>) current.get("items");
        current.put("items", Collections.singletonList(currentTrack(tracks)));
        sendJson(ex, 200, current);
    }

    /** The track of the current-master rotation on air now: each plays TRACK_SECONDS, in turn. */
    private Object currentTrack(List<Object> tracks) {
        long index = (System.currentTimeMillis() - startedAt) / (TRACK_SECONDS * 1000L);
        return tracks.get((int) (index % tracks.size()));
    }

    /** "Artist - Title" of the track on air, for the live stream's StreamTitle. */
    @SuppressWarnings("unchecked")
    private String currentTitle() {
        try {
            Map<String, Object> track = (Map<String, Object>) currentTrack(
                    (List<Object>) Json.parseObject(read("current.json")).get("items"));
            return track.get("line3") + " - " + track.get("line2");
        } catch (IOException e) {
            return stationName();
        }
    }

    private String stationName() {
        try {
            return String.valueOf(Json.parseObject(read("profiles/1.json")).get("display_station_name"));
        } catch (IOException e) {
            return "Station";
        }
    }

    /** A text to the station (GET msg, c_datetime, email), kept under uploads/text_station. */
    private void textStation(HttpExchange ex, Map<String, String> query) throws IOException {
        String message = query.get("msg");
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (isEmpty(message) || message.trim().isEmpty()) {
            result.put("result_code", 1);
            result.put("result_description", "The message is empty.");
            sendJson(ex, 400, result);
            return;
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String name : new String[] {"msg", "c_datetime", "email", "sid", "uid"}) {
            if (query.containsKey(name)) {
                fields.put(name, query.get(name));
            }
        }
        File dir = store("text_station", fields, Collections.<String, byte[]>emptyMap());
        log("text to the station stored in " + dir);
        result.put("result_code", 0);
        result.put("result_description", "Thanks, the studio got your message.");
        sendJson(ex, 200, result);
    }

    /**
     * A multipart POST: audio_message (fname, lname, email, phone, tag_*, audio_fmt, audio =
     * base64), registration (the form's fields) or log (log_type, log_file = base64). Text fields go
     * to fields.txt, base64 payloads decoded to their own file, under uploads/kind/time-n/. The
     * answer is what UploadAudioResultParser reads: {"result_code": 0, or 1 for an empty upload,
     * "result_description": text}.
     */
    private void upload(HttpExchange ex, String kind) throws IOException {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (!kind.matches("audio_message|registration|log")) {
            sendText(ex, 404, "text/plain", "no upload " + kind);
            return;
        }
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> fields = contentType.startsWith("multipart/form-data")
                ? multipart(ex.getRequestBody().readAllBytes(), contentType) : formBody(ex);
        String payload = kind.equals("audio_message") ? "audio" : kind.equals("log") ? "log_file" : null;
        if (payload != null && isEmpty(fields.get(payload)) || fields.isEmpty()) {
            result.put("result_code", 1);
            result.put("result_description", payload != null ? "Nothing received in " + payload + "." : "The form is empty.");
        } else {
            Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
            if (payload != null) {
                String name = kind.equals("log") ? "log.txt" : "audio." + fields.getOrDefault("audio_fmt", "bin");
                files.put(name, Base64.getMimeDecoder().decode(fields.remove(payload)));
            }
            File dir = store(kind, fields, files);
            result.put("result_code", 0);
            result.put("result_description", "Received, thank you.");
            log(kind + " stored in " + dir);
        }
        sendJson(ex, 200, result);
    }

    private File store(String kind, Map<String, String> fields, Map<String, byte[]> files) throws IOException {
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File dir = new File(uploads, kind + "/" + stamp + "-" + uploadCount.incrementAndGet());
        if (!dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            text.append(field.getKey()).append('=').append(field.getValue().replace("\n", "\\n")).append('\n');
        }
        Files.write(new File(dir, "fields.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            try (OutputStream out = new FileOutputStream(new File(dir, file.getKey()))) {
                out.write(file.getValue());
            }
        }
        return dir;
    }

    // ---- files of the data set ----

    private void staticFile(HttpExchange ex, String path, String base) throws IOException {
        File f = file(path.substring(1));
        if (!f.isFile() || !f.toPath().startsWith(data.toPath())) {
            sendText(ex, 404, "text/plain", "not found: " + path);
            return;
        }
        String type = contentType(f.getName());
        if (isText(f.getName())) {
            sendText(ex, 200, type + "; charset=utf-8", expand(read(path.substring(1)), base));
        } else {
            send(ex, 200, type, Files.readAllBytes(f.toPath()));
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "json": return "application/json";
            case "html": return "text/html";
            case "xml": return "application/rss+xml";
            case "pls": return "audio/x-scpls";
            case "png": return "image/png";
            case "mp3": return "audio/mpeg";
            case "mp4": return "video/mp4";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    private File file(String relative) throws IOException {
        return new File(data, relative).getCanonicalFile();
    }

    private String read(String relative) throws IOException {
        return new String(Files.readAllBytes(file(relative).toPath()), StandardCharsets.UTF_8);
    }

    private Map<String, Object> readJson(String relative, String base) throws IOException {
        return Json.parseObject(expand(read(relative), base));
    }

    /**
     * Fills {{base}} with this server's address and {{md5:path}} with the MD5 of that data file as
     * it is served (for a text file of the data set, after its own placeholders are filled).
     */
    private String expand(String text, String base) throws IOException {
        return expand(text, base, 0);
    }

    private String expand(String text, String base, int depth) throws IOException {
        if (depth > 4) {
            throw new IllegalStateException("{{md5:...}} placeholders go round in a circle");
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value;
            if (m.group(2) == null) {
                value = base;
            } else if (isText(m.group(2))) {
                value = md5(expand(read(m.group(2)), base, depth + 1).getBytes(StandardCharsets.UTF_8));
            } else {
                value = md5(Files.readAllBytes(file(m.group(2)).toPath()));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static boolean isText(String name) {
        String type = contentType(name);
        return type.startsWith("text/") || type.contains("json") || type.contains("xml") || name.endsWith(".pls");
    }

    // ---- HTTP helpers, shared with Twitter ----

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    static void sendText(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        sendText(ex, status, "application/json; charset=utf-8", Json.write(json));
    }

    static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null ? host : "localhost:" + ex.getLocalAddress().getPort();
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = urlDecode(eq < 0 ? pair : pair.substring(0, eq));
                params.put(name, eq < 0 ? "" : urlDecode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    static Map<String, String> formBody(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("application/x-www-form-urlencoded")) {
            return Collections.emptyMap();
        }
        return parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    static String urlDecode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The named fields of a multipart/form-data body, as the app's uploads write them. */
    static Map<String, String> multipart(byte[] body, String contentType) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) {
            return fields;
        }
        String delimiter = "--" + b.group(1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (text.startsWith("--", start)) {
                break;
            }
            if (text.startsWith("\r\n", start)) {
                start += 2;
            }
            int end = text.indexOf("\r\n" + delimiter, start);
            String part = text.substring(start, end < 0 ? text.length() : end);
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headerEnd < 0 ? part : part.substring(0, headerEnd));
            if (headerEnd >= 0 && name.find()) {
                byte[] value = part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
                fields.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            }
            pos = end < 0 ? -1 : end + 2;
        }
        return fields;
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static void log(String message) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " [station-server] " + message);
    }
}
