/*
 * Stand-in for the app's own backend server: the "qt=" API at DefaultUrlProvider.getMainUrl()
 * (SharedPreferences "publicSP", key "mainurl") and the files it hands out under /file/; also the
 * older stop collector's calls and the map web-service calls it makes ({mainurl}/map/geocoder and
 * qt=s). Plain JDK HTTP server on 127.0.0.1 with in-memory state seeded from seed.json next to this
 * class; uploaded files are kept in the folder given to the constructor.
 */
package com.baidu.map.busrichman.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * handle parses the query and a urlencoded or multipart body into a field map and a file-part map.
 * Paths under /file/ are served from the files folder; every other request goes to geocoder or
 * api, under a lock on this object. Outside api's first switch, a request needs a login token that
 * sessions maps to an unexpired user. A task's status goes 0 open, 1 claimed, 2 uploaded, 3
 * passed; values above 3 count as sent back, and status 5 allows another upload. start must run
 * before url builds links, since url reads the port that start sets.
 */
public class BackendStub {
    private final File dir;
    private final Map<String, Object> seed;
    private final List<Map<String, Object>> cities, activities, messages;
    private final Map<String, Map<String, Object>> lines = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> tasks = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> packs = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, Object[]> sessions = new HashMap<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private final Random random = new Random();
    /** One key material for every user: the app fetches its key once per process (qt=sdlkf) and keeps it across sign-ins. */
    private final String keyMaterial = keyMaterial();
    private HttpServer server;
    private ExecutorService pool;
    private int port, seq = 90000;

    /** Loads seed.json (a resource next to this class); files go under {@code dir}. */
    public BackendStub(File dir) throws IOException {
        this.dir = dir;
        InputStream in = BackendStub.class.getResourceAsStream("seed.json");
        if (in == null) throw new FileNotFoundException("seed.json next to BackendStub");
        seed = map(new Json(new String(read(in), StandardCharsets.UTF_8)).value());
        cities = maps(seed.get("cities"));
        for (Map<String, Object> l : maps(seed.get("lines"))) lines.put(s(l, "guid"), l);
        for (Map<String, Object> t : maps(seed.get("tasks"))) {
            tasks.put(s(t, "id"), t);
            t.put("status", i(t, "status"));
            t.put("createTime", time(-10));
            if (t.containsKey("line")) t.put("city", lines.get(s(t, "line")).get("city"));
            if (t.containsKey("owner")) {
                t.put("claimTime", time(-1));
                t.put("expTime", time(i(seed, "claim_days") - 1));
                if (i(t, "status") >= 2) t.put("uploadTime", time(-0.5));
                if (i(t, "status") >= 3) t.put("auditTime", time(-0.2));
            }
        }
        for (Map<String, Object> pk : maps(seed.get("packs"))) {
            packs.put(i(pk, "id"), pk);
            for (Object id : list(pk.get("tasks"))) tasks.get(String.valueOf(id)).put("pack", i(pk, "id"));
        }
        activities = maps(seed.get("activities"));
        for (Map<String, Object> a : activities) {
            List<Object> d = list(a.remove("days"));
            a.put("start_time", time(((Number) d.get(0)).doubleValue()).substring(0, 10));
            a.put("end_time", time(((Number) d.get(1)).doubleValue()).substring(0, 10));
        }
        messages = maps(seed.get("messages"));
        for (Map<String, Object> m : messages) m.put("create_time", time(((Number) m.remove("days")).doubleValue()));
        for (Map<String, Object> u : maps(seed.get("users"))) newUser(s(u, "uname"), u);
    }

    /** Starts on 127.0.0.1:{@code port} (0 picks a free one) and returns the port in use. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        return this.port = server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    /** By hand: {@code BackendStub [port] [files-folder]}; the app's "mainurl" is then http://127.0.0.1:port/api */
    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(new File(args.length > 1 ? args[1] : "backend-files"));
        int port = stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8180);
        System.out.println("mainurl http://127.0.0.1:" + port + "/api  files " + stub.dir.getAbsolutePath());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            Map<String, List<Object[]>> f = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            byte[] body = read(ex.getRequestBody());
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("multipart/")) multipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), p, f);
            else if (ct.contains("urlencoded")) form(new String(body, StandardCharsets.UTF_8), p);
            if (path.startsWith("/file/")) {
                File file = new File(dir, URLDecoder.decode(path.substring(6), "UTF-8"));
                if (file.isFile()) {
                    out = Files.readAllBytes(file.toPath());
                    type = mime(file.getName());
                } else {
                    code = 404;
                    out = json(err(3, "文件不存在")).getBytes(StandardCharsets.UTF_8);
                }
            } else {
                Object r;
                synchronized (this) {
                    r = path.endsWith("/map/geocoder") ? geocoder(q(p, "location")) : api(q(p, "qt"), p, f);
                }
                out = json(r).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 500;
            out = json(err(4, String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    // ---------------------------------------------------------------- API

    private Object api(String qt, Map<String, String> p, Map<String, List<Object[]>> f) throws IOException, GeneralSecurityException {
        switch (qt) {
            case "login": return login(p);
            case "version": return version(p);
            case "question_type": return questionType(p);
            case "collector_stop": return collectorStops(q(p, "userid"), p);
            case "collector_photo": return collectorPhoto(q(p, "userid"), q(p, "content"), f.get("images"));
            case "collector_list": return collectorList(q(p, "userid"), q(p, "type"), n(q(p, "limit")));
            case "s": return lineSearch(q(p, "c"), q(p, "wd").replaceAll("-公交车站$", ""));
        }
        Map<String, Object> u = user(p.get("token"));
        if (u == null) return err(2, "登录已过期，请重新登录");
        String uname = s(u, "uname");
        Map<String, Object> t = tasks.get(q(p, "task_id"));
        boolean mine = t != null && uname.equals(t.get("owner"));
        int st = t == null ? -9 : i(t, "status");
        switch (qt) {
            case "logout": return logout(uname);
            case "sdlkf": return ok(keyMaterial);
            case "operate_user_info": return userInfo(u, p);
            case "user_score":
                return ok(obj("avaScore", i(u, "score"), "avaMoney", i(u, "score") / 10, "auditScore", i(u, "audit"),
                        "auditMoney", i(u, "audit") / 10, "show_official_certification", i(seed, "show_official_certification"),
                        "showUserAdd", i(u, "core"), "bdid", s(u, "bdid")));
            case "exchange_case": return withdraw(u, n(q(p, "score")));
            case "autoWithdrawal":
                u.put("auto", n(q(p, "auto_withdrawal")));
                return ok(obj());
            case "message": {
                List<Map<String, Object>> ms = new ArrayList<>(messages);
                ms.addAll(maps(u.get("msgs")));
                ms.sort((a, b) -> s(b, "create_time").compareTo(s(a, "create_time")));
                return ok(ms);
            }
            case "issuing_task": return ok(page(open(p, null, 0), n(q(p, "page")), n(q(p, "pageSize"))));
            case "search_task": return ok(page(open(p, null, "1".equals(p.get("search_type")) ? 1 : 2), n(q(p, "page")), n(q(p, "pageSize"))));
            case "pack_task_info": {
                Map<String, Object> pk = packs.get(n(q(p, "pack_id")));
                if (pk == null) return err(3, "任务包不存在");
                List<Object> rows = new ArrayList<>();
                for (Map<String, Object> m : members(pk)) rows.add(busJson(m, p));
                return ok(rows);
            }
            case "load_task":
                if (t == null) return err(3, "任务不存在");
                return ok(isSub(t) ? subJson(t, p) : busJson(t, p));
            case "claim_task": {
                if (t == null) return err(3, "任务不存在");
                if (i(t, "pack") != 0) return err(1, "任务包内的任务请整包领取");
                if (st != 0) return err(7, "任务已被领取");
                if (ongoing(uname) + 1 > i(seed, "max_claim")) return err(8, "领取任务数已达上限");
                claim(t, uname);
                if (isSub(t)) return ok(subJson(t, p));
                boolean geo = isLine(t) && !"0".equals(p.get("stops_and_geos"));
                return ok(geo ? obj("stops", stopsJson(stops(t)), "task_line_geos", geos(stops(t))) : obj());
            }
            case "claim_pack_task": {
                Map<String, Object> pk = packs.get(n(q(p, "pack_id")));
                if (pk == null) return err(3, "任务包不存在");
                List<Map<String, Object>> ms = members(pk);
                for (Map<String, Object> m : ms) if (i(m, "status") != 0) return err(7, "任务包已被领取");
                if (ongoing(uname) + ms.size() > i(seed, "max_claim")) return err(8, "领取任务数已达上限");
                for (Map<String, Object> m : ms) claim(m, uname);
                return ok(obj());
            }
            case "give_up_task":
                if (!mine || st != 1) return err(3, "任务不在进行中");
                release(t);
                return ok(obj());
            case "give_up_pack_task": {
                Map<String, Object> pk = packs.get(n(q(p, "pack_id")));
                int n = 0;
                if (pk != null) for (Map<String, Object> m : members(pk)) if (uname.equals(m.get("owner")) && i(m, "status") == 1) {
                    release(m);
                    n++;
                }
                return n == 0 ? err(3, "任务包不在进行中") : ok(obj());
            }
            case "my_task": {
                boolean sw = "3".equals(p.get("page_type")), done = "2".equals(p.get("status"));
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> m : tasks.values()) {
                    int ms = i(m, "status");
                    if (uname.equals(m.get("owner")) && sw == isSub(m) && (done ? ms >= 2 : ms == 1)) rows.add(sw ? subJson(m, p) : busJson(m, p));
                }
                return ok(done ? page(rows, n(q(p, "page")), n(q(p, "pageSize"))) : rows);
            }
            case "upload_task": return uploadTask(t, mine, p, f);
            case "upload_station_task": return uploadStation(t, mine, p);
            case "upload_picture": {
                List<Object[]> pic = f.get("file_name");
                if (!mine || pic == null) return err(pic == null ? 1 : 3, pic == null ? "缺少图片" : "任务不存在");
                String rel = "bus/" + s(t, "id") + "/" + (seq++) + ".png";
                write(rel, (byte[]) pic.get(0)[1]);
                return ok(rel);
            }
            case "delete_picture": {
                String rel = q(p, "file_name");
                if (!mine || !rel.startsWith("bus/" + s(t, "id") + "/") || !new File(dir, rel).delete()) return err(3, "图片不存在");
                return ok(obj());
            }
            case "delete_trail":
                if (!mine) return err(3, "任务不存在");
                del(new File(dir, "task/" + s(t, "id")));
                t.remove("up");
                return ok(obj());
            case "re_collect_task": {
                if (!mine) return err(3, "任务不存在");
                Map<String, Object> up = map(t.get("up"));
                if (up == null) return err(4, "该任务还没上传过数据");
                return ok(Collections.singletonList(isSub(t) ? subJson(t, p) : isLine(t) ? recollectJson(t, up, p) : busJson(t, p)));
            }
            case "re_collect_task_success":
                if (!mine || st != 5) return err(3, "任务不是待修改状态");
                t.put("status", 1);
                t.put("expTime", time(i(seed, "claim_days")));
                return ok(obj());
            case "re_line_error_task":
                if (!mine || i(t, "isLineError") != 1 || st < 4) return err(3, "任务没有被打回的报错");
                t.put("status", 1);
                t.put("expTime", time(i(seed, "claim_days")));
                t.put("isLineError", 0);
                t.put("auditNote", "");
                return ok(obj());
            case "line_error_upload": {
                List<Object[]> pics = f.get("error_picture[]");
                if (!mine || st != 1) return err(3, "任务不在进行中");
                if (pics == null) return err(1, "缺少报错照片");
                t.put("lineError", obj("error_type", q(p, "error_type"), "memo", q(p, "memo"), "pictures", save(pics, "task/" + s(t, "id") + "/error")));
                t.put("isLineError", 1);
                t.put("status", 2);
                t.put("uploadTime", time(0));
                return ok(obj());
            }
            case "information_upload": return report(uname, p, f);
            case "my_information_upload": {
                String[] range = q(p, "upload_time").split(",");
                List<Map<String, Object>> rows = new ArrayList<>();
                int score = 0;
                for (Map<String, Object> r : reports) {
                    String day = s(r, "upload_time").substring(0, 10);
                    if (!uname.equals(r.get("owner")) || range.length == 2 && (day.compareTo(range[0]) < 0 || day.compareTo(range[1]) > 0)) continue;
                    rows.add(r);
                    score += i(r, "score");
                }
                Map<String, Object> res = ok(page(rows, n(q(p, "page")) - 1, n(q(p, "page_size"))));
                res.put("all_num", rows.size());
                res.put("all_score", score);
                return res;
            }
            case "user_personal_privacy_type": {
                Map<String, Object> c = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : map(seed.get("privacy")).entrySet()) c.put(e.getKey(), map(e.getValue()).get("title"));
                return ok(c);
            }
            case "user_personal_privacy_info": {
                Map<String, Object> type = map(map(seed.get("privacy")).get(q(p, "first_type")));
                if (type == null) return err(3, "类型不存在");
                List<Object> rows = new ArrayList<>();
                for (Map<String, Object> item : maps(type.get("items"))) {
                    Map<String, Object> row = new LinkedHashMap<>(item);
                    row.put("use_count", counter(String.valueOf(row.remove("count")), u));
                    rows.add(row);
                }
                return ok(rows);
            }
            case "city_list": {
                Map<String, Object> c = new LinkedHashMap<>();
                for (Map<String, Object> city : cities) if (s(city, "name").contains(q(p, "city_name").replace("市", ""))) c.put(s(city, "id"), s(city, "name"));
                return ok(c);
            }
            case "getLineByKeyword": {
                Map<String, Object> c = new LinkedHashMap<>();
                for (Map<String, Object> l : lines.values()) if (s(l, "city").equals(q(p, "city_id")) && s(l, "name").contains(q(p, "keyword"))) c.put(s(l, "guid"), s(l, "name"));
                return ok(c);
            }
            case "stationByLine": {
                Map<String, Object> l = lines.get(q(p, "guid"));
                return l == null ? err(3, "线路不存在") : ok(l.get("stops"));
            }
            case "createTask": return createTask(uname, p);
            case "bonus_pool": {
                List<Object> rows = new ArrayList<>();
                for (Map<String, Object> a : activities) if (!p.containsKey("uuid") || q(p, "uuid").equals(a.get("uuid"))) rows.add(actJson(a));
                return ok(page(rows, n(q(p, "page")) - 1, n(q(p, "pageSize"))));
            }
            case "bonus_pool_task_list": return ok(page(open(p, q(p, "uuid"), 0), n(q(p, "page")), n(q(p, "pageSize"))));
            case "bonus_pool_info": {
                Map<String, Object> a = activity(q(p, "uuid"));
                if (a == null) return err(3, "活动不存在");
                int[] r = rates(s(a, "uuid"), uname);
                int back = 0, ing = 0, pass = 0;
                for (Map<String, Object> m : tasks.values()) if (s(a, "uuid").equals(m.get("bonus")) && uname.equals(m.get("owner"))) {
                    int ms = i(m, "status");
                    if (ms == 2) ing++;
                    else if (ms == 3) pass++;
                    else if (ms > 3) back++;
                }
                return ok(obj("completion_rate", a.get("completion_rate"), "real_completion_rate", r[1], "pass_rate", a.get("pass_rate"),
                        "real_pass_rate", r[2], "user_task_count", obj("exchange_back", back, "exchanging", ing, "exchange_success", pass)));
            }
            case "my_bonus_pool_task_list": {
                List<Object> rows = new ArrayList<>();
                for (Map<String, Object> m : tasks.values()) if (q(p, "uuid").equals(m.get("bonus")) && uname.equals(m.get("owner"))) rows.add(busJson(m, p));
                return ok(rows);
            }
            case "bonus_pool_ranking": {
                final Map<String, Integer> count = new HashMap<>();
                for (Map<String, Object> m : tasks.values()) if (q(p, "uuid").equals(m.get("bonus")) && m.containsKey("owner") && i(m, "status") == 3) {
                    Integer c = count.get(s(m, "owner"));
                    count.put(s(m, "owner"), c == null ? 1 : c + 1);
                }
                List<String> names = new ArrayList<>(count.keySet());
                names.sort((a, b) -> count.get(b) - count.get(a));
                List<Object> all = new ArrayList<>();
                for (String name : names) all.add(obj("username", name, "pass_count", count.get(name)));
                return ok(obj("all_ranking", all, "user_ranking", names.indexOf(uname) + 1));
            }
        }
        return err(1, "未知请求 qt=" + qt);
    }

    private Object login(Map<String, String> p) {
        String uname = q(p, "uname");
        if (uname.isEmpty() || q(p, "bduss").isEmpty()) return err(1, "登录信息无效");
        Map<String, Object> u = users.get(uname);
        if (u == null) u = newUser(uname, map(seed.get("new_user")));
        u.put("bduss", p.get("bduss"));
        u.put("logins", i(u, "logins") + 1);
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new Object[]{uname, System.currentTimeMillis() + i(seed, "token_hours") * 3600000L});
        Map<String, Object> c = obj("token", token, "score", String.valueOf(i(u, "score")), "bdid", s(u, "bdid"));
        Map<String, Object> r = ok(c);
        r.putAll(c);
        return r;
    }

    private Map<String, Object> user(String token) {
        Object[] ss = token == null ? null : sessions.get(token);
        if (ss != null && (Long) ss[1] < System.currentTimeMillis()) sessions.remove(token);
        return ss == null || (Long) ss[1] < System.currentTimeMillis() ? null : users.get(ss[0]);
    }

    private Map<String, Object> newUser(String uname, Map<String, Object> from) {
        Map<String, Object> u = obj("uname", uname, "bdid", String.valueOf(10000000 + seq++), "score", i(from, "score"), "audit", 0,
                "core", i(from, "core"), "auto", 0, "name", "", "idCard", "", "alipay", "", "logins", 0,
                "msgs", new ArrayList<Object>());
        users.put(uname, u);
        return u;
    }

    private Object logout(String uname) {
        for (Map<String, Object> t : tasks.values()) if (uname.equals(t.get("owner"))) release(t);
        for (Iterator<Map<String, Object>> it = reports.iterator(); it.hasNext(); ) {
            Map<String, Object> r = it.next();
            if (uname.equals(r.get("owner"))) {
                del(new File(dir, "report/" + s(r, "id")));
                it.remove();
            }
        }
        users.remove(uname);
        sessions.values().removeIf(ss -> uname.equals(ss[0]));
        return ok(obj());
    }

    /** Random key material in the layout BRMAccountModel.setIAndK reads: the hex of 64 hex digits with its first and last characters swapped, then an offset digit. */
    private String keyMaterial() {
        StringBuilder h = new StringBuilder();
        for (int k = 0; k < 64; k++) h.append(String.format("%02X", (int) Integer.toHexString(random.nextInt(16)).charAt(0)));
        char first = h.charAt(0);
        h.setCharAt(0, h.charAt(h.length() - 1));
        h.setCharAt(h.length() - 1, first);
        return h.append(random.nextInt(10)).toString();
    }

    /** Real-name fields are kept as the app sends them (encrypted) and handed back the same way. */
    private Object userInfo(Map<String, Object> u, Map<String, String> p) {
        if (!"PUT".equals(p.get("method"))) return obj("errno", 0, "errinfo", "ok", "name", s(u, "name"), "idCard", s(u, "idCard"), "alipay", s(u, "alipay"));
        if (q(p, "name").isEmpty() || q(p, "idCard").isEmpty() || q(p, "alipay").isEmpty()) return obj("errno", 1, "errinfo", "信息不完整", "code", 1);
        for (String k : new String[]{"name", "idCard", "alipay"}) u.put(k, p.get(k));
        return obj("errno", 0, "errinfo", "ok", "code", 0);
    }

    private Object withdraw(Map<String, Object> u, int score) {
        if (s(u, "name").isEmpty()) return err(1, "请先完成实名认证");
        if (score <= 0 || score > i(u, "score")) return err(3, "可提现积分不足");
        u.put("score", i(u, "score") - score);
        u.put("audit", i(u, "audit") + score);
        list(u.get("msgs")).add(obj("title", "提现申请已提交", "content", "<p>" + score + " 积分（" + money(score) + " 元）提现审核中</p>",
                "create_time", time(0), "type", "withdraw", "type_param", ""));
        return ok(obj("avaScore", i(u, "score"), "auditScore", i(u, "audit")));
    }

    private Object version(Map<String, String> p) {
        Map<String, Object> v = map(seed.get("app_version"));
        File apk = new File(dir, s(v, "file"));
        if (!apk.isFile() || ver(s(v, "version")) <= ver(q(p, "version"))) return ok(obj());
        return ok(obj("download_url", url(s(v, "file")), "size", String.format(Locale.ROOT, "%.2f", apk.length() / 1048576.0),
                "description", s(v, "description"), "version", s(v, "version"), "force_update", i(v, "force_update")));
    }

    private Object uploadTask(Map<String, Object> t, boolean mine, Map<String, String> p, Map<String, List<Object[]>> f) throws IOException {
        if (!mine) return err(3, "任务不存在");
        if (i(t, "status") != 1 && i(t, "status") != 5) return err(3, "任务当前状态不能上传");
        if (s(t, "expTime").compareTo(time(0)) < 0) return err(3, "任务已过期");
        String base = "task/" + s(t, "id");
        Map<String, Object> up = new LinkedHashMap<>();
        if (isSub(t)) {
            List<Object[]> zip = f.get("collect_file");
            if (zip == null) return err(1, "缺少采集文件");
            if (p.containsKey("file_size") && n(p.get("file_size")) != ((byte[]) zip.get(0)[1]).length) return err(3, "文件大小不一致");
            del(new File(dir, base));
            up.put("collect_file", save(zip, base).get(0));
        } else {
            for (String k : new String[]{"trail", "s_pic[]", "e_pic[]", "price_time_pictures[]"}) if (f.get(k) == null) return err(1, "缺少 " + k);
            del(new File(dir, base));
            for (String k : new String[]{"trail", "s_pic[]", "e_pic[]", "m_pic[]", "price_time_pictures[]", "refund_picture[]"}) up.put(k, save(f.get(k), base + "/" + k.replace("[]", "")));
            for (String k : new String[]{"price_time_note", "line_note", "start_price", "task_name", "start_station_board_valid", "end_station_board_valid"}) if (p.containsKey(k)) up.put(k, p.get(k));
        }
        submitted(t, up);
        return ok(obj());
    }

    /** The pictures are the names upload_picture handed out for this task. */
    private Object uploadStation(Map<String, Object> t, boolean mine, Map<String, String> p) {
        if (!mine || !"station".equals(t.get("kind"))) return err(3, "任务不存在");
        if (i(t, "status") != 1 && i(t, "status") != 5) return err(3, "任务当前状态不能上传");
        List<String> station = names(q(p, "bus_station_picture")), stop = names(q(p, "bus_stop_picture"));
        if (station.isEmpty()) return err(1, "缺少站点照片");
        List<String> all = new ArrayList<>(station);
        all.addAll(stop);
        for (String rel : all) if (!rel.startsWith("bus/" + s(t, "id") + "/") || !new File(dir, rel).isFile()) return err(3, "照片未上传：" + rel);
        submitted(t, obj("station_pics", station, "stop_pics", stop, "bus_type", n(q(p, "type")), "bus_station_position", q(p, "bus_station_position"),
                "name", q(p, "name"), "memo", q(p, "memo")));
        return ok(obj());
    }

    private void submitted(Map<String, Object> t, Map<String, Object> up) {
        t.put("up", up);
        t.put("status", 2);
        t.put("uploadTime", time(0));
        t.put("auditTime", "");
        t.put("auditNote", "");
    }

    private Object questionType(Map<String, String> p) {
        if (!p.containsKey("first_question_type")) {
            Map<String, Object> c = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : map(seed.get("question_types")).entrySet()) {
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> g : maps(e.getValue())) l.add(obj("type", s(g, "type"), "title", s(g, "title"), "status", i(g, "status")));
                c.put(e.getKey(), l);
            }
            return ok(c);
        }
        Map<String, Object> g = qtype(p.get("first_question_type"));
        if (g == null) return err(3, "类型不存在");
        Map<String, Object> r = ok(g.get("sub"));
        r.put("check_type", i(g, "check_type"));
        return r;
    }

    private Map<String, Object> qtype(String type) {
        for (Object groups : map(seed.get("question_types")).values()) for (Map<String, Object> g : maps(groups)) if (s(g, "type").equals(type)) return g;
        return null;
    }

    private Object report(String uname, Map<String, String> p, Map<String, List<Object[]>> f) throws IOException {
        Map<String, Object> g = qtype(q(p, "first_question_type"));
        if (g == null) return err(3, "类型不存在");
        if (f.get("picture[]") == null) return err(1, "缺少照片");
        List<String> subs = new ArrayList<>();
        for (String k : names(q(p, "second_question_type"))) subs.add(s(map(g.get("sub")), k));
        String id = String.valueOf(seq++);
        reports.add(obj("id", id, "owner", uname, "city_name", q(p, "city_name"), "first_question_type", s(g, "title"),
                "second_question_type", String.join("、", subs), "line_name", q(p, "line_name"), "station_name", q(p, "station_name"),
                "phone", q(p, "phone"), "content", q(p, "content"), "pictures", save(f.get("picture[]"), "report/" + id),
                "score", "0", "upload_time", time(0), "audit_note", "", "status", 1));
        return ok(obj("id", id));
    }

    /** question_type 3 opens a new line (description lineOpen), 2 re-collects a stretch of a known line (stationFix.stationMove). */
    private Object createTask(String uname, Map<String, String> p) {
        String cityId = q(p, "city_id"), name = q(p, "line_name"), guid;
        Map<String, Object> city = city(cityId);
        if (city == null) return err(3, "城市不存在");
        Map<String, Object> desc = map(new Json(String.valueOf(list(new Json(q(p, "description")).value()).get(0))).value());
        List<Map<String, Object>> st = new ArrayList<>();
        if ("3".equals(p.get("question_type"))) {
            for (Map<String, Object> l : lines.values()) if (s(l, "city").equals(cityId) && s(l, "name").equals(name)) return err(30506, "采集线路任务已存在");
            Map<String, Object> open = map(desc.get("lineOpen"));
            st.add(stop(cityId, s(open, "startStation"), city));
            st.add(stop(cityId, s(open, "endStation"), city));
            guid = "L" + (seq++);
            lines.put(guid, obj("guid", guid, "city", cityId, "name", name, "stops", st));
        } else {
            guid = q(p, "line_guid");
            Map<String, Object> l = lines.get(guid);
            if (l == null) return err(3, "线路不存在");
            for (Map<String, Object> t : tasks.values()) if (guid.equals(t.get("line")) && i(t, "status") <= 2) return err(30505, "采集线路任务已存在");
            List<Integer> idx = new ArrayList<>();
            for (Object v : map(map(desc.get("stationFix")).get("stationMove")).values()) idx.add(((Number) v).intValue());
            Collections.sort(idx);
            st.addAll(maps(l.get("stops")).subList(idx.get(0) - 1, idx.get(idx.size() - 1)));
        }
        Map<String, Object> t = obj("id", String.valueOf(seq++), "kind", "line", "line", guid, "city", cityId, "name", name, "stops", st,
                "score", i(seed, "create_task_score"), "priority", "", "status", 0, "createTime", time(0), "description", q(p, "description"));
        tasks.put(s(t, "id"), t);
        if ("1".equals(p.get("claim"))) claim(t, uname);
        return ok(obj("task_id", t.get("id")));
    }

    private Map<String, Object> stop(String cityId, String name, Map<String, Object> city) {
        for (Map<String, Object> l : lines.values()) if (s(l, "city").equals(cityId)) for (Map<String, Object> st : maps(l.get("stops"))) if (s(st, "name").equals(name)) return st;
        return obj("name", name, "x", i(city, "x"), "y", i(city, "y"));
    }

    private int counter(String k, Map<String, Object> u) {
        if ("logins".equals(k)) return i(u, "logins");
        if ("real_name".equals(k)) return s(u, "name").isEmpty() ? 0 : 1;
        int c = 0;
        if ("reports".equals(k)) for (Map<String, Object> r : reports) if (u.get("uname").equals(r.get("owner"))) c++;
        for (Map<String, Object> t : tasks.values()) if ("my_tasks".equals(k) && u.get("uname").equals(t.get("owner")) || "issuing".equals(k) && i(t, "status") == 0) c++;
        return c;
    }

    // ---------------------------------------------------------------- the older stop collector

    private final Map<String, List<Map<String, Object>>> collected = new HashMap<>();

    /** One stop ("content[]") or saved ones ("content[i]", each "file-name_index"): [{id, error}], 0 kept, 3 repeat, 1 wrong. */
    private Object collectorStops(String uid, Map<String, String> p) throws UnsupportedEncodingException {
        List<Object> r = new ArrayList<>();
        if (p.containsKey("content[]")) r.add(obj("id", 0, "error", collectStop(uid, decode(p.get("content[]")))));
        for (int k = 0; p.containsKey("content[" + k + "]"); k++) {
            String text = decode(p.get("content[" + k + "]"));
            int cut = text == null ? -1 : text.lastIndexOf('_');
            r.add(obj("id", cut < 0 ? -1 : n(text.substring(cut + 1)), "error", cut < 0 ? 1 : collectStop(uid, text.substring(0, cut))));
        }
        return r;
    }

    /** The client's encoding: URL-encoded Base64 of the UTF-8 text; null when it isn't. */
    private static String decode(String v) throws UnsupportedEncodingException {
        try {
            return new String(Base64.getDecoder().decode(URLDecoder.decode(v, "UTF-8")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** "stop_latitude,longitude_time[_lines]". */
    private int collectStop(String uid, String text) {
        String[] part = text == null ? new String[0] : text.split("_");
        if ((part.length != 3 && part.length != 4) || !part[1].matches("-?[\\d.]+,-?[\\d.]+")) return 1;
        return collect(uid, "stop", text, obj("stop_name", part[0], "time", part[2], "lines", part.length == 4 ? part[3] : ""));
    }

    private int collect(String uid, String type, String text, Map<String, Object> item) {
        List<Map<String, Object>> mine = collected.computeIfAbsent(uid, k -> new ArrayList<>());
        for (Map<String, Object> m : mine) if (type.equals(m.get("type")) && text.equals(m.get("text"))) return 3;
        item.putAll(obj("type", type, "text", text, "status", 0, "status_text", "已提交"));
        mine.add(0, item);
        return 0;
    }

    /** A stop photo "line_city_time" with its picture, kept under collector/. */
    private Object collectorPhoto(String uid, String content, List<Object[]> images) throws IOException {
        String[] part = content.split("_");
        if (part.length != 3 || images == null) return obj("error", 1, "info", "照片不完整");
        int code = collect(uid, "photo", content, obj("line_name", part[0], "city", part[1], "time", part[2]));
        if (code == 0) {
            File file = new File(dir, "collector/" + content + ".jpg");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), (byte[]) images.get(0)[1]);
        }
        return obj("error", code, "info", code == 0 ? "ok" : "重复提交");
    }

    private Object collectorList(String uid, String type, int limit) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> m : collected.getOrDefault(uid, Collections.emptyList())) {
            if (type.equals(m.get("type")) && r.size() < limit) r.add(m);
        }
        return obj("error_no", 0, "res", r);
    }

    /** The seed city nearest to "latitude,longitude" (city centres are in Mercator metres). */
    private Object geocoder(String location) {
        String[] ll = location.split(",");
        if (ll.length != 2) return obj("status", "INVALID_PARAMETERS");
        double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]), best = Double.MAX_VALUE;
        String code = null;
        for (Map<String, Object> c : cities) {
            double cLng = num(c.get("x")) / 20037508.34 * 180, cLat = Math.toDegrees(2 * Math.atan(Math.exp(num(c.get("y")) / 6378137)) - Math.PI / 2);
            double d = (cLat - lat) * (cLat - lat) + (cLng - lng) * (cLng - lng);
            if (d < best) {
                best = d;
                code = s(c, "id");
            }
        }
        return obj("status", "OK", "result", obj("cityCode", code));
    }

    /** The seed's lines in city {@code c} with a stop named {@code stop}. */
    private Object lineSearch(String c, String stop) {
        List<Object> r = new ArrayList<>();
        for (Map<String, Object> l : lines.values()) {
            if (!c.equals(s(l, "city"))) continue;
            for (Map<String, Object> st : maps(l.get("stops"))) {
                if (stop.equals(s(st, "name"))) {
                    r.add(obj("line_name", s(l, "name")));
                    break;
                }
            }
        }
        return obj("error_no", 0, "content", r);
    }

    // ---------------------------------------------------------------- tasks

    /** Open tasks for the lists. mode 0: packs fold into one row each (unless a type is asked for), 1: pack rows only, 2: no packs. */
    private List<Object> open(Map<String, String> p, String bonus, int mode) {
        boolean sw = "3".equals(p.get("page_type"));
        String type = p.get("type"), prio = p.get("priority_level"), kw = q(p, "keyword");
        List<Map<String, Object>> rows = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (Map<String, Object> t : tasks.values()) {
            if (i(t, "status") != 0 || sw != isSub(t) || (bonus != null ? !bonus.equals(t.get("bonus")) : !inCity(t, q(p, "city")))) continue;
            if (type != null && !type.equals(sw ? s(t, "type") : isLine(t) ? "1" : "2") || prio != null && !prio.equals(s(t, "priority"))) continue;
            if (!kw.isEmpty() && !text(t).contains(kw)) continue;
            int pk = i(t, "pack");
            if (pk != 0 ? type == null && mode != 2 && seen.add(pk) : mode != 1) rows.add(pk != 0 ? packRow(packs.get(pk), p) : sw ? subJson(t, p) : busJson(t, p));
        }
        final boolean byScore = "score".equals(p.get("sort"));
        rows.sort((a, b) -> byScore ? Double.compare(num(b.get("score")), num(a.get("score"))) : Double.compare(num(a.get("distance")), num(b.get("distance"))));
        return new ArrayList<Object>(rows);
    }

    private void claim(Map<String, Object> t, String uname) {
        t.put("owner", uname);
        t.put("status", 1);
        t.put("claimTime", time(0));
        t.put("expTime", time(i(seed, "claim_days")));
        t.put("auditNote", "");
    }

    private void release(Map<String, Object> t) {
        for (String k : new String[]{"owner", "claimTime", "expTime", "uploadTime", "auditTime", "auditNote", "up", "lineError", "isLineError"}) t.remove(k);
        t.put("status", 0);
        del(new File(dir, "task/" + s(t, "id")));
        del(new File(dir, "bus/" + s(t, "id")));
    }

    private int ongoing(String uname) {
        int c = 0;
        for (Map<String, Object> t : tasks.values()) if (uname.equals(t.get("owner")) && i(t, "status") == 1) c++;
        return c;
    }

    private List<Map<String, Object>> members(Map<String, Object> pk) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Object id : list(pk.get("tasks"))) r.add(tasks.get(String.valueOf(id)));
        return r;
    }

    private boolean isLine(Map<String, Object> t) {
        return "line".equals(t.get("kind"));
    }

    private boolean isSub(Map<String, Object> t) {
        return "subway".equals(t.get("kind"));
    }

    private List<Map<String, Object>> stops(Map<String, Object> t) {
        return maps(t.containsKey("stops") ? t.get("stops") : lines.get(s(t, "line")).get("stops"));
    }

    private String name(Map<String, Object> t) {
        return t.containsKey("name") ? s(t, "name") : s(lines.get(s(t, "line")), "name");
    }

    private String text(Map<String, Object> t) {
        StringBuilder b = new StringBuilder(name(t)).append(s(t, "viaLine")).append(s(t, "station_name")).append(s(t, "line_name"));
        if (isLine(t)) for (Map<String, Object> st : stops(t)) b.append(s(st, "name"));
        return b.toString();
    }

    private int dist(Map<String, Object> t, Map<String, String> p) {
        double x = num(p.get("x")), y = num(p.get("y"));
        Map<String, Object> pt = isLine(t) ? stops(t).get(0) : t;
        return x <= 0 || y <= 0 ? 0 : (int) Math.hypot(i(pt, "x") - x, i(pt, "y") - y);
    }

    private boolean inCity(Map<String, Object> t, String name) {
        Map<String, Object> c = city(s(t, "city"));
        return name.isEmpty() || c != null && s(c, "name").replace("市", "").equals(name.replace("市", ""));
    }

    private Map<String, Object> city(String id) {
        for (Map<String, Object> c : cities) if (s(c, "id").equals(id)) return c;
        return null;
    }

    private Map<String, Object> activity(String uuid) {
        for (Map<String, Object> a : activities) if (s(a, "uuid").equals(uuid)) return a;
        return null;
    }

    /** A bus line or bus station task as BRMTaskModel(JSONObject) reads it. */
    private Map<String, Object> busJson(Map<String, Object> t, Map<String, String> p) {
        boolean line = isLine(t);
        List<Map<String, Object>> st = line ? stops(t) : null;
        String name = name(t), start = line ? s(st.get(0), "name") : name, end = line ? s(st.get(st.size() - 1), "name") : name;
        Map<String, Object> a = activity(s(t, "bonus")), up = map(t.get("up"));
        Map<String, Object> j = obj("id", s(t, "id"), "name", name, "start", start, "end", end, "stopCount", line ? st.size() : 1,
                "score", i(t, "score"), "money", cents(i(t, "score")), "distance", dist(t, p), "tag", i(t, "tag"), "status", i(t, "status"),
                "claimTime", s(t, "claimTime"), "uploadTime", s(t, "uploadTime"), "auditTime", s(t, "auditTime"), "auditNote", s(t, "auditNote"),
                "expTime", s(t, "expTime"), "type", line ? 1 : 2, "isLineError", i(t, "isLineError"), "priorityLevel", s(t, "priority"),
                "bonus_name", a == null ? "" : s(a, "name"), "lineName", line ? name + "(" + start + "-" + end + ")" : s(t, "viaLine"));
        if (line) {
            j.put("position_x", s(st.get(0), "x"));
            j.put("position_y", s(st.get(0), "y"));
            j.put("stops", stopsJson(st));
            j.put("task_line_geos", geos(st));
            if (up != null && up.containsKey("task_name")) j.put("rename", up.get("task_name"));
        } else {
            j.put("viaLine", s(t, "viaLine"));
            j.put("stationType", i(t, "stationType"));
            j.put("position_x", s(t, "x"));
            j.put("position_y", s(t, "y"));
            if (up != null && up.containsKey("station_pics")) {
                j.put("bus_station_picture", urls(up.get("station_pics")));
                j.put("bus_stop_picture", urls(up.get("stop_pics")));
                j.put("bus_station_position", up.get("bus_station_position"));
                j.put("bus_type", up.get("bus_type"));
                j.put("rename", up.get("name"));
                j.put("memo", up.get("memo"));
            }
        }
        if (i(t, "pack") != 0) packFields(j, packs.get(i(t, "pack")));
        return j;
    }

    private Map<String, Object> packRow(Map<String, Object> pk, Map<String, String> p) {
        List<Map<String, Object>> ms = members(pk);
        Map<String, Object> j = busJson(ms.get(0), p);
        int score = 0;
        for (Map<String, Object> m : ms) score += i(m, "score");
        j.put("id", "P" + pk.get("id"));
        j.put("name", s(pk, "name"));
        j.put("lineName", s(pk, "name"));
        j.put("end", busJson(ms.get(ms.size() - 1), p).get("end"));
        j.put("score", score);
        j.put("money", cents(score));
        return j;
    }

    private void packFields(Map<String, Object> j, Map<String, Object> pk) {
        List<Map<String, Object>> ms = members(pk);
        int score = 0, done = 0;
        for (Map<String, Object> m : ms) {
            score += i(m, "score");
            if (i(m, "status") >= 2) done++;
        }
        j.put("packId", i(pk, "id"));
        j.put("packName", s(pk, "name"));
        j.put("taskCount", ms.size());
        j.put("packCompletePer", done * 100 / ms.size() + "%");
        j.put("packBaseScore", score);
        j.put("packBonusScore", i(pk, "bonus_score"));
        j.put("packStartName", isLine(ms.get(0)) ? s(stops(ms.get(0)).get(0), "name") : name(ms.get(0)));
        Map<String, Object> last = ms.get(ms.size() - 1);
        j.put("packEndName", isLine(last) ? s(stops(last).get(stops(last).size() - 1), "name") : name(last));
        j.put("isUrgent", i(pk, "urgent"));
    }

    /** A subway task as BRMTaskModel(JSONObject, true) reads it. */
    private Map<String, Object> subJson(Map<String, Object> t, Map<String, String> p) {
        List<String> gates = new ArrayList<>(), ids = new ArrayList<>();
        List<Object> pos = new ArrayList<>();
        for (Map<String, Object> g : maps(t.get("gates"))) {
            gates.add(s(g, "name"));
            ids.add(s(g, "id"));
            pos.add(obj("s_x", i(g, "x"), "s_y", i(g, "y"), "connect_geom", s(g, "connect_geom"), "indoor", s(g, "indoor"), "name", s(g, "connect_name")));
        }
        Map<String, Object> up = map(t.get("up"));
        return obj("id", s(t, "id"), "line_name", s(t, "line_name"), "station_id", s(t, "station_id"), "station_name", s(t, "station_name"),
                "transfer_type", s(t, "transfer_type"), "transfer_memo", s(t, "transfer_memo"), "transfer_line_name", s(t, "transfer_line_name"),
                "gates", String.join(";", gates), "gates_id", String.join(";", ids), "gate_position", pos, "score", s(t, "score"),
                "distance", dist(t, p), "createTime", s(t, "createTime"), "claimTime", s(t, "claimTime"), "auditTime", s(t, "auditTime"),
                "uploadTime", s(t, "uploadTime"), "status", i(t, "status"), "type", i(t, "type"),
                "content", obj("station_geos", obj("s_x", i(t, "x"), "s_y", i(t, "y"))), "auditNote", s(t, "auditNote"),
                "expTime", s(t, "expTime"), "collect_file", up == null ? "" : url(s(up, "collect_file")), "upload_ticket_price", i(t, "upload_ticket_price"));
    }

    /**
     * What an uploaded bus line gives back for re-collecting: its photos and notes, and the track and
     * the collected stops read back from the trail file.
     */
    private Map<String, Object> recollectJson(Map<String, Object> t, Map<String, Object> up, Map<String, String> p)
            throws IOException, GeneralSecurityException {
        Map<String, Object> j = busJson(t, p), mid = new LinkedHashMap<>();
        for (Object rel : list(up.get("m_pic[]"))) mid.put(new File(String.valueOf(rel)).getName().replaceAll("\\.[^.]*$", ""), url(String.valueOf(rel)));
        j.put("startPic", urls(up.get("s_pic[]")));
        j.put("endPic", urls(up.get("e_pic[]")));
        j.put("middlePic", mid);
        j.put("middleKey", String.join(",", mid.keySet()));
        j.put("price_time_pictures", urls(up.get("price_time_pictures[]")));
        j.put("refund_picture", urls(up.get("refund_picture[]")));
        j.put("startPrice", s(up, "start_price"));
        j.put("price_time_note", s(up, "price_time_note"));
        j.put("line_note", s(up, "line_note"));
        j.put("taskName", up.containsKey("task_name") ? s(up, "task_name") : s(j, "name"));
        j.put("updateTime", s(t, "uploadTime"));
        List<Object> stops = new ArrayList<>(), track = new ArrayList<>();
        Cipher cipher = decrypter(keyMaterial);
        for (String row : Files.readAllLines(new File(dir, String.valueOf(list(up.get("trail")).get(0))).toPath())) {
            if (row.isEmpty()) continue;
            String[] f = new String(cipher.doFinal(Base64.getUrlDecoder().decode(row)), StandardCharsets.UTF_8).split(",");
            if ("line".equals(f[4])) track.add(obj("r_x", n(f[1]), "r_y", n(f[2]), "radius", n(f[3]), "time", f[0]));
            else stops.add(obj("r_name", f[10], "r_x", n(f[1]), "r_y", n(f[2]), "r_time", f[0], "r_note", f[9], "r_status", n(f[11])));
        }
        j.put("r_stops", stops);
        j.put("usertask_line_geos", track);
        return j;
    }

    /** Decrypts lines of a trail file as the app's AES encrypts them: AES/CBC with the key and IV handed out by qt=sdlkf (URL-safe Base64 around it). */
    private static Cipher decrypter(String keyMaterial) throws GeneralSecurityException {
        String[] ki = keyAndIv(keyMaterial);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ki[0].getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(ki[1].getBytes(StandardCharsets.UTF_8)));
        return c;
    }

    /** The key and IV that BRMAccountModel.setIAndK reads out of key material (see keyMaterial). */
    private static String[] keyAndIv(String m) {
        StringBuilder h = new StringBuilder(m.substring(0, m.length() - 1)), d = new StringBuilder();
        char first = h.charAt(0);
        h.setCharAt(0, h.charAt(h.length() - 1));
        h.setCharAt(h.length() - 1, first);
        for (int k = 0; k + 1 < h.length(); k += 2) d.append((char) Integer.parseInt(h.substring(k, k + 2), 16));
        String all = d.toString().toLowerCase();
        int start = 9 - (m.charAt(m.length() - 1) - '0');
        char[] iv = new StringBuilder(all.substring(start, start + 16)).reverse().toString().toCharArray();
        char[] key = all.substring(all.length() - (29 - start), all.length() - (13 - start)).toCharArray();
        for (int a = 0, b = 0; a < iv.length && b < key.length; ) {
            if (Character.isDigit(iv[a]) && Character.isDigit(key[b])) {
                char x = iv[a];
                iv[a++] = key[b];
                key[b++] = x;
            } else if (!Character.isDigit(iv[a])) a++;
            else b++;
        }
        return new String[]{new String(key).toUpperCase(), new String(iv)};
    }

    private List<Object> stopsJson(List<Map<String, Object>> st) {
        List<Object> r = new ArrayList<>();
        for (Map<String, Object> x : st) r.add(obj("s_name", s(x, "name"), "s_x", i(x, "x"), "s_y", i(x, "y")));
        return r;
    }

    private List<Object> geos(List<Map<String, Object>> st) {
        List<Object> r = new ArrayList<>();
        for (Map<String, Object> x : st) r.add(obj("s_x", i(x, "x"), "s_y", i(x, "y")));
        return r;
    }

    private Map<String, Object> actJson(Map<String, Object> a) {
        String now = time(0);
        int[] r = rates(s(a, "uuid"), null);
        Map<String, Object> j = new LinkedHashMap<>(a);
        j.put("status", now.compareTo(s(a, "start_time")) < 0 ? 0 : now.compareTo(s(a, "end_time") + " 23:59:59") > 0 ? 2 : 1);
        j.put("task_count", r[0]);
        j.put("real_completion_rate", r[1]);
        j.put("real_pass_rate", r[2]);
        return j;
    }

    /** {tasks, uploaded %, passed % of audited} over an activity's tasks, or one user's share of them. */
    private int[] rates(String uuid, String uname) {
        int all = 0, up = 0, audited = 0, pass = 0;
        for (Map<String, Object> t : tasks.values()) {
            if (!uuid.equals(t.get("bonus")) || uname != null && !uname.equals(t.get("owner"))) continue;
            int st = i(t, "status");
            all++;
            if (st >= 2) up++;
            if (st >= 3) audited++;
            if (st == 3) pass++;
        }
        return new int[]{all, all == 0 ? 0 : up * 100 / all, audited == 0 ? 0 : pass * 100 / audited};
    }

    // ---------------------------------------------------------------- files

    private List<Object> save(List<Object[]> parts, String folder) throws IOException {
        List<Object> rels = new ArrayList<>();
        if (parts != null) for (Object[] part : parts) {
            String rel = folder + "/" + String.valueOf(part[0]).replaceAll("[^\\w.\\-]", "_");
            write(rel, (byte[]) part[1]);
            rels.add(rel);
        }
        return rels;
    }

    private void write(String rel, byte[] data) throws IOException {
        File file = new File(dir, rel);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private static void del(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) del(k);
        f.delete();
    }

    private String url(String rel) {
        return "http://127.0.0.1:" + port + "/file/" + rel;
    }

    private String urls(Object rels) {
        List<String> r = new ArrayList<>();
        for (Object rel : list(rels)) r.add(url(String.valueOf(rel)));
        return String.join(",", r);
    }

    private static String mime(String name) {
        return name.endsWith(".apk") ? "application/vnd.android.package-archive" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".zip") ? "application/zip" : "application/octet-stream";
    }

    // ---------------------------------------------------------------- request bodies

    private static void form(String s, Map<String, String> p) throws UnsupportedEncodingException {
        if (s == null) return;
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) p.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
    }

    private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, List<Object[]>> f) {
        byte[] dash = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), sep = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = find(body, dash, 0);
        while (at >= 0 && at + dash.length + 1 < body.length && body[at + dash.length] != '-') {
            int h = at + dash.length + 2, d = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), h), end = d < 0 ? -1 : find(body, sep, d + 4);
            if (end < 0) return;
            String head = new String(body, h, d - h, StandardCharsets.UTF_8), name = attr(head, "name"), file = attr(head, "filename");
            byte[] data = Arrays.copyOfRange(body, d + 4, end);
            if (file == null) p.put(name, new String(data, StandardCharsets.UTF_8));
            else f.computeIfAbsent(name, k -> new ArrayList<>()).add(new Object[]{file, data});
            at = end + 2;
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int find(byte[] a, byte[] b, int from) {
        outer:
        for (int k = from; k <= a.length - b.length; k++) {
            for (int j = 0; j < b.length; j++) if (a[k + j] != b[j]) continue outer;
            return k;
        }
        return -1;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int r; (r = in.read(buf)) > 0; ) b.write(buf, 0, r);
        in.close();
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- small helpers

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object content) {
        return obj("errno", 0, "errinfo", "ok", "content", content);
    }

    private static Map<String, Object> err(int errno, String info) {
        return obj("errno", errno, "errinfo", info);
    }

    private static String q(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    private static String s(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v == null ? "" : String.valueOf(v);
    }

    private static int i(Map<String, Object> m, String k) {
        return (int) num(m == null ? null : m.get(k));
    }

    private static int n(String v) {
        return (int) num(v);
    }

    private static double num(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return v == null ? 0 : Double.parseDouble(v.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int ver(String v) {
        int r = 0;
        for (String part : v.split("\\.")) r = r * 100 + n(part);
        return r;
    }

    /** A task's reward as the app reads it: whole fen, 10 points to the yuan. */
    private static String cents(int score) {
        return String.valueOf(score * 10);
    }

    private static String money(int score) {
        return String.format(Locale.ROOT, "%.1f", score / 10.0);
    }

    private static List<String> names(String csv) {
        List<String> r = new ArrayList<>();
        for (String x : csv.split(",")) if (!x.isEmpty()) r.add(x);
        return r;
    }

    private static String time(double days) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(System.currentTimeMillis() + (long) (days * 86400000L)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o == null ? new ArrayList<Object>() : (List<Object>) o;
    }

    private static List<Map<String, Object>> maps(Object o) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Object x : list(o)) r.add(map(x));
        return r;
    }

    private static List<Object> page(List<?> rows, int page, int size) {
        if (size <= 0) return new ArrayList<Object>(rows);
        int from = Math.min(Math.max(page, 0) * size, rows.size());
        return new ArrayList<Object>(rows.subList(from, Math.min(from + size, rows.size())));
    }

    // ---------------------------------------------------------------- JSON

    private static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep);
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append(sep.equals("{") ? "{}" : "}");
        } else if (o instanceof Collection) {
            String sep = "[";
            for (Object x : (Collection<?>) o) {
                b.append(sep);
                write(b, x);
                sep = ",";
            }
            b.append(sep.equals("[") ? "[]" : "]");
        } else if (o == null || o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else {
            quote(b, o.toString());
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }

    /** Reads JSON text: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    ws();
                    String k = str();
                    ws();
                    i++;
                    m.put(k, value());
                    ws();
                } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') return str();
            int start = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String w = s.substring(start, i);
            if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
            if (w.equals("null")) return null;
            return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : Double.valueOf(w);
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private String str() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                c = s.charAt(i++);
                if (c == 'u') {
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
                }
            }
            return b.toString();
        }
    }
}
