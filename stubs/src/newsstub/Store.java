// Stand-in for the news server, NOT the real server: in-memory state seeded from stubs/newsdata.json,
// answering the calls described in shared/server-protocol.md. Used only for local runs and tests.
package newsstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.stream.Collectors;

final class Store {
    static final class Group { int groupid; String grouptext, backcolor; }
    static final class User {
        int userid, rule; String username, password, name, family, email, phone, pin, imei, simid;
        List<Integer> insert = new ArrayList<>(), confirm = new ArrayList<>();
    }
    static final class News {
        int newsid, newsgroupid, state, rate; long publishedDate; boolean privateState;
        String pretitle, title, lead, context, userid, thumbnail;
        List<String> images = new ArrayList<>(), videos = new ArrayList<>();
        Map<String, Integer> opinions = new HashMap<>();  // the last like form of each userid
    }
    static final class Comment { int commentid, newsid, state; String postedBy, context, publishDate; }
    static final class Seed { List<Group> groups; List<User> users; List<News> news; List<Comment> comments; }
    static final class Part { String name, filename; byte[] data; }

    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom rnd = new SecureRandom();
    private final Set<String> codes = new HashSet<>();
    private final Seed seed;
    private final String base;
    final Path uploads;
    private int uploadSeq;

    Store(Path seedFile, String base, Path uploads) throws IOException {
        seed = gson.fromJson(Files.readString(seedFile, StandardCharsets.UTF_8), Seed.class);
        this.base = base;
        this.uploads = uploads;
    }

    /** The reply body for one call, or null for an unknown fnname. */
    synchronized String call(String fn, Map<String, String> p, List<Part> files) throws IOException {
        switch (fn == null ? "" : fn.trim()) {
            case "check": return check(p) ? newCode() : "e1";
            case "hs": return "1";
            case "getallnewsgroup":
                if (!codeOk(p)) return "";
                return json(seed.groups.stream().map(g -> map("groupid", g.groupid, "grouptext", g.grouptext,
                        "backcolor", g.backcolor, "newcount",
                        seed.news.stream().filter(n -> n.newsgroupid == g.groupid && n.state == 1).count())));
            case "getnewsbynewsgroup": {
                int id = num(p, "id", -1), start = Math.max(0, num(p, "start", 0)), limit = num(p, "limit", 0);
                int status = num(p, "status", -1);
                boolean login = num(p, "login", 0) == 1;
                return json(seed.news.stream()
                        .filter(n -> n.newsgroupid == id && (status == -1 || n.state == status) && (login || !n.privateState))
                        .sorted((a, b) -> b.newsid - a.newsid).skip(start).limit(limit > 0 ? limit : Long.MAX_VALUE)
                        .map(n -> map("newsid", n.newsid, "pretitle", n.pretitle, "title", n.title, "lead", n.lead,
                                "thumbnail", url(n.thumbnail), "newsgroupid", n.newsgroupid, "state", n.state)));
            }
            case "getnewsbyid": {
                News n = news(num(p, "id", -1));
                if (n == null) return "";
                return gson.toJson(map("newsid", n.newsid, "pretitle", n.pretitle, "title", n.title, "lead", n.lead,
                        "context", n.context, "publishedDate", n.publishedDate, "userid", n.userid,
                        "thumbnail", url(n.thumbnail), "imageurl", urls(n.images), "videourl", urls(n.videos),
                        "privateState", n.privateState, "rate", n.rate, "newsgroupid", n.newsgroupid, "state", n.state));
            }
            case "getnewscommentbyid": {
                int id = num(p, "id", -1);
                return json(seed.comments.stream().filter(c -> c.newsid == id).map(this::comment));
            }
            case "getcomments": {
                int gid = num(p, "groupid", -1);
                return json(seed.comments.stream().filter(c -> { News n = news(c.newsid); return n != null && n.newsgroupid == gid; })
                        .map(this::comment));
            }
            case "setusercomment": {
                News n = news(num(p, "newsid", -1));
                String text = p.get("comment");
                if (!codeOk(p) || n == null || text == null || text.trim().isEmpty()) return "0";
                Comment c = new Comment();
                c.commentid = seed.comments.stream().mapToInt(x -> x.commentid).max().orElse(0) + 1;
                c.newsid = n.newsid; c.state = 0; c.context = text; c.publishDate = Long.toString(now());
                User u = user(num(p, "userid", -1));
                c.postedBy = u != null ? u.username : p.getOrDefault("userid", "");
                seed.comments.add(c);
                return "1";
            }
            case "setusernews":
                if (p.containsKey("news") || !files.isEmpty()) return saveNews(p, files);
                News liked = news(num(p, "newsid", -1));
                if (liked == null) return "0";
                int how = num(p, "comment", 0);
                liked.rate += how == 1 ? 1 : how == 2 ? -1 : 0;
                liked.opinions.put(p.getOrDefault("userid", ""), how);
                return "1";
            case "changestatus": {
                News n = news(num(p, "newsid", -1));
                User u = user(num(p, "userid", -1));
                int f = num(p, "fn", 0);
                if (!codeOk(p) || n == null || u == null || f < 1 || f > 3 || !u.confirm.contains(n.newsgroupid)) return "0";
                n.state = new int[]{3, 1, 2}[f - 1];
                return newCode();
            }
            case "changecomment": {
                int id = num(p, "commentid", -1), st = num(p, "state", 0);
                Comment c = seed.comments.stream().filter(x -> x.commentid == id).findFirst().orElse(null);
                if (!codeOk(p) || c == null || st < 1 || st > 3) return "0";
                if (st == 1) seed.comments.remove(c); else c.state = st == 2 ? 1 : 2;
                return newCode();
            }
            case "mobilelogin": return login(p);
            case "mobileregister": return register(p);
            case "changepin": {
                String imei = p.get("imei");
                User u = imei == null ? null : seed.users.stream().filter(x -> imei.equals(x.imei)).findFirst().orElse(null);
                if (!check(p) || u == null) return "0";
                u.pin = p.getOrDefault("pin", "");
                return "1";
            }
            default: return null;
        }
    }

    private String saveNews(Map<String, String> p, List<Part> files) throws IOException {
        User u = user(num(p, "userid", -1));
        int id = num(p, "newsid", 0), gid = num(p, "newsgroupid", -1);
        News n = id > 0 ? news(id) : null;
        if (group(gid) == null && n != null) gid = n.newsgroupid;
        if (!codeOk(p) || u == null || group(gid) == null || !u.insert.contains(gid)) return "0";
        if (n == null) {
            n = new News();
            n.newsid = seed.news.stream().mapToInt(x -> x.newsid).max().orElse(0) + 1;
            n.state = 0; n.userid = Integer.toString(u.userid); n.publishedDate = now();
            n.pretitle = n.title = n.lead = n.context = "";
            seed.news.add(n);
        }
        n.newsgroupid = gid;
        n.pretitle = p.getOrDefault("pretitle", n.pretitle);
        n.title = p.getOrDefault("news", n.title);
        n.lead = p.getOrDefault("lead", n.lead);
        n.context = p.getOrDefault("context", n.context);
        if (p.containsKey("privateState")) n.privateState = "1".equals(p.get("privateState").trim());
        for (Part f : files) {
            String kind = f.name == null ? "" : f.name;
            if (!List.of("thumb", "image", "video", "audio").contains(kind)) continue;
            String safeName = f.filename.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
            String stored = "u" + (++uploadSeq) + "-" + (safeName.isEmpty() ? "file" : safeName);
            Files.write(uploads.resolve(stored), f.data);
            if (kind.equals("thumb")) n.thumbnail = stored;
            else if (kind.equals("image")) n.images.add(stored);
            else n.videos.add(stored);
        }
        return newCode();
    }

    private String login(Map<String, String> p) {
        String un = p.get("username"), pw = p.get("password"), imei = p.get("imei");
        if (un == null || pw == null || imei == null || p.get("code") == null || un.isEmpty() || pw.isEmpty())
            return userJson(1, null, un);
        if (!codeOk(p)) return userJson(5, null, un);
        User u = byName(un);
        if (u == null || !pw.equals(u.password)) return userJson(2, null, un);
        if (u.imei == null) { u.imei = imei; u.simid = p.get("simid"); return userJson(4, u, un); }
        return u.imei.equals(imei) ? userJson(0, u, un) : userJson(3, null, un);
    }

    private String register(Map<String, String> p) {
        String un = p.get("username");
        if (!codeOk(p)) return userJson(5, null, un);
        if (un == null || un.trim().isEmpty() || byName(un.trim()) != null) return userJson(2, null, un);
        User u = new User();
        u.userid = seed.users.stream().mapToInt(x -> x.userid).max().orElse(0) + 1;
        u.username = un.trim(); u.password = p.getOrDefault("password", ""); u.rule = 0;
        u.name = p.get("name"); u.family = p.get("family"); u.email = p.get("email"); u.phone = p.get("phone");
        u.imei = p.get("imei"); u.simid = p.get("simid");
        String pin = p.get("pin");
        boolean pinOk = pin != null && pin.matches("[0-9]{4}");
        u.pin = pinOk ? pin : null;
        seed.users.add(u);
        return userJson(pinOk ? 0 : 6, u, un);
    }

    /** str2 must equal functions.func{fn}() of str1, each started from result 0 (a copy of utils/functions.java). */
    private static boolean check(Map<String, String> p) {
        String s1 = p.get("str1"), s2 = p.get("str2");
        int fn = num(p, "fn", 0);
        if (s1 == null || s2 == null || fn < 1 || fn > 5) return false;
        int result = 0;
        for (char c : s1.toCharArray()) {
            switch (fn) {
                case 1: result += 27 * c - 4; break;
                case 2: result += (int) (c) + 13 - 6; break;
                case 3: result += 28 * c + 266; break;
                case 4: result += 11 * c + 5; break;
                default: result += 88 * c + 39;
            }
        }
        return Integer.toString(result).equals(s2.trim());
    }

    private String newCode() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 14; i++) b.append(ALNUM.charAt(rnd.nextInt(ALNUM.length())));
        codes.add(b.toString());
        return b.toString();
    }

    private boolean codeOk(Map<String, String> p) {
        String c = p.get("code");
        return c != null && codes.contains(c.trim());
    }

    private String userJson(int error, User u, String sentName) {
        return gson.toJson(map("error", error, "username", u != null ? u.username : sentName,
                "rule", u != null ? u.rule : 0, "userid", u != null ? u.userid : null,
                "newsgroupAvailableForInsert", u != null ? u.insert : List.of(),
                "newsgroupAvailableForConfirm", u != null ? u.confirm : List.of()));
    }

    private Map<String, Object> comment(Comment c) {
        News n = news(c.newsid);
        return map("commentid", c.commentid, "postedBy", c.postedBy, "state", c.state, "context", c.context,
                "publishDate", c.publishDate, "newsid", c.newsid, "newstitle", n == null ? null : n.title,
                "newsgroupid", n == null ? null : Integer.toString(n.newsgroupid));
    }

    private String url(String file) { return file == null ? null : file.startsWith("http") ? file : base + "media/" + file; }
    private List<String> urls(List<String> files) { return files.stream().map(this::url).collect(Collectors.toList()); }
    private News news(int id) { return seed.news.stream().filter(n -> n.newsid == id).findFirst().orElse(null); }
    private User user(int id) { return seed.users.stream().filter(u -> u.userid == id).findFirst().orElse(null); }
    private User byName(String n) { return seed.users.stream().filter(u -> u.username.equals(n)).findFirst().orElse(null); }
    private Group group(int id) { return seed.groups.stream().filter(g -> g.groupid == id).findFirst().orElse(null); }
    private String json(java.util.stream.Stream<?> items) { return gson.toJson(items.collect(Collectors.toList())); }
    private static long now() { return System.currentTimeMillis() / 1000; }

    private static int num(Map<String, String> p, String k, int dflt) {
        try { return Integer.parseInt(p.get(k).trim()); } catch (RuntimeException e) { return dflt; }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
