// Stand-in backend for tests and the start launcher (the real backend is not available): one in-process HTTP server on 127.0.0.1 serving every path of notes/server-api.md, computed from stubs/server/data.json.
package com.elnovik.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final long MINUTE = 60000L;
    private static final Pattern AD_CONFIG = Pattern.compile("v1(.*)/android/(\\d+)/(phone|tablet)");
    private static final Pattern IMAGE_NAME = Pattern.compile("([^_./]+)_(\\d+)_(\\d+)\\.(\\w+)");
    private static final String[] BEACONS = {"AD_LOAD", "AD_SHOW", "AD_HIDE", "AD_VIEW", "VIDEO_PLAY", "VIDEO_100"};

    static class Data {
        Map<String, String> sources;
        Map<String, Edition> editions;
        List<Cluster> clusters;
        List<User> users;
        int maxLoginsPerMinute;
        List<Cmt> comments;
        Map<Long, Map<String, Integer>> tags;
        Map<String, Integer> tagColors;
        JsonObject appConfig;
        Map<String, JsonObject> adConfigs;
        Map<String, List<Ad>> zenit;
    }

    static class Edition {
        List<String> sections;
    }

    static class Cluster {
        long id;
        String edition;
        double prominence;
        long summaryID;
        List<List<String>> topics;
        List<Item> items;
    }

    static class Item {
        long id;
        String title, src, preview, text;
        long minutesAgo;
        int duration;
        List<String> images;
        transient Cluster cluster;
    }

    static class User {
        String network, networkID, accessToken, displayName;
        boolean tosAccepted;
        long bannedForMinutes;
        transient long bannedUntil;
    }

    static class Cmt {
        long id, itemID, minutesAgo;
        String by, body;
        int up, down;
        List<Cmt> replies;
        transient long time, parentId;
        transient User author;
    }

    static class Ad {
        String id, title, subtitle, image;
    }

    static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final Data data;
    private final long loadedAt = System.currentTimeMillis();
    private final Map<Long, Item> items = new HashMap<>();
    private final Map<String, int[]> imageSizes = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, Integer> opened = new HashMap<>();
    private final Map<String, Integer> shared = new HashMap<>();
    private final Map<String, Integer> beacons = new HashMap<>();
    private final List<String> feedbacks = new ArrayList<>();
    private final Map<Long, String> devices = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, List<Long>> logins = new HashMap<>();
    private final List<Cmt> comments = new ArrayList<>();
    private final Map<String, Boolean> votes = new HashMap<>();
    private final List<Long> reports = new ArrayList<>();
    private long nextCommentId = 100000;

    private StubServer(Data data) throws IOException {
        this.data = data;
        for (Cluster c : data.clusters) {
            for (Item i : c.items) {
                i.cluster = c;
                items.put(i.id, i);
                if (i.images != null) {
                    for (String name : i.images) {
                        noteImage(name);
                    }
                }
            }
        }
        for (List<Ad> ads : data.zenit.values()) {
            for (Ad ad : ads) {
                noteImage(ad.image);
            }
        }
        for (User u : data.users) {
            u.bannedUntil = u.bannedForMinutes > 0 ? loadedAt + u.bannedForMinutes * MINUTE : 0;
            users.put(u.network + ":" + u.networkID, u);
        }
        for (Cmt c : data.comments) {
            addLoaded(c, 0, c.itemID);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
    }

    public static StubServer start() {
        String file = System.getProperty("stubserver.data", "stubs/server/data.json");
        try (InputStreamReader in = new InputStreamReader(Files.newInputStream(Paths.get(file)), StandardCharsets.UTF_8)) {
            StubServer server = new StubServer(GSON.fromJson(in, Data.class));
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized int openedCount(long itemId) {
        return countFor(opened, itemId);
    }

    public synchronized int sharedCount(long itemId) {
        return countFor(shared, itemId);
    }

    public synchronized List<String> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    public synchronized Set<String> deviceTokens() {
        return new HashSet<>(devices.values());
    }

    /** Hits of a Zenit tracking URL, by its type (AD_SHOW, CLICK ...) or by the whole URL. */
    public synchronized int beaconHits(String urlOrType) {
        Integer n = beacons.get(urlOrType.replaceFirst("^https?://[^/]*/", ""));
        return n == null ? 0 : n;
    }

    /** Ids of the comments reported, once per report. */
    public synchronized List<Long> reportedComments() {
        return new ArrayList<>(reports);
    }

    /** Paths served, in order, without the leading '/', with the query if any. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void noteImage(String name) {
        Matcher m = IMAGE_NAME.matcher(name);
        if (m.matches()) {
            imageSizes.put(m.group(1), new int[]{Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))});
        }
    }

    private void addLoaded(Cmt c, long parentId, long itemId) {
        c.itemID = itemId;
        c.parentId = parentId;
        c.time = loadedAt - c.minutesAgo * MINUTE;
        c.author = users.get(c.by);
        comments.add(c);
        if (c.replies != null) {
            for (Cmt r : c.replies) {
                addLoaded(r, c.id, itemId);
            }
        }
    }

    private int countFor(Map<String, Integer> counts, long itemId) {
        int n = 0;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            if (e.getKey().endsWith("/article/" + itemId + ".html")) {
                n += e.getValue();
            }
        }
        return n;
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String raw = ex.getRequestURI().getRawPath().substring(1);
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host == null ? url() : "http://" + host + "/";
            synchronized (this) {
                requests.add(query == null ? raw : raw + "?" + query);
                reply = route(ex, raw, params(query), body, base);
            }
        } catch (RuntimeException e) {
            reply = new Reply(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (reply.code == 401) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"trial\"");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply route(HttpExchange ex, String raw, Map<String, String> q, String body, String base) {
        boolean json = raw.endsWith(".json");
        String[] s = raw.substring(0, raw.length() - (json ? 5 : 0)).split("/");
        for (int i = 0; i < s.length; i++) {
            s[i] = decode(s[i]);
        }
        int n = s.length;
        String op = n > 2 ? s[2] : "";
        String imageBase = imageBasePath();
        Matcher adConfig = AD_CONFIG.matcher(raw);
        if (json && n == 7 && s[0].equals("api6") && op.equals("get_mixed_summary_global") && edition(s[1])) {
            Set<String> topics = s[4].equals("All Topics") ? null : Collections.singleton(s[4]);
            return page(select(s[1], Integer.parseInt(s[3]), topics), Integer.parseInt(s[5]), Integer.parseInt(s[6]), base);
        } else if (json && n >= 7 && s[0].equals("api6") && op.equals("get_my_news_global") && edition(s[1])) {
            Set<String> topics = new HashSet<>(Arrays.asList(s).subList(6, n));
            return page(select(s[1], Integer.parseInt(s[3]), topics), Integer.parseInt(s[4]), Integer.parseInt(s[5]), base);
        } else if (json && n == 4 && s[0].equals("api6") && op.equals("get_cluster_global") && edition(s[1])) {
            Item item = items.get(Long.parseLong(s[3]));
            return item == null ? notFound() : json(clusterJson(item.cluster, base));
        } else if (json && n == 5 && s[0].equals("api3") && op.equals("get_notifications_summary") && edition(s[1])) {
            return page(notified(s[1], q.get("summaryID")), Integer.parseInt(s[3]), Integer.parseInt(s[4]), base);
        } else if (json && n == 3 && s[0].equals("api2") && s[1].equals("get_item")) {
            Item item = items.get(Long.parseLong(s[2]));
            return item == null ? notFound() : json(itemJson(item, base, true));
        } else if (json && n == 3 && s[0].equals("config") && s[2].equals("sections") && edition(s[1])) {
            return json(data.editions.get(s[1]).sections);
        } else if (json && n == 3 && s[0].equals("config") && s[2].equals("app_config") && edition(s[1])) {
            return json(appConfig());
        } else if (json && n == 4 && s[0].equals("api4") && op.equals("autocomplete") && edition(s[1])) {
            return json(autocomplete(s[1], s[3]));
        } else if (json && n == 4 && s[0].equals("api3") && op.equals("search") && edition(s[1])) {
            return json(search(s[1], s[3], base));
        } else if (raw.equals("api/item_opened.do") || raw.equals("api/item_shared.do")) {
            String uri = params(body).get("uuri");
            if (uri == null) {
                return new Reply(400, "text/plain", new byte[0]);
            }
            Map<String, Integer> counts = raw.contains("opened") ? opened : shared;
            counts.merge(uri, 1, Integer::sum);
            return ok();
        } else if (raw.equals("api/user_feedback.do")) {
            feedbacks.add(body);
            return ok();
        } else if (n == 3 && (s[0].equals("api7") || s[0].equals("api3")) && op.equals("notify_android_device_token.do") && edition(s[1])) {
            String token = s[0].equals("api7") ? parse(body).get("deviceToken").getAsString() : params(body).get("DT");
            long hash = token.hashCode() & 0x7fffffffL;
            devices.put(hash, token);
            return s[0].equals("api7") ? json(map("deviceHash", hash)) : ok();
        } else if (n == 3 && s[0].equals("api7") && op.equals("delete_android_device_token.do") && ex.getRequestMethod().equals("DELETE")) {
            JsonObject b = parse(body);
            long hash = b.get("deviceHash").getAsLong();
            if (!b.get("deviceToken").getAsString().equals(devices.get(hash))) {
                return notFound();
            }
            devices.remove(hash);
            return ok();
        } else if (json && n == 3 && s[0].equals("api3") && s[1].equals("get_cluster_comments")) {
            Item item = items.get(Long.parseLong(s[2]));
            return item == null ? notFound() : json(clusterComments(item.cluster));
        } else if (raw.equals("api3/get_latest_comments.do")) {
            return json(latestComments(parse(body).getAsJsonArray("itemIDs")));
        } else if (n == 3 && s[0].equals("api3") && (s[1].equals("comments") || raw.equals("api3/tags/vote.do"))) {
            Object answer = social(s[1] + "/" + s[2], parse(body));
            return answer == null ? notFound() : json(answer);
        } else if (adConfig.matches()) {
            return json(adConfig(adConfig.group(1), adConfig.group(3)));
        } else if (raw.equals("api/v1/ads")) {
            return json(zenitAds(q, base));
        } else if (n >= 3 && s[0].equals("zenit") && (s[1].equals("beacon") || s[1].equals("click"))) {
            String type = s[1].equals("click") ? "CLICK" : s[n - 1];
            beacons.merge(type, 1, Integer::sum);
            beacons.merge(raw, 1, Integer::sum);
            return s[1].equals("click") ? html("Ad " + s[2], "The advertiser's page.") : ok();
        } else if (n == 5 && raw.startsWith("api/android/check_trial/") && s[4].endsWith(".ads")) {
            boolean retried = ex.getRequestHeaders().getFirst("Authorization") != null;
            return new Reply(retried ? 403 : 401, "application/json; charset=utf-8",
                    GSON.toJson(map("error", retried ? "no trial for this device" : "authorization required")).getBytes(StandardCharsets.UTF_8));
        } else if (raw.startsWith(imageBase) && raw.length() > imageBase.length()) {
            String name = raw.substring(raw.lastIndexOf('/') + 1);
            int[] size = imageSizes.get(name.replaceFirst("\\..*", ""));
            return new Reply(200, "image/png", png(size == null ? 96 : size[0], size == null ? 96 : size[1], name.hashCode()));
        } else if (n == 2 && s[0].equals("article") && s[1].matches("\\d+\\.html") && items.containsKey(Long.parseLong(s[1].replace(".html", "")))) {
            Item item = items.get(Long.parseLong(s[1].replace(".html", "")));
            return html(item.title, data.sources.get(item.src) + ": " + item.text);
        }
        return notFound();
    }

    // ---- news

    private boolean edition(String sub) {
        return data.editions.containsKey(sub);
    }

    private long time(Item item) {
        return System.currentTimeMillis() - item.minutesAgo * MINUTE;
    }

    private long newest(Cluster c) {
        long t = 0;
        for (Item i : c.items) {
            t = Math.max(t, time(i));
        }
        return t;
    }

    private List<Cluster> select(String sub, int perspective, Set<String> topics) {
        long since = System.currentTimeMillis() - perspective * 3600000L;
        List<Cluster> list = new ArrayList<>();
        for (Cluster c : data.clusters) {
            if (c.edition.equals(sub) && (topics == null || filedUnderAny(c, topics)) && (perspective <= 0 || newest(c) >= since)) {
                list.add(c);
            }
        }
        list.sort(perspective <= 0 ? newestFirst() : (a, b) -> Double.compare(b.prominence, a.prominence));
        return list;
    }

    private boolean filedUnderAny(Cluster c, Set<String> topics) {
        for (List<String> t : c.topics) {
            for (String wanted : topics) {
                if (t.get(0).equalsIgnoreCase(wanted)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Comparator<Cluster> newestFirst() {
        return (a, b) -> Long.compare(newest(b), newest(a));
    }

    private List<Cluster> notified(String sub, String summaryID) {
        List<Cluster> list = new ArrayList<>();
        for (Cluster c : data.clusters) {
            if (c.edition.equals(sub) && c.summaryID != 0 && (summaryID == null || Long.parseLong(summaryID) == c.summaryID)) {
                list.add(c);
            }
        }
        list.sort(newestFirst());
        return list;
    }

    private Reply page(List<Cluster> matches, int from, int count, String base) {
        List<Object> clusters = new ArrayList<>();
        for (int i = from; i < Math.min(matches.size(), from + count); i++) {
            clusters.add(clusterJson(matches.get(i), base));
        }
        return json(map("maxResults", matches.size(), "clusters", clusters));
    }

    private Map<String, Object> clusterJson(Cluster c, String base) {
        List<Object> filedUnder = new ArrayList<>();
        for (List<String> t : c.topics) {
            filedUnder.add(map("_1", t.get(0), "_2", t.get(1)));
        }
        List<Object> related = new ArrayList<>();
        for (Item i : c.items) {
            related.add(itemJson(i, base, false));
        }
        return map("clusterID", c.id, "prominence", c.prominence, "maxItemsCount", c.items.size(),
                "topicName", c.topics.get(c.topics.size() - 1).get(0), "filedUnder", filedUnder, "relatedItems", related);
    }

    private Map<String, Object> itemJson(Item i, String base, boolean fullText) {
        return map("itemID", i.id, "title", i.title, "uri", base + "article/" + i.id + ".html", "publicationDate", time(i),
                "associatedSource", data.sources.get(i.src), "previewText", fullText ? i.text : i.preview,
                "thumbnailUrl", i.duration > 0 ? base + imageBasePath() + "vthumb" + i.id + ".jpg" : "None",
                "durationSeconds", i.duration, "moreImageNames", i.images == null ? new ArrayList<String>() : i.images);
    }

    private List<String> autocomplete(String sub, String text) {
        Set<String> vocabulary = new LinkedHashSet<>(data.editions.get(sub).sections);
        for (Cluster c : data.clusters) {
            if (c.edition.equals(sub)) {
                for (List<String> t : c.topics) {
                    vocabulary.add(t.get(0));
                }
            }
        }
        String lower = text.toLowerCase();
        List<String> prefixed = new ArrayList<>();
        List<String> containing = new ArrayList<>();
        for (String topic : vocabulary) {
            if (topic.toLowerCase().startsWith(lower)) {
                prefixed.add(topic);
            } else if (topic.toLowerCase().contains(lower)) {
                containing.add(topic);
            }
        }
        prefixed.addAll(containing);
        return new ArrayList<>(prefixed.subList(0, Math.min(10, prefixed.size())));
    }

    private Map<String, Object> search(String sub, String query, String base) {
        String[] words = query.toLowerCase().trim().split("\\s+");
        List<Item> found = new ArrayList<>();
        for (Cluster c : data.clusters) {
            for (Item i : c.edition.equals(sub) ? c.items : Collections.<Item>emptyList()) {
                String text = (i.title + " " + i.preview + " " + i.text).toLowerCase();
                boolean all = true;
                for (String w : words) {
                    all &= text.contains(w);
                }
                if (all) {
                    found.add(i);
                }
            }
        }
        found.sort((a, b) -> Long.compare(a.minutesAgo, b.minutesAgo));
        List<Object> results = new ArrayList<>();
        for (Item i : found) {
            results.add(itemJson(i, base, false));
        }
        return map("userQuery", query, "resultsCount", found.size(), "results", results);
    }

    // ---- config, ads

    private String imageBasePath() {
        return data.appConfig.has("imageBasePath") ? data.appConfig.get("imageBasePath").getAsString() : "wimg/";
    }

    private JsonObject appConfig() {
        JsonObject config = data.appConfig.deepCopy();
        config.addProperty("imageBasePath", imageBasePath());
        return config;
    }

    private JsonObject adConfig(String adUnit, String device) {
        JsonObject config = data.adConfigs.containsKey(adUnit) ? data.adConfigs.get(adUnit).deepCopy() : new JsonObject();
        List<JsonObject> networks = new ArrayList<>();
        for (JsonElement e : config.has("networks") ? config.getAsJsonArray("networks") : new JsonArray()) {
            JsonObject net = e.getAsJsonObject();
            if (!net.has("devices") || net.getAsJsonArray("devices").toString().contains("\"" + device + "\"")) {
                net.remove("devices");
                net.addProperty("failedToLoadAds", false);
                networks.add(net);
            }
        }
        networks.sort((a, b) -> a.get("priority").getAsInt() - b.get("priority").getAsInt());
        config.add("networks", GSON.toJsonTree(networks));
        return config;
    }

    private Map<String, Object> zenitAds(Map<String, String> q, String base) {
        List<Ad> ads = data.zenit.containsKey(q.get("ak")) ? data.zenit.get(q.get("ak")) : Collections.<Ad>emptyList();
        int perPage = q.containsKey("pp") ? Integer.parseInt(q.get("pp")) : 1;
        int from = (q.containsKey("pg") ? Integer.parseInt(q.get("pg")) - 1 : 0) * perPage;
        List<Object> creatives = new ArrayList<>();
        for (Ad ad : ads.subList(Math.min(from, ads.size()), Math.min(from + perPage, ads.size()))) {
            Map<String, Object> tracking = new LinkedHashMap<>();
            for (String type : BEACONS) {
                tracking.put(type, base + "zenit/beacon/" + ad.id + "/" + type);
            }
            Matcher m = IMAGE_NAME.matcher(ad.image);
            String image = m.matches() ? m.group(1) + "." + m.group(4) : ad.image;
            creatives.add(map("id", ad.id, "click_url", base + "zenit/click/" + ad.id, "image_url", base + imageBasePath() + image,
                    "payload", map("title", ad.title, "subtitle", ad.subtitle), "beacons", tracking));
        }
        return map("creatives", creatives);
    }

    // ---- comments, tags, social

    private List<Cmt> commentsOf(Cluster c) {
        List<Cmt> list = new ArrayList<>();
        for (Cmt cm : comments) {
            if (items.get(cm.itemID).cluster == c) {
                list.add(cm);
            }
        }
        return list;
    }

    private Map<String, Object> commentJson(Cmt c) {
        List<Object> replies = new ArrayList<>();
        for (Cmt r : comments) {
            if (r.parentId == c.id) {
                replies.add(commentJson(r));
            }
        }
        return map("id", c.id, "time", c.time, "upVotes", c.up, "downVotes", c.down, "displayName", c.author.displayName,
                "body", c.body, "authorNetwork", c.author.network, "authorNetworkID", c.author.networkID, "replies", replies);
    }

    private Map<String, Object> clusterComments(Cluster cluster) {
        List<Object> perItem = new ArrayList<>();
        for (Item i : cluster.items) {
            List<Object> top = new ArrayList<>();
            for (Cmt c : comments) {
                if (c.itemID == i.id && c.parentId == 0) {
                    top.add(commentJson(c));
                }
            }
            perItem.add(map("itemID", i.id, "comments", top, "tags", tags(i)));
        }
        return map("clusterID", cluster.id, "maxCommentsInCluster", commentsOf(cluster).size(), "items", perItem);
    }

    private List<Object> latestComments(JsonArray itemIds) {
        List<Object> answer = new ArrayList<>();
        Set<Cluster> done = new HashSet<>();
        for (JsonElement id : itemIds) {
            Item item = items.get(id.getAsLong());
            List<Cmt> list = item == null ? Collections.<Cmt>emptyList() : commentsOf(item.cluster);
            if (!list.isEmpty() && done.add(item.cluster)) {
                Cmt last = list.get(0);
                for (Cmt c : list) {
                    last = c.time > last.time ? c : last;
                }
                answer.add(map("clusterID", item.cluster.id, "requestedItemID", item.id, "maxCommentsInCluster", list.size(),
                        "lastComment", commentJson(last)));
            }
        }
        return answer;
    }

    private List<Object> tags(Item i) {
        List<Object> list = new ArrayList<>();
        Map<String, Integer> counts = data.tags.get(i.id);
        for (Map.Entry<String, Integer> e : counts == null ? Collections.<Map.Entry<String, Integer>>emptySet() : counts.entrySet()) {
            Integer color = data.tagColors.get(e.getKey());
            list.add(map("name", e.getKey(), "count", e.getValue(), "color", color == null ? -16777216 : color, "itemId", i.id,
                    "clusterId", i.cluster.id, "clusterBound", false));
        }
        return list;
    }

    private Object social(String op, JsonObject b) {
        long now = System.currentTimeMillis();
        if (op.equals("comments/login.do")) {
            return login(str(b, "network"), str(b, "accessToken"), str(b, "accessTokenSecret"), now);
        } else if (op.equals("tags/vote.do")) {
            Item item = items.get(b.get("itemID").getAsLong());
            if (item == null) {
                return null;
            }
            if (!data.tags.containsKey(item.id)) {
                data.tags.put(item.id, new LinkedHashMap<String, Integer>());
            }
            Map<String, Integer> counts = data.tags.get(item.id);
            boolean cancel = b.has("cancel") && b.get("cancel").getAsBoolean();
            addTag(counts, str(b, "tag"), cancel ? -1 : 1);
            if (!cancel && str(b, "oldTag") != null) {
                addTag(counts, str(b, "oldTag"), -1);
            }
            return tags(item);
        }
        User u = sessions.get(str(b, "userToken"));
        if (u == null) {
            return map("error", 0);
        } else if (u.bannedUntil > now) {
            return map("error", 2, "bannedUntil", u.bannedUntil);
        } else if (op.equals("comments/accept_tos.do")) {
            u.tosAccepted = true;
            return map("status", "ok");
        } else if (op.equals("comments/change_display_name.do")) {
            u.displayName = str(b, "displayName");
            return map("displayName", u.displayName);
        } else if (op.equals("comments/delete.do") || op.equals("comments/report.do")) {
            Cmt target = comment(b.get("commentID").getAsLong());
            if (target == null) {
                return null;
            } else if (op.equals("comments/report.do")) {
                reports.add(target.id);
                return map("status", "ok");
            }
            int removed = target.author == u ? removeTree(target) : 0;
            return map("removed", removed);
        } else if (!u.tosAccepted) {
            return map("error", 1);
        } else if (op.equals("comments/post.do") || op.equals("comments/reply.do")) {
            Cmt parent = op.equals("comments/reply.do") ? comment(b.get("parentID").getAsLong()) : null;
            Item item = items.get(parent != null ? parent.itemID : b.get("itemID").getAsLong());
            if (item == null || (op.equals("comments/reply.do") && parent == null)) {
                return null;
            }
            Cmt c = new Cmt();
            c.id = nextCommentId++;
            c.itemID = item.id;
            c.parentId = parent == null ? 0 : parent.id;
            c.time = now;
            c.body = str(b, "body");
            c.author = u;
            comments.add(c);
            return commentJson(c);
        } else if (op.equals("comments/vote.do")) {
            Cmt c = comment(b.get("commentID").getAsLong());
            if (c == null) {
                return null;
            }
            String key = u.network + ":" + u.networkID + "/" + c.id;
            Boolean before = votes.put(key, b.get("up").getAsBoolean());
            if (before != null) {
                c.up -= before ? 1 : 0;
                c.down -= before ? 0 : 1;
            }
            c.up += votes.get(key) ? 1 : 0;
            c.down += votes.get(key) ? 0 : 1;
            return map("upVotes", c.up, "downVotes", c.down);
        }
        return null;
    }

    private Object login(String network, String token, String secret, long now) {
        if (network == null || token == null || (network.equals("AndroidDevice") && secret == null)) {
            return map("error", 3, "message", "network and accessToken are required");
        }
        User u = null;
        for (User known : users.values()) {
            if (known.network.equals(network) && token.equals(known.accessToken)) {
                u = known;
            }
        }
        String id = network.equals("AndroidDevice") ? secret : u != null ? u.networkID : "u" + Integer.toHexString(token.hashCode());
        String key = network + ":" + id;
        List<Long> recent = logins.containsKey(key) ? logins.get(key) : new ArrayList<Long>();
        recent.removeIf(t -> t < now - MINUTE);
        recent.add(now);
        logins.put(key, recent);
        if (recent.size() > data.maxLoginsPerMinute) {
            return map("error", 4);
        }
        u = users.get(key);
        if (u == null) {
            u = new User();
            u.network = network;
            u.networkID = id;
            u.accessToken = network.equals("AndroidDevice") ? null : token;
            u.displayName = network.equals("AndroidDevice") ? token : network + " user " + id;
            users.put(key, u);
        } else if (network.equals("AndroidDevice") && !token.isEmpty()) {
            u.displayName = token;
        }
        if (u.bannedUntil > now) {
            return map("error", 2, "bannedUntil", u.bannedUntil);
        }
        String userToken = UUID.randomUUID().toString();
        sessions.put(userToken, u);
        return map("userToken", userToken, "displayName", u.displayName, "networkID", u.networkID, "tosAccepted", u.tosAccepted);
    }

    private void addTag(Map<String, Integer> counts, String tag, int delta) {
        int count = (counts.containsKey(tag) ? counts.get(tag) : 0) + delta;
        if (count > 0) {
            counts.put(tag, count);
        } else {
            counts.remove(tag);
        }
    }

    private Cmt comment(long id) {
        for (Cmt c : comments) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    private int removeTree(Cmt c) {
        int removed = 1;
        comments.remove(c);
        for (Cmt r : new ArrayList<>(comments)) {
            if (r.parentId == c.id && comments.contains(r)) {
                removed += removeTree(r);
            }
        }
        return removed;
    }

    // ---- plumbing

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject parse(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static String decode(String s) {
        return decodeForm(s.replace("+", "%2B"));
    }

    private static Map<String, String> params(String query) {
        Map<String, String> m = new HashMap<>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            m.put(decodeForm(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decodeForm(pair.substring(eq + 1)));
        }
        return m;
    }

    private static String decodeForm(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok() {
        return json(map("status", "ok"));
    }

    private static Reply notFound() {
        return new Reply(404, "application/json; charset=utf-8", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String text) {
        String page = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int r; (r = in.read(buf)) > 0; ) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }

    /** A plain one-colour RGB PNG of w x h. */
    private static byte[] png(int w, int h, int seed) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                byte[] row = new byte[1 + 3 * w];
                for (int x = 0; x < w; x++) {
                    row[1 + 3 * x] = (byte) (seed >> 16);
                    row[2 + 3 * x] = (byte) (seed >> 8);
                    row[3 + 3 * x] = (byte) seed;
                }
                for (int y = 0; y < h; y++) {
                    z.write(row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(header);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(content.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(content);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(content);
        d.writeInt((int) crc.getValue());
    }
}
