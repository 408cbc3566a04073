// Replacement of the app's HTTP server (server.example), data kept in memory, for runs and tests.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the endpoints of UserApi and DownloadApi. Every JSON answer is the envelope
 * {code, msg, data}: code 200 on success, 400 with a readable msg on a business error. A missing
 * or unknown token header gives HTTP 401 with an empty body. The user is always the token's
 * user; userId fields sent by the app are not trusted.
 */
public class ApiServer {
    private static final Gson gson = new GsonBuilder().serializeNulls().create();
    private static final SecureRandom random = new SecureRandom();
    private static final int PAGE_SIZE = 10;

    private static class User {
        long id;
        String name;
        String pass;
        JsonObject info;
        final List<long[]> beltSamples = new ArrayList<>();   // {id, time ms, heart}
        final List<long[]> vitals = new ArrayList<>();        // {time ms, sbp, dbp, spo2}
        final List<long[]> ppgs = new ArrayList<>();          // {time ms, value}
        final List<JsonObject> charts = new ArrayList<>();
        final List<Motion> motions = new ArrayList<>();
    }

    /** A workout as uploaded, with the summary values derived from it. */
    private static class Motion {
        long id, start, end, duration, distance, steps, calorie, avgHeart, maxHeart;
        JsonObject body;
    }

    private static class StoredFile {
        long owner;
        String type;
        byte[] bytes;
    }

    private static class Firmware {
        String type, message, fileId;
        long version;
    }

    private static class Fail extends RuntimeException {
        Fail(String msg) { super(msg); }
    }

    private static class Unauthorized extends RuntimeException {
    }

    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, User> tokens = new HashMap<>();
    private static final Map<String, StoredFile> files = new HashMap<>();
    private static final List<Firmware> firmwares = new ArrayList<>();
    private static final List<JsonObject> feedbacks = new ArrayList<>();
    private static long lastId = 0;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.getInteger("server.port", 8080));
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts with empty data on 127.0.0.1 at the port (0 = a free one); read it from getAddress(). */
    public static synchronized HttpServer start(int port) throws IOException {
        users.clear();
        codes.clear();
        tokens.clear();
        files.clear();
        firmwares.clear();
        feedbacks.clear();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ApiServer::handle);
        server.start();
        return server;
    }

    public static void stop(HttpServer server) {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdown();
    }

    /** Adds a firmware file; findSurfaceVersion answers the last one added for its type. */
    public static synchronized void addFirmware(String type, long version, String message, byte[] file) {
        Firmware firmware = new Firmware();
        firmware.type = type;
        firmware.version = version;
        firmware.message = message;
        firmware.fileId = store(0, "application/zip", file);
        firmwares.add(firmware);
    }

    private static void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] answer;
        try {
            Object result;
            synchronized (ApiServer.class) {
                result = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                        ex.getRequestHeaders().getFirst("token"), body, ex.getRequestHeaders().getFirst("Content-Type"), base);
            }
            if (result instanceof StoredFile) {
                type = ((StoredFile) result).type;
                answer = ((StoredFile) result).bytes;
            } else if (result == null) {
                status = 404;
                answer = null;
            } else {
                answer = envelope(200, "操作成功", (JsonElement) result);
            }
        } catch (Unauthorized e) {
            status = 401;
            answer = null;
        } catch (Fail e) {
            answer = envelope(400, e.getMessage(), JsonNull.INSTANCE);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = null;
        }
        if (answer == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        }
        ex.close();
    }

    private static byte[] envelope(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", data);
        return gson.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    /** Returns the JSON payload, a StoredFile to send as is, or null for an unknown path. */
    private static Object route(String method, String path, Map<String, String> q, String token, byte[] body,
                                String contentType, String base) {
        if (method.equals("GET") && path.startsWith("/files/")) return files.get(path.substring(7));
        switch (method + " " + path) {
            case "GET /s-user/api/v2/user/getCode": return getCode(q.get("userName"));
            case "POST /s-user/api/v2/user/register": return register(json(body));
            case "POST /s-user/api/v2/user/login": return login(json(body));
            case "PUT /s-user/api/v2/user/retrieveUserPass": return retrieve(json(body));
        }
        User user = tokens.get(token == null ? "" : token);
        if (user == null) {
            if (path.startsWith("/s-")) throw new Unauthorized();
            return null;
        }
        switch (method + " " + path) {
            case "GET /s-user/api/v2/user/expireToken": return JsonNull.INSTANCE;
            case "PUT /s-user/api/v2/user/cancellation": return cancel(user, json(body));
            case "POST /s-xcx/api/v4/app/checkWxInfo": return checkInfo(user, json(body));
            case "PUT /s-xcx/api/v3/ex/info/updUserInfo": return updateInfo(user, json(body));
            case "POST /s-file/api/file/uploads": return upload(user, body, contentType, base);
            case "GET /s-xcx/api/v6/fw/findSurfaceVersion": return version(q.get("type"), base);
            case "POST /s-user/api/v1/feed/addFeed": feedbacks.add(json(body)); return JsonNull.INSTANCE;
            case "POST /s-xcx/api/v4/ecg/addWxEcgs": return addBelt(user, json(body));
            case "GET /s-xcx/api/v4/ecg/findEcgsByDate": return findBelt(user, q.get("date"));
            case "POST /s-xcx/api/v5/eps/addCoData": return addVitals(user, json(body));
            case "GET /s-xcx/api/v5/eps/findcoData": return findVitals(user, q);
            case "POST /s-xcx/api/v5/eps/addPpg": return addPpgs(user, JsonParser.parseString(text(body)).getAsJsonArray());
            case "GET /s-xcx/api/v5/eps/findPpgs": return findPpgs(user, q);
            case "POST /s-xcx/api/v5/eps/addEcgChart": return addChart(user, json(body));
            case "POST /s-xcx/api/v5/eps/findEcgChartsByPager": return findCharts(user, json(body));
            case "GET /s-xcx/api/v5/eps/findEcgChartsById": return chart(user, Long.parseLong(q.get("v3EcgChartId")));
            case "POST /s-motion/api/v6/addMotion": return addMotion(user, json(body));
            case "POST /s-motion/api/v6/findMotionByPager": return motionPage(user, json(body).get("current").getAsInt());
            case "GET /s-motion/api/v6/findMotionsInfo": return motionInfo(user, motion(user, q.get("v6MotionId")));
            case "POST /s-motion/api/v6/findMotionWeek": return motionWeek(user, json(body));
            case "DELETE /s-motion/api/v6/DelMotionById":
                user.motions.remove(motion(user, q.get("V6MotionId")));
                return JsonNull.INSTANCE;
        }
        return null;
    }

    // Accounts

    private static JsonElement getCode(String userName) {
        if (userName == null || !userName.matches("A\\d{11}")) throw new Fail("请输入正确的手机号码");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(userName, code);
        return gson.toJsonTree(code);
    }

    private static void useCode(String userName, String code) {
        if (code == null || code.isEmpty() || !code.equals(codes.get(userName))) throw new Fail("验证码错误");
        codes.remove(userName);
    }

    private static JsonElement register(JsonObject req) {
        String name = str(req, "userName");
        if (users.containsKey(name)) throw new Fail("该手机号已注册");
        useCode(name, str(req, "code"));
        User user = new User();
        user.id = ++lastId;
        user.name = name;
        user.pass = str(req, "userPass");
        users.put(name, user);
        return gson.toJsonTree(user.id);
    }

    private static User account(String name) {
        User user = users.get(name);
        if (user == null) throw new Fail("用户不存在");
        return user;
    }

    private static JsonElement login(JsonObject req) {
        User user = account(str(req, "userName"));
        if (!user.pass.equals(str(req, "userPass"))) throw new Fail("密码错误");
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.put(token.toString(), user);
        JsonObject o = new JsonObject();
        o.addProperty("userId", user.id);
        o.addProperty("token", token.toString());
        return o;
    }

    private static JsonElement retrieve(JsonObject req) {
        User user = account(str(req, "userName"));
        useCode(user.name, str(req, "code"));
        user.pass = str(req, "userPass");
        return JsonNull.INSTANCE;
    }

    private static JsonElement cancel(User user, JsonObject req) {
        if (!user.name.equals(str(req, "userName")) || !user.pass.equals(str(req, "userPass")))
            throw new Fail("手机号或密码错误");
        users.remove(user.name);
        tokens.values().removeIf(u -> u == user);
        files.values().removeIf(f -> f.owner == user.id);
        return JsonNull.INSTANCE;
    }

    // Profile and files

    private static JsonElement checkInfo(User user, JsonObject req) {
        if (user.info == null) {
            user.info = new JsonObject();
            user.info.addProperty("userInfoId", ++lastId);
            user.info.addProperty("userId", user.id);
            user.info.addProperty("nickname", str(req, "phoneNumber"));
        }
        return user.info;
    }

    private static JsonElement updateInfo(User user, JsonObject req) {
        checkInfo(user, req);
        for (String key : new String[]{"headUrl", "birth", "sex", "height", "nickname", "weight", "sbp", "dbp"}) {
            if (req.has(key)) user.info.add(key, req.get(key));
        }
        return JsonNull.INSTANCE;
    }

    private static String store(long owner, String type, byte[] bytes) {
        StoredFile file = new StoredFile();
        file.owner = owner;
        file.type = type;
        file.bytes = bytes;
        String id = String.valueOf(++lastId);
        files.put(id, file);
        return id;
    }

    private static JsonElement upload(User user, byte[] body, String contentType, String base) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) throw new Fail("请选择文件");
        // ISO-8859-1 maps every byte to one char, so the file bytes survive the split.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.substring(0, split).contains("name=\"multipartFile\"")) continue;
            Matcher type = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(part.substring(0, split));
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            String id = store(user.id, type.find() ? type.group(1) : "application/octet-stream",
                    content.getBytes(StandardCharsets.ISO_8859_1));
            JsonObject o = new JsonObject();
            o.addProperty("fileUrl", base + "/files/" + id);
            return o;
        }
        throw new Fail("请选择文件");
    }

    private static JsonElement version(String type, String base) {
        for (int i = firmwares.size() - 1; i >= 0; i--) {
            Firmware firmware = firmwares.get(i);
            if (!firmware.type.equals(type)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("wareVersion", firmware.version);
            o.addProperty("wareUrl", base + "/files/" + firmware.fileId);
            o.addProperty("wareMsg", firmware.message);
            return o;
        }
        throw new Fail("暂无该设备的固件");
    }

    // Belt heart rate

    private static JsonElement addBelt(User user, JsonObject req) {
        for (JsonElement e : req.getAsJsonArray("ecgs")) {
            JsonObject s = e.getAsJsonObject();
            user.beltSamples.add(new long[]{++lastId, s.get("time").getAsLong(), s.get("heart").getAsLong()});
        }
        return JsonNull.INSTANCE;
    }

    private static JsonElement findBelt(User user, String date) {
        long start = parse("yyyy-MM-dd", date);
        long end = shift(start, Calendar.DAY_OF_MONTH, 1);
        List<long[]> day = new ArrayList<>();
        for (long[] s : user.beltSamples) if (s[1] >= start && s[1] < end) day.add(s);
        day.sort(Comparator.comparingLong(s -> s[1]));
        JsonArray rows = new JsonArray();
        float min = 0, max = 0, sum = 0;
        for (long[] s : day) {
            JsonArray row = new JsonArray();
            row.add(String.valueOf(s[0]));
            row.add(String.valueOf(s[2]));
            row.add(format("yyyy-MM-dd HH:mm:ss", s[1]));
            rows.add(row);
            min = rows.size() == 1 ? s[2] : Math.min(min, s[2]);
            max = Math.max(max, s[2]);
            sum += s[2];
        }
        JsonObject o = new JsonObject();
        o.add("ecgs", rows);
        o.addProperty("minValue", min);
        o.addProperty("avgValue", day.isEmpty() ? 0 : sum / day.size());
        o.addProperty("maxValue", max);
        return o;
    }

    // Watch vitals and PPG, aggregated by hour (type 1), day (2 and 3) or month (4)

    /** Bucket starts from startTime on, past endTime, plus the end of the last bucket. */
    private static List<Long> buckets(Map<String, String> q) {
        int field;
        switch (q.get("type")) {
            case "1": field = Calendar.HOUR_OF_DAY; break;
            case "2": case "3": field = Calendar.DAY_OF_MONTH; break;
            case "4": field = Calendar.MONTH; break;
            default: throw new Fail("参数错误");
        }
        long end = parse("yyyy-MM-dd HH:mm:ss", q.get("endTime"));
        List<Long> bounds = new ArrayList<>();
        long t = parse("yyyy-MM-dd HH:mm:ss", q.get("startTime"));
        for (; t <= end; t = shift(t, field, 1)) bounds.add(t);
        bounds.add(t);
        return bounds;
    }

    private static int bucket(List<Long> bounds, long time) {
        for (int i = 0; i < bounds.size() - 1; i++) if (time >= bounds.get(i) && time < bounds.get(i + 1)) return i;
        return -1;
    }

    private static String average(long sum, long count) {
        return count == 0 ? "0" : String.format(Locale.ROOT, "%.1f", (double) sum / count);
    }

    private static JsonElement addVitals(User user, JsonObject req) {
        JsonArray list = req.getAsJsonArray("dtoAddV3CoDataList");
        for (JsonElement e : list) {
            JsonObject r = e.getAsJsonObject();
            user.vitals.add(new long[]{parse("yyyy-MM-dd HH:mm:ss", str(r, "date")),
                    r.get("sbpValue").getAsLong(), r.get("dbpValue").getAsLong(), r.get("sao2Value").getAsLong()});
        }
        return gson.toJsonTree(String.valueOf(list.size()));
    }

    private static JsonElement findVitals(User user, Map<String, String> q) {
        List<Long> bounds = buckets(q);
        int n = bounds.size() - 1;
        String[] names = {"Sbp", "Dbp", "Spo2"};
        long[][] sum = new long[3][n], count = new long[3][n];
        long[] min = new long[3], max = new long[3], total = new long[3], all = new long[3];
        for (long[] v : user.vitals) {
            int i = bucket(bounds, v[0]);
            if (i < 0) continue;
            for (int k = 0; k < 3; k++) {
                long value = v[k + 1];
                // 0 is a value the watch did not measure.
                if (value <= 0) continue;
                sum[k][i] += value;
                count[k][i]++;
                min[k] = all[k] == 0 ? value : Math.min(min[k], value);
                max[k] = Math.max(max[k], value);
                total[k] += value;
                all[k]++;
            }
        }
        JsonObject o = new JsonObject();
        for (int k = 0; k < 3; k++) {
            o.addProperty("max" + names[k], max[k]);
            o.addProperty("min" + names[k], min[k]);
            o.addProperty("avg" + names[k], average(total[k], all[k]));
        }
        JsonArray groups = new JsonArray();
        for (int i = 0; i < n; i++) {
            JsonObject g = new JsonObject();
            for (int k = 0; k < 3; k++) g.addProperty("avg" + names[k], count[k][i] == 0 ? 0 : sum[k][i] / count[k][i]);
            groups.add(g);
        }
        o.add("voCoDataHS", groups);
        return o;
    }

    private static JsonElement addPpgs(User user, JsonArray list) {
        for (JsonElement e : list) {
            JsonObject r = e.getAsJsonObject();
            user.ppgs.add(new long[]{parse("yyyy-MM-dd HH:mm:ss", str(r, "ppgDate")), r.get("ppgValue").getAsLong()});
        }
        return gson.toJsonTree(String.valueOf(list.size()));
    }

    private static JsonElement findPpgs(User user, Map<String, String> q) {
        List<Long> bounds = buckets(q);
        int n = bounds.size() - 1;
        long[] sum = new long[n], count = new long[n];
        List<long[]> points = new ArrayList<>();
        long min = 0, max = 0, total = 0;
        for (long[] p : user.ppgs) {
            int i = bucket(bounds, p[0]);
            if (i < 0) continue;
            points.add(p);
            sum[i] += p[1];
            count[i]++;
            min = points.size() == 1 ? p[1] : Math.min(min, p[1]);
            max = Math.max(max, p[1]);
            total += p[1];
        }
        JsonArray groups = new JsonArray();
        if (q.get("type").equals("1")) {
            points.sort(Comparator.comparingLong(p -> p[0]));
            for (long[] p : points) groups.add(ppgGroup(p[0], p[1]));
        } else {
            for (int i = 0; i < n; i++) groups.add(ppgGroup(bounds.get(i), count[i] == 0 ? 0 : sum[i] / count[i]));
        }
        JsonObject o = new JsonObject();
        o.addProperty("maxPpg", String.valueOf(max));
        o.addProperty("minPpg", String.valueOf(min));
        o.addProperty("avgPpg", average(total, points.size()));
        o.add("voFindPpgGroups", groups);
        return o;
    }

    private static JsonObject ppgGroup(long time, long value) {
        JsonObject g = new JsonObject();
        g.addProperty("ppgDate", format("yyyy-MM-dd HH:mm:ss", time));
        g.addProperty("ppgValue", value);
        return g;
    }

    // ECG reports

    private static JsonElement addChart(User user, JsonObject req) {
        parse("yyyy-MM-dd HH:mm:ss", str(req, "testTime"));
        JsonObject chart = new JsonObject();
        chart.addProperty("v3EcgChartId", ++lastId);
        for (String key : new String[]{"testTime", "duration", "equName", "aveHeart", "ecgcType", "ecgFilterSignals"}) {
            chart.add(key, req.get(key));
        }
        user.charts.add(chart);
        return gson.toJsonTree(String.valueOf(lastId));
    }

    private static JsonElement findCharts(User user, JsonObject req) {
        JsonObject p = req.getAsJsonObject("parameters");
        long start = parse("yyyy-MM-dd HH:mm:ss", str(p, "startTime"));
        long end = parse("yyyy-MM-dd HH:mm:ss", str(p, "endTime"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : user.charts) {
            long t = parse("yyyy-MM-dd HH:mm:ss", str(c, "testTime"));
            if (t >= start && t <= end) found.add(c);
        }
        found.sort(Comparator.comparing((JsonObject c) -> str(c, "testTime")).reversed());
        int size = req.get("size").getAsInt();
        int from = (req.get("current").getAsInt() - 1) * size;
        JsonArray records = new JsonArray();
        for (int i = Math.max(from, 0); i < Math.min(from + size, found.size()); i++) {
            JsonObject r = new JsonObject();
            for (String key : new String[]{"v3EcgChartId", "testTime", "duration", "equName", "aveHeart"}) {
                r.add(key, found.get(i).get(key));
            }
            records.add(r);
        }
        JsonObject o = new JsonObject();
        o.add("records", records);
        o.addProperty("total", found.size());
        o.addProperty("size", size);
        return o;
    }

    private static JsonElement chart(User user, long id) {
        for (JsonObject c : user.charts) {
            if (c.get("v3EcgChartId").getAsLong() != id) continue;
            JsonObject o = new JsonObject();
            for (String key : new String[]{"ecgcType", "testTime", "duration", "aveHeart", "ecgFilterSignals"}) {
                o.add(key, c.get(key));
            }
            return o;
        }
        throw new Fail("心电记录不存在");
    }

    // Workouts

    private static JsonElement addMotion(User user, JsonObject req) {
        Motion m = new Motion();
        JsonObject v = req.getAsJsonObject("v6Motion");
        m.id = ++lastId;
        m.body = req;
        m.start = num(v, "startTime");
        m.end = num(v, "endTime");
        m.duration = Math.max(0, (m.end - m.start) / 1000);
        m.distance = num(v, "distance");
        m.steps = num(v, "steps");
        m.calorie = num(v, "calorie");
        long sum = 0;
        JsonArray hearts = list(req, "v6MotionHeart");
        for (JsonElement h : hearts) {
            long heart = num(h.getAsJsonObject(), "heart");
            sum += heart;
            m.maxHeart = Math.max(m.maxHeart, heart);
        }
        m.avgHeart = hearts.size() == 0 ? 0 : sum / hearts.size();
        user.motions.add(m);
        return gson.toJsonTree(String.valueOf(m.id));
    }

    private static Motion motion(User user, String id) {
        for (Motion m : user.motions) if (String.valueOf(m.id).equals(id)) return m;
        throw new Fail("运动记录不存在");
    }

    /** Newest first, one group per start date, PAGE_SIZE groups a page. */
    private static JsonElement motionPage(User user, int current) {
        List<Motion> sorted = new ArrayList<>(user.motions);
        sorted.sort(Comparator.comparingLong((Motion m) -> m.start).reversed());
        Map<String, JsonArray> groups = new LinkedHashMap<>();
        for (Motion m : sorted) {
            JsonObject info = new JsonObject();
            info.addProperty("v6MotionId", m.id);
            info.addProperty("startTime", format("yyyy-MM-dd HH:mm:ss.SSS", m.start));
            info.addProperty("distance", m.distance);
            info.addProperty("motionDuration", m.duration);
            info.addProperty("steps", m.steps);
            info.addProperty("avgHeart", m.avgHeart);
            groups.computeIfAbsent(format("yyyy-MM-dd", m.start), k -> new JsonArray()).add(info);
        }
        List<String> dates = new ArrayList<>(groups.keySet());
        JsonArray records = new JsonArray();
        for (int i = Math.max(0, (current - 1) * PAGE_SIZE); i < Math.min(current * PAGE_SIZE, dates.size()); i++) {
            JsonObject g = new JsonObject();
            g.addProperty("startDate", dates.get(i));
            g.add("motionInfos", groups.get(dates.get(i)));
            records.add(g);
        }
        JsonObject o = new JsonObject();
        o.add("records", records);
        o.addProperty("total", dates.size());
        o.addProperty("size", PAGE_SIZE);
        return o;
    }

    private static JsonElement motionInfo(User user, Motion m) {
        TreeSet<String> days = new TreeSet<>();
        for (Motion other : user.motions) days.add(format("yyyy-MM-dd", other.start));
        JsonObject info = new JsonObject();
        info.addProperty("startTime", format("yyyy-MM-dd HH:mm:ss.SSS", m.start));
        info.addProperty("distance", String.valueOf(m.distance));
        info.addProperty("steps", String.valueOf(m.steps));
        // Metres per hour and seconds per kilometre.
        info.addProperty("avgSpeed", String.valueOf(m.duration == 0 ? 0 : m.distance * 3600 / m.duration));
        info.addProperty("calorie", String.valueOf(m.calorie));
        info.addProperty("motionDuration", String.valueOf(m.duration));
        info.addProperty("avgHeart", String.valueOf(m.avgHeart));
        info.addProperty("avgPace", String.valueOf(m.distance == 0 ? 0 : m.duration * 1000 / m.distance));
        info.addProperty("motionDay", days.headSet(format("yyyy-MM-dd", m.start), true).size());

        JsonObject zones = new JsonObject();
        JsonObject v = m.body.getAsJsonObject("v6Motion");
        for (String key : new String[]{"rsTime", "rzTimr", "nlTimeY", "nlTimeN", "jxTime"}) zones.addProperty(key, num(v, key));
        JsonArray heartRows = new JsonArray();
        // One health bucket a minute: mean heart rate, steps and metres in that minute.
        int minutes = (int) Math.max(1, (m.duration + 59) / 60);
        long[] heartSum = new long[minutes], heartCount = new long[minutes], steps = new long[minutes];
        double[] metres = new double[minutes];
        for (JsonElement e : list(m.body, "v6MotionHeart")) {
            JsonObject h = e.getAsJsonObject();
            long time = num(h, "dataTime");
            JsonObject row = new JsonObject();
            row.addProperty("dataTime", format("yyyy-MM-dd HH:mm:ss", time));
            row.addProperty("heart", num(h, "heart"));
            heartRows.add(row);
            heartSum[minute(m, time, minutes)] += num(h, "heart");
            heartCount[minute(m, time, minutes)]++;
        }
        JsonObject heart = new JsonObject();
        heart.addProperty("avgHeart", String.valueOf(m.avgHeart));
        heart.addProperty("maxHeart", String.valueOf(m.maxHeart));
        heart.add("v6Motion", zones);
        heart.add("v6MotionHearts", heartRows);

        for (JsonElement e : list(m.body, "v6MotionStep")) {
            JsonObject s = e.getAsJsonObject();
            steps[minute(m, num(s, "dataTime"), minutes)] += num(s, "step");
        }
        JsonArray gps = new JsonArray();
        JsonArray altitudes = new JsonArray();
        double walked = 0;
        long counted = 0, minAlt = 0, maxAlt = 0;
        for (JsonElement e : list(m.body, "v6MotionGps")) {
            JsonObject g = e.getAsJsonObject();
            long time = num(g, "dataTime");
            long altitude = num(g, "altitude");
            double step = g.get("distance").getAsDouble();
            metres[minute(m, time, minutes)] += step;
            // Whole metres per point whose running sum stays the rounded total.
            walked += step;
            JsonObject point = new JsonObject();
            point.addProperty("dataTime", String.valueOf(time));
            point.addProperty("altitude", altitude);
            point.addProperty("distance", Math.round(walked) - counted);
            point.add("latitude", g.get("latitude"));
            point.add("longitude", g.get("longitude"));
            point.add("speed", g.get("speed"));
            gps.add(point);
            counted = Math.round(walked);
            minAlt = altitudes.size() == 0 ? altitude : Math.min(minAlt, altitude);
            maxAlt = altitudes.size() == 0 ? altitude : Math.max(maxAlt, altitude);
            JsonObject alt = new JsonObject();
            alt.addProperty("dataTime", String.valueOf(time));
            alt.addProperty("dataValue", String.valueOf(altitude));
            altitudes.add(alt);
        }
        JsonObject map = new JsonObject();
        for (int i = 0; i < minutes; i++) {
            JsonObject b = new JsonObject();
            b.addProperty("heart", String.valueOf(heartCount[i] == 0 ? 0 : heartSum[i] / heartCount[i]));
            b.addProperty("step", String.valueOf(steps[i]));
            b.addProperty("dis", String.valueOf(Math.round(metres[i])));
            map.add(String.valueOf(m.start + i * 60000L), b);
        }
        JsonObject health = new JsonObject();
        health.addProperty("avgDistance", String.valueOf(m.duration == 0 ? 0 : m.distance * 60 / m.duration));
        health.addProperty("avgHeart", String.valueOf(m.avgHeart));
        health.add("voHealMap", map);
        JsonObject altitude = new JsonObject();
        altitude.addProperty("maxAlt", String.valueOf(maxAlt));
        altitude.addProperty("minAlt", String.valueOf(minAlt));
        altitude.add("voHealthInfos", altitudes);

        List<JsonObject> paceRows = new ArrayList<>();
        for (JsonElement e : list(m.body, "v6MotionPace")) paceRows.add(e.getAsJsonObject());
        paceRows.sort(Comparator.comparingLong(p -> num(p, "dataTime")));
        JsonArray paces = new JsonArray();
        for (JsonObject p : paceRows) {
            JsonObject row = new JsonObject();
            row.addProperty("dataTime", format("yyyy-MM-dd HH:mm:ss.SSS", num(p, "dataTime")));
            row.addProperty("pace", num(p, "pace"));
            paces.add(row);
        }

        JsonObject o = new JsonObject();
        o.add("voMotionInfo", info);
        o.add("voHeart", heart);
        o.add("voHealth", health);
        o.add("voAltitude", altitude);
        o.add("v6MotionPaces", paces);
        o.add("v6MotionGps", gps);
        return o;
    }

    private static int minute(Motion m, long time, int minutes) {
        return (int) Math.min(minutes - 1, Math.max(0, (time - m.start) / 60000));
    }

    /** One entry a day from the start date to the end date, with the week's totals. */
    private static JsonElement motionWeek(User user, JsonObject req) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(num(req, "startTime"));
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long end = num(req, "endTime");
        JsonArray days = new JsonArray();
        long num = 0, distance = 0, duration = 0, steps = 0, heartSum = 0, hearts = 0, active = 0;
        for (; day.getTimeInMillis() <= end; day.add(Calendar.DAY_OF_MONTH, 1)) {
            long from = day.getTimeInMillis();
            long to = shift(from, Calendar.DAY_OF_MONTH, 1);
            long dayNum = 0, dayDistance = 0, dayDuration = 0, daySteps = 0, dayHeartSum = 0, dayHearts = 0;
            for (Motion m : user.motions) {
                if (m.start < from || m.start >= to) continue;
                dayNum++;
                dayDistance += m.distance;
                dayDuration += m.duration;
                daySteps += m.steps;
                if (m.avgHeart > 0) {
                    dayHeartSum += m.avgHeart;
                    dayHearts++;
                }
            }
            JsonObject d = new JsonObject();
            d.addProperty("motionDate", format("yyyy-MM-dd", from));
            d.addProperty("motionDistance", dayDistance);
            d.addProperty("motionDuration", dayDuration);
            // No heart value on a day without heart data, so the chart leaves a gap.
            if (dayHearts > 0) d.addProperty("motionHeart", dayHeartSum / dayHearts);
            d.addProperty("motionNum", dayNum);
            d.addProperty("motionStep", daySteps);
            days.add(d);
            num += dayNum;
            distance += dayDistance;
            duration += dayDuration;
            steps += daySteps;
            heartSum += dayHeartSum;
            hearts += dayHearts;
            if (dayNum > 0) active++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("avgHeart", hearts == 0 ? 0 : heartSum / hearts);
        o.addProperty("avgStepDay", days.size() == 0 ? 0 : steps / days.size());
        o.addProperty("motionDays", active);
        o.addProperty("motionDistance", distance);
        o.addProperty("motionNum", num);
        o.addProperty("sumDuration", duration);
        o.add("pomotionWeekList", days);
        return o;
    }

    // Helpers

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(text(body)).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A number sent as a JSON number or as a numeric string; 0 when absent. */
    private static long num(JsonObject o, String key) {
        String s = str(o, key);
        return s == null || s.isEmpty() ? 0 : Math.round(Double.parseDouble(s));
    }

    private static JsonArray list(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? new JsonArray() : e.getAsJsonArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static long parse(String pattern, String text) {
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(text).getTime();
        } catch (ParseException | NullPointerException e) {
            throw new Fail("时间格式错误");
        }
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(time);
    }

    private static long shift(long time, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(field, amount);
        return c.getTimeInMillis();
    }
}
