// A small working replacement for the jokes API server, which can't be had here: in memory, on 127.0.0.1.
package jokesapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import fi.iki.elonen.NanoHTTPD;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.MonthDay;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class JokesApiServer extends NanoHTTPD {
    /** The day history/list answers for; tests set one the data holds. */
    public volatile MonthDay today = MonthDay.now();
    private final File dir = Files.createTempDirectory("jokesapi").toFile();
    private final JSONObject data;
    private final List<JSONObject> users = new ArrayList<>(), jokes = new ArrayList<>(), comments = new ArrayList<>();
    private final Map<String, JSONObject> names = new HashMap<>();
    private final Map<String, String> passwds = new HashMap<>();
    private final long seed = new Random().nextLong();
    private int saved;

    public JokesApiServer(int port) throws IOException {
        super("127.0.0.1", port);
        try (InputStream in = JokesApiServer.class.getResourceAsStream("data.json")) {
            data = JSON.parseObject(in, JSONObject.class);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        JokesApiServer s = new JokesApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.start(SOCKET_READ_TIMEOUT, false);
        System.out.println(s.url());
    }

    @Override
    @SuppressWarnings("deprecation")
    public Response serve(IHTTPSession s) {
        try {
            Map<String, String> files = new HashMap<>();
            String ct = s.getHeaders().get("content-type");
            // Form fields are read in the request's charset, ASCII when none is given.
            if (ct != null && !ct.contains("charset")) s.getHeaders().put("content-type", ct + "; charset=UTF-8");
            if (s.getMethod() == Method.POST) s.parseBody(files);
            Map<String, String> q = new HashMap<>(s.getParms());
            // loopj's text fields have a Content-Type, so NanoHTTPD keeps them as nameless files ("" if empty).
            for (Map.Entry<String, String> e : files.entrySet())
                if (q.get(e.getKey()) == null) q.put(e.getKey(), e.getValue().isEmpty() ? "" : new String(Files.readAllBytes(new File(e.getValue()).toPath()), "UTF-8"));
            String u = s.getUri();
            if (u.startsWith("/files/")) return file(u.substring(7));
            Object r = u.startsWith("/api/") ? route(u.substring(5), q, files) : null;
            if (r == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", JSON.toJSONString(r));
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private synchronized JSONObject route(String p, Map<String, String> q, Map<String, String> f) throws IOException {
        int id = num(q, "id", 0), uid = num(q, "uid", 0), off = num(q, "offset", 0), lim = num(q, "limit", 10);
        String name = q.get("username");
        if (p.startsWith("joke/search/")) {
            String t = p.substring(12);
            return ok(page(newest().filter(j -> j.getString("content").contains(t)), off, lim));
        }
        switch (p) {
            case "user/register": {
                if (name == null || name.isEmpty() || q.get("passwd") == null) return err("请填写帐号和密码");
                if (names.containsKey(name)) return err("用户名已存在");
                JSONObject u = new JSONObject(true);
                u.put("id", users.size() + 1);
                u.put("nickname", name);
                users.add(u);
                names.put(name, u);
                passwds.put(name, q.get("passwd"));
                return ok(u);
            }
            case "user/login":
                return passwds.containsKey(name) && passwds.get(name).equals(q.get("passwd")) ? ok(names.get(name)) : err("帐号或密码错误");
            case "user/avatar": {
                JSONObject u = get(users, id);
                if (u == null || !f.containsKey("file")) return err("头像修改失败");
                u.put("avatar", save(q, f));
                return ok(u.get("avatar"));
            }
            case "joke/save": {
                if (get(users, uid) == null) return err("请先登录");
                JSONObject j = new JSONObject(true);
                j.put("id", jokes.size() + 1);
                j.put("uid", uid);
                j.put("content", q.getOrDefault("content", ""));
                if ("1".equals(q.get("type")) && f.containsKey("file")) j.put("pic", save(q, f));
                j.put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                for (String k : new String[]{"like", "low", "share", "comment"}) j.put(k, 0);
                jokes.add(j);
                return ok(withUser(j));
            }
            case "joke/list": {
                int pos = num(q, "pos", 0);
                Stream<JSONObject> s = newest();
                if (pos == 0) {
                    List<JSONObject> l = new ArrayList<>(jokes);
                    Collections.shuffle(l, new Random(seed));
                    s = l.stream();
                }
                if (pos == 1) s = s.sorted(Comparator.comparingInt((JSONObject j) -> -j.getIntValue("like")));
                if (pos == 2) s = s.filter(j -> j.get("pic") != null);
                return ok(page(s, off, lim));
            }
            case "joke/user":
                return ok(page(newest().filter(j -> j.getIntValue("uid") == uid), off, lim));
            case "joke/getCommentedJoke": {
                Set<Object> c = comments.stream().filter(x -> x.getIntValue("uid") == uid).map(x -> x.get("jid")).collect(Collectors.toSet());
                return ok(page(newest().filter(j -> c.contains(j.get("id"))), off, lim));
            }
            case "joke/get": {
                JSONObject j = get(jokes, id);
                return j == null ? err("段子不存在") : ok(withUser(j));
            }
            case "joke/like": case "joke/low": case "joke/share":
                return count(get(jokes, id), p.substring(5));
            case "joke/commentDing":
                return count(get(comments, id), "like");
            case "joke/comment": {
                JSONObject j = get(jokes, id);
                if (j == null || get(users, uid) == null) return err("评论失败");
                JSONObject c = new JSONObject(true);
                c.put("id", comments.size() + 1);
                c.put("jid", id);
                c.put("uid", uid);
                c.put("content", q.get("content"));
                c.put("like", 0);
                comments.add(c);
                count(j, "comment");
                return ok(withUser(c));
            }
            case "joke/comments":
                return ok(page(comments.stream().filter(c -> c.getIntValue("jid") == id), off, lim));
            case "jokeold/getType":
                return ok(data.getJSONArray("types").stream().skip(off).limit(lim).collect(Collectors.toList()));
            case "jokeold/list": {
                // Type 0 (the main screen opens the list without one) gives every type.
                int t = num(q, "type", 0);
                Map<Integer, String> titles = new HashMap<>();
                for (Object o : data.getJSONArray("types")) titles.put(((JSONObject) o).getInteger("id"), ((JSONObject) o).getString("title"));
                return ok(data.getJSONArray("jokeold").stream().map(o -> (JSONObject) o).filter(o -> t == 0 || o.getIntValue("type") == t)
                        .skip(off).limit(lim).map(o -> {
                            JSONObject c = o.clone();
                            c.put("type", titles.get(o.getInteger("type")));
                            return c;
                        }).collect(Collectors.toList()));
            }
            case "history/list":
                return ok(data.getJSONArray("history").stream().filter(h -> ("--" + ((JSONObject) h).getString("date").substring(5)).equals(today.toString())).collect(Collectors.toList()));
            case "history/get": case "knowledge/get": {
                JSONArray a = data.getJSONArray(p.substring(0, p.indexOf('/')));
                for (int i = 0; i < a.size(); i++) {
                    if (a.getJSONObject(i).getIntValue("id") != id) continue;
                    JSONObject h = a.getJSONObject(i).clone();
                    JSONObject pre = i > 0 ? a.getJSONObject(i - 1) : null, next = i + 1 < a.size() ? a.getJSONObject(i + 1) : null;
                    h.put("pre_id", pre == null ? 0 : pre.get("id"));
                    h.put("pre_title", pre == null ? null : pre.get("title"));
                    h.put("next_id", next == null ? 0 : next.get("id"));
                    h.put("next_title", next == null ? null : next.get("title"));
                    return ok(h);
                }
                return err("没有这一条");
            }
        }
        return null;
    }

    private Response file(String n) throws IOException {
        File f = new File(dir, n);
        if (n.contains("/") || !f.isFile()) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        String e = n.substring(n.lastIndexOf('.') + 1);
        String t = e.equals("png") ? "image/png" : e.equals("gif") ? "image/gif" : e.equals("jpg") || e.equals("jpeg") ? "image/jpeg" : "application/octet-stream";
        return newFixedLengthResponse(Response.Status.OK, t, new FileInputStream(f), f.length());
    }

    /** Copies the upload "file" (NanoHTTPD deletes its temp file); gives its new name. */
    private String save(Map<String, String> q, Map<String, String> f) throws IOException {
        String n = q.getOrDefault("file", ""), ext = n.substring(Math.max(0, n.lastIndexOf('.'))).toLowerCase();
        String name = "f" + (++saved) + (ext.matches("\\.[a-z0-9]{1,5}") ? ext : "");
        Files.copy(new File(f.get("file")).toPath(), new File(dir, name).toPath());
        return name;
    }

    private Stream<JSONObject> newest() {
        List<JSONObject> l = new ArrayList<>(jokes);
        Collections.reverse(l);
        return l.stream();
    }

    private List<JSONObject> page(Stream<JSONObject> s, int off, int lim) {
        return s.skip(off).limit(lim).map(this::withUser).collect(Collectors.toList());
    }

    private JSONObject withUser(JSONObject o) {
        JSONObject c = o.clone(), u = get(users, o.getIntValue("uid"));
        c.put("nickname", u.get("nickname"));
        c.put("avatar", u.get("avatar"));
        return c;
    }

    private static JSONObject count(JSONObject o, String k) {
        if (o == null) return err("不存在");
        o.put(k, o.getIntValue(k) + 1);
        return ok(o.get(k));
    }

    private static JSONObject get(List<JSONObject> l, int id) {
        return id > 0 && id <= l.size() ? l.get(id - 1) : null;
    }

    private static int num(Map<String, String> q, String k, int d) {
        try {
            return Integer.parseInt(q.get(k));
        } catch (NumberFormatException e) {
            return d;
        }
    }

    private static JSONObject ok(Object d) {
        JSONObject o = new JSONObject(true);
        o.put("status", 0);
        o.put("data", d);
        return o;
    }

    private static JSONObject err(String msg) {
        JSONObject o = new JSONObject(true);
        o.put("status", 1);
        o.put("msg", msg);
        return o;
    }
}
