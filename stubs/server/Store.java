package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quarera.utils.EncoderUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's otakuhouse backend: the in-memory state of the server replacement
 * (users, tokens, files, clubs, docs, comments, tags, events, the class tab's lists), filled from
 * the seed file and changed by the requests, and the JSON shapes the app's beans read from it.
 */
class Store {
    static final ObjectMapper JSON = new ObjectMapper();
    static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    static final String[] LEVEL_NAMES = {"新生", "见习宅", "宅", "资深宅", "宅达人", "宅王"};
    static final String[] LEVEL_COLORS = {"#99CC66", "#33CCCC", "#3399FF", "#9966FF", "#FF6699", "#FF9900"};

    static class User {
        String id, mobile, password, openId, platform, nickname, sex = "F", birthday = "", icon = "";
        String awardStatus = "N";
        long registerTime;
        int score;
    }

    static class Club {
        String id, name, desc = "", type = "NORMAL", typeRole = "PUBLIC", icon = "", bg = "", listBg;
        String creator, code;
        List<String> tags = new ArrayList<>();
        long createTime, updateTime, topStart, topEnd;
        int topNum, hotNum, version = 1;
        boolean frozen;
        Map<String, Long> marks = new LinkedHashMap<>();
    }

    static class Doc {
        String id, clubId = "", creator, updateUser, name = "", content = "", contentType = "normal";
        List<String> images = new ArrayList<>();
        long createTime, updateTime, topTime;
        int version = 1, shares;
        boolean deleted, hidden;
        Set<String> nices = new LinkedHashSet<>();
    }

    static class Comment {
        String id, docId, from, to, content;
        long createTime;
        boolean deleted;
    }

    static class Tag {
        String id, docId, name;
        Set<String> plus = new LinkedHashSet<>();
    }

    static class Event {
        String id, name, type, typeColor, desc = "", icon = "", clubId = "", docId, creator = "";
        boolean page, recommend;
        List<String> types = new ArrayList<>();
        long begin, end, createTime, updateTime;
        int hotSize, chapters = -1, version = 1;
        Map<String, Long> marks = new LinkedHashMap<>();
    }

    static class FileData {
        byte[] bytes;
        int w, h;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, String> uploadTokens = new HashMap<>();
    final Map<String, FileData> files = new HashMap<>();
    final Map<String, Club> clubs = new LinkedHashMap<>();
    final Map<String, Doc> docs = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final Map<String, Tag> tags = new LinkedHashMap<>();
    final Map<String, Event> events = new LinkedHashMap<>();
    final Map<String, Integer> niceDay = new HashMap<>();
    final Map<String, Integer> tsukkomiNext = new HashMap<>();
    final Map<String, String> typeColors = new HashMap<>();
    final Map<String, String> cities = new HashMap<>();
    final Map<String, String> pages = new HashMap<>();
    final List<JsonNode> banners = new ArrayList<>(), news = new ArrayList<>();
    final List<String> hotKeywords = new ArrayList<>();
    final Map<String, List<String>> tsukkomi = new LinkedHashMap<>();
    final List<String[]> reports = new ArrayList<>();
    JsonNode rookieGuide;
    private int seq = 1000;

    String nextId(String prefix) {
        return prefix + (++seq);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static String time(long ms) {
        return ms <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    /** Parses the client's "yyyy-MM-dd" dates; the day's start in local time. */
    static long date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text).getTime();
        } catch (Exception e) {
            throw new ApiError("ERR_PARAM");
        }
    }

    /** Seed times relative to today: "-2" is two days before now, "+3 19:30" three days on at 19:30. */
    static long relative(String spec) {
        String[] parts = spec.trim().split(" ");
        int days = Integer.parseInt(parts[0].replace("+", ""));
        if (parts.length == 1) {
            return now() + days * DAY;
        }
        Calendar c = Calendar.getInstance();
        String[] hm = parts[1].split(":");
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    // ---------------------------------------------------------------- seed

    void load(InputStream in) throws IOException {
        JsonNode seed = JSON.readTree(in);
        for (Iterator<Map.Entry<String, JsonNode>> it = seed.path("images").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            JsonNode v = e.getValue();
            FileData f = new FileData();
            f.w = v.get(0).asInt();
            f.h = v.get(1).asInt();
            f.bytes = Images.png(f.w, f.h, v.get(2).asText());
            files.put(e.getKey(), f);
        }
        for (JsonNode n : seed.path("users")) {
            User u = new User();
            u.id = n.path("id").asText();
            u.mobile = n.path("mobile").asText(null);
            u.password = u.mobile == null ? null : EncoderUtils.MD5(n.path("password").asText());
            u.openId = n.path("open_id").asText(null);
            u.platform = n.path("platform").asText(null);
            u.nickname = n.path("nickname").asText();
            u.sex = n.path("sex").asText("F");
            u.birthday = n.path("birthday").asText("");
            u.icon = n.path("icon").asText("");
            u.score = n.path("score").asInt();
            u.awardStatus = n.path("award_status").asText("N");
            u.registerTime = relative(n.path("registered").asText("-100"));
            users.put(u.id, u);
        }
        for (JsonNode n : seed.path("clubs")) {
            Club c = new Club();
            c.id = n.path("id").asText();
            c.name = n.path("name").asText();
            c.desc = n.path("desc").asText("");
            c.type = n.path("type").asText("NORMAL");
            c.typeRole = n.path("type_role").asText("PUBLIC");
            for (JsonNode t : n.path("tags")) {
                c.tags.add(t.asText());
            }
            c.icon = n.path("icon").asText("");
            c.bg = n.path("bg").asText("");
            c.listBg = "OFFICE".equals(c.type) ? n.path("list_bg").asText(c.bg) : null;
            c.creator = n.path("create_user").asText();
            c.code = n.path("code").asText(null);
            c.createTime = c.updateTime = relative(n.path("created").asText("-30"));
            if (n.has("top")) {
                c.topStart = relative(n.get("top").get(0).asText());
                c.topEnd = relative(n.get("top").get(1).asText());
                c.topNum = n.path("top_num").asInt(1);
            }
            c.hotNum = n.path("hot_num").asInt();
            for (JsonNode m : n.path("marks")) {
                c.marks.put(m.asText(), c.createTime);
            }
            clubs.put(c.id, c);
        }
        for (JsonNode n : seed.path("docs")) {
            Doc d = newDoc(n.path("id").asText(), n.path("club_id").asText(), n.path("create_user").asText(),
                    relative(n.path("created").asText("-1")));
            d.name = n.path("name").asText("");
            d.content = n.path("content").asText("");
            for (JsonNode i : n.path("images")) {
                d.images.add(i.asText());
            }
            for (JsonNode u : n.path("nices")) {
                d.nices.add(u.asText());
            }
            if (n.path("top").asBoolean()) {
                d.topTime = d.createTime;
            }
            for (JsonNode t : n.path("tags")) {
                Tag tag = addTag(d, t.path("name").asText());
                for (JsonNode u : t.path("plus")) {
                    tag.plus.add(u.asText());
                }
            }
        }
        for (JsonNode n : seed.path("comments")) {
            addComment(n.path("doc_id").asText(), n.path("from").asText(), n.path("to").asText(""),
                    n.path("content").asText(), relative(n.path("created").asText("-1")));
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = seed.path("type_colors").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            typeColors.put(e.getKey(), e.getValue().asText());
        }
        for (JsonNode n : seed.path("events")) {
            Event e = new Event();
            e.id = n.path("id").asText();
            e.name = n.path("name").asText();
            e.type = n.path("type").asText();
            e.typeColor = typeColors.containsKey(e.type) ? typeColors.get(e.type) : "#33CCCC";
            e.desc = n.path("desc").asText("");
            e.icon = n.path("icon").asText("");
            e.clubId = n.path("club_id").asText("");
            e.begin = relative(n.path("begin").asText());
            e.end = relative(n.path("end").asText());
            e.createTime = e.updateTime = Math.min(e.begin, now()) - 7 * DAY;
            for (JsonNode t : n.path("types")) {
                e.types.add(t.asText());
            }
            e.recommend = n.path("recommend").asBoolean();
            e.hotSize = n.path("hot_size").asInt();
            e.page = n.path("page").asBoolean();
            e.chapters = n.path("chapters").asInt(-1);
            for (JsonNode m : n.path("marks")) {
                e.marks.put(m.asText(), e.createTime);
            }
            Doc d = newDoc(nextId("d"), e.clubId, "", e.createTime);
            d.name = e.name;
            d.content = e.desc;
            d.hidden = true;
            e.docId = d.id;
            events.put(e.id, e);
        }
        for (JsonNode n : seed.path("banners")) {
            banners.add(n);
        }
        for (JsonNode n : seed.path("news")) {
            ObjectNode o = JSON.createObjectNode();
            o.put("id", nextId("n"));
            o.put("title", n.path("title").asText());
            o.put("content", n.path("content").asText());
            o.put("url", n.path("url").asText(""));
            o.put("create_time", time(relative(n.path("created").asText("-1"))));
            news.add(o);
        }
        for (JsonNode n : seed.path("hot_keywords")) {
            hotKeywords.add(n.asText());
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = seed.path("tsukkomi").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            List<String> lines = new ArrayList<>();
            for (JsonNode l : e.getValue()) {
                lines.add(l.asText());
            }
            tsukkomi.put(e.getKey(), lines);
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = seed.path("cities").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            cities.put(e.getKey(), e.getValue().asText());
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = seed.path("pages").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            pages.put(e.getKey(), e.getValue().asText());
        }
        rookieGuide = seed.path("rookie_guide");
    }

    Doc newDoc(String id, String clubId, String creator, long time) {
        Doc d = new Doc();
        d.id = id;
        d.clubId = clubId;
        d.creator = d.updateUser = creator;
        d.createTime = d.updateTime = time;
        docs.put(d.id, d);
        return d;
    }

    Tag addTag(Doc d, String name) {
        Tag t = new Tag();
        t.id = nextId("t");
        t.docId = d.id;
        t.name = name;
        tags.put(t.id, t);
        return t;
    }

    Comment addComment(String docId, String from, String to, String content, long time) {
        Comment m = new Comment();
        m.id = nextId("m");
        m.docId = docId;
        m.from = from;
        m.to = to;
        m.content = content;
        m.createTime = time;
        comments.put(m.id, m);
        return m;
    }

    // ---------------------------------------------------------------- derived values

    long lastDocTime(Club c) {
        long t = 0;
        for (Doc d : docs.values()) {
            if (c.id.equals(d.clubId) && !d.deleted && !d.hidden) {
                t = Math.max(t, d.createTime);
            }
        }
        return t;
    }

    int docCount(Club c) {
        int n = 0;
        for (Doc d : docs.values()) {
            n += c.id.equals(d.clubId) && !d.deleted && !d.hidden ? 1 : 0;
        }
        return n;
    }

    int clubNices(Club c) {
        int n = 0;
        for (Doc d : docs.values()) {
            n += c.id.equals(d.clubId) && !d.deleted && !d.hidden ? d.nices.size() : 0;
        }
        return n;
    }

    int clubComments(Club c) {
        int n = 0;
        for (Doc d : docs.values()) {
            n += c.id.equals(d.clubId) && !d.deleted && !d.hidden ? commentCount(d) : 0;
        }
        return n;
    }

    int commentCount(Doc d) {
        int n = 0;
        for (Comment m : comments.values()) {
            n += d.id.equals(m.docId) && !m.deleted ? 1 : 0;
        }
        return n;
    }

    int userNices(User u) {
        int n = 0;
        for (Doc d : docs.values()) {
            n += u.id.equals(d.creator) && !d.deleted ? d.nices.size() : 0;
        }
        return n;
    }

    boolean isTop(Club c) {
        long t = now();
        return c.topNum > 0 && c.topStart <= t && t <= c.topEnd;
    }

    // ---------------------------------------------------------------- shapes

    ObjectNode img(String key) {
        ObjectNode o = JSON.createObjectNode();
        FileData f = key == null ? null : files.get(key);
        o.put("name", key == null ? "" : key);
        o.put("w", f == null ? 0 : f.w);
        o.put("h", f == null ? 0 : f.h);
        return o;
    }

    ObjectNode level(User u) {
        int v = Math.min(LEVEL_NAMES.length, 1 + u.score / 100);
        ObjectNode o = JSON.createObjectNode();
        o.put("value", v);
        o.put("name", LEVEL_NAMES[v - 1]);
        o.put("color", LEVEL_COLORS[v - 1]);
        o.put("score", u.score);
        o.put("score_end", v * 100);
        return o;
    }

    /** The short user object inside docs and comments; an unknown id gives empty fields. */
    ObjectNode userBrief(String id) {
        User u = id == null ? null : users.get(id);
        ObjectNode o = JSON.createObjectNode();
        o.put("id", u == null ? "" : u.id);
        o.put("nickname", u == null ? "" : u.nickname);
        o.set("icon", img(u == null ? "" : u.icon));
        o.set("level", u == null ? level(new User()) : level(u));
        return o;
    }

    ObjectNode user(User u) {
        ObjectNode o = JSON.createObjectNode();
        o.put("id", u.id);
        o.put("nickname", u.nickname);
        o.put("sex", u.sex);
        o.put("birthday", u.birthday);
        o.put("register_time", time(u.registerTime));
        o.set("icon", img(u.icon));
        o.set("level", level(u));
        o.put("score", u.score);
        o.put("nice_sum", userNices(u));
        o.put("award_status", u.awardStatus);
        return o;
    }

    ObjectNode club(Club c, String caller) {
        boolean marked = caller != null && c.marks.containsKey(caller);
        ObjectNode o = JSON.createObjectNode();
        o.put("id", c.id);
        o.put("name", c.name);
        o.put("desc", c.desc);
        o.put("type", c.type);
        o.put("type_role", c.typeRole);
        ArrayNode t = o.putArray("tags");
        for (String s : c.tags) {
            t.add(s);
        }
        o.set("icon", img(c.icon));
        o.set("bg", img(c.bg));
        if (c.listBg != null) {
            o.set("list_bg", img(c.listBg));
        }
        o.put("create_user", c.creator);
        o.put("create_time", time(c.createTime));
        o.put("update_time", time(c.updateTime));
        o.put("last_doc_time", time(lastDocTime(c)));
        o.put("mark_status", marked ? "Y" : "N");
        o.put("mark_sum", c.marks.size());
        o.put("doc_sum", docCount(c));
        o.put("nice_sum", clubNices(c));
        o.put("top_status", isTop(c) ? "Y" : "N");
        o.put("top_start_time", time(c.topStart));
        o.put("top_end_time", time(c.topEnd));
        o.put("top_num", c.topNum);
        o.put("hot_num", c.hotNum);
        o.put("frozen_status", c.frozen ? "Y" : "N");
        o.put("version", 2 * c.version + (marked ? 1 : 0));
        return o;
    }

    ArrayNode tagList(Doc d, String caller) {
        ArrayNode a = JSON.createArrayNode();
        for (Tag t : tags.values()) {
            if (t.docId.equals(d.id)) {
                ObjectNode o = a.addObject();
                o.put("tag_id", t.id);
                o.put("tag_name", t.name);
                o.put("plus_num", t.plus.size());
                o.put("plus_flag", caller != null && t.plus.contains(caller) ? "Y" : "N");
                o.put("doc_id", d.id);
            }
        }
        return a;
    }

    ObjectNode doc(Doc d, String caller) {
        Club c = clubs.get(d.clubId);
        boolean niced = caller != null && d.nices.contains(caller);
        ObjectNode o = JSON.createObjectNode();
        o.put("id", d.id);
        o.put("name", d.name);
        o.put("club_id", d.clubId);
        o.put("club_name", c == null ? "" : c.name);
        o.put("club_type", c == null ? "NORMAL" : c.type);
        o.put("club_type_role", c == null ? "PUBLIC" : c.typeRole);
        o.put("content", d.content);
        o.put("content_type", d.contentType);
        o.put("create_time", time(d.createTime));
        o.put("comment_sum", commentCount(d));
        o.put("nice_sum", d.nices.size());
        ArrayNode images = o.putArray("images");
        for (String key : d.images) {
            images.add(img(key));
        }
        o.put("nice_status", niced ? "Y" : "N");
        o.set("tag_list", tagList(d, caller));
        o.set("create_user", userBrief(d.creator));
        o.put("vote_num", 0);
        o.put("vote_choices", "");
        o.put("vote_status", "N");
        o.put("vedio_url", "");
        o.put("url", "pages/doc_" + d.id + ".html");
        o.put("frozen_status", d.deleted ? "Y" : "N");
        o.put("forzen_time", "");
        o.put("share_status", c != null && "PRIVATE".equals(c.typeRole) ? "N" : "Y");
        o.put("top_status", d.topTime > 0 ? "Y" : "N");
        o.put("update_user", d.updateUser);
        o.put("update_time", time(d.updateTime));
        o.put("version", 2 * d.version + (niced ? 1 : 0));
        return o;
    }

    /** A doc in the classroom list: the "doc_" keys of DocBean's prefixed reader. */
    ObjectNode classDoc(Doc d, String caller) {
        ObjectNode full = doc(d, caller);
        Club c = clubs.get(d.clubId);
        User u = users.get(d.creator);
        ObjectNode o = JSON.createObjectNode();
        o.put("data_type", "DOC");
        o.put("data_recommend_status", d.topTime > 0 ? "Y" : "N");
        for (String k : new String[]{"id", "name", "club_id", "club_name", "content", "content_type",
                "create_time", "nice_sum", "club_type", "club_type_role", "nice_status"}) {
            o.set("doc_" + k, full.get(k));
        }
        o.put("doc_club_create_user", c == null ? "" : c.creator);
        o.put("doc_create_user", d.creator);
        ArrayNode images = o.putArray("doc_images");
        for (String key : d.images) {
            ObjectNode i = img(key);
            images.addObject().put("filename", key).put("width", i.get("w").asInt()).put("height", i.get("h").asInt());
        }
        ObjectNode icon = img(u == null ? "" : u.icon);
        o.put("doc_create_user_nickname", u == null ? "" : u.nickname);
        o.put("doc_create_user_icon", icon.get("name").asText());
        o.put("doc_create_user_icon_width", icon.get("w").asInt());
        o.put("doc_create_user_icon_height", icon.get("h").asInt());
        ObjectNode level = level(u == null ? new User() : u);
        o.put("doc_create_user_level", level.get("value").asInt());
        o.put("doc_create_user_level_color", level.get("color").asText());
        o.put("doc_create_user_level_name", level.get("name").asText());
        o.set("doc_tag_list", full.get("tag_list"));
        for (String k : new String[]{"comment_sum", "vote_num", "vote_choices", "vote_status", "vedio_url", "url",
                "frozen_status", "forzen_time", "share_status", "top_status", "update_user", "update_time", "version"}) {
            o.set(k, full.get(k));
        }
        return o;
    }

    /** A club in the classroom list: the club keys with the prefix "club_". */
    ObjectNode classClub(Club c, String caller) {
        ObjectNode o = JSON.createObjectNode();
        o.put("data_type", "CLUB");
        o.put("data_recommend_status", isTop(c) ? "Y" : "N");
        for (Iterator<Map.Entry<String, JsonNode>> it = club(c, caller).fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            o.set("club_" + e.getKey(), e.getValue());
        }
        return o;
    }

    ObjectNode comment(Comment m) {
        ObjectNode o = JSON.createObjectNode();
        Doc d = docs.get(m.docId);
        o.put("id", m.id);
        o.put("content", m.content);
        o.put("doc_id", m.docId);
        o.put("club_id", d == null ? "" : d.clubId);
        o.put("create_time", time(m.createTime));
        o.put("frozen_status", m.deleted ? "Y" : "N");
        o.put("frozen_time", "");
        o.set("user_from", userBrief(m.from));
        ObjectNode to = o.putObject("user_to");
        User u = m.to == null ? null : users.get(m.to);
        if (u != null) {
            to.put("id", u.id);
            to.put("nickname", u.nickname);
        }
        return o;
    }

    ObjectNode event(Event e, String caller) {
        boolean marked = caller != null && e.marks.containsKey(caller);
        ObjectNode o = JSON.createObjectNode();
        o.put("id", e.id);
        o.put("name", e.name);
        o.put("url", e.page ? "pages/event_" + e.id + ".html" : "");
        o.put("share_url", "pages/event_" + e.id + ".html");
        o.put("type", e.type);
        o.put("type_color", e.typeColor);
        o.put("desc", e.desc);
        o.put("doc_id", e.docId);
        o.put("chapter_num", e.chapters);
        o.set("icon", img(e.icon));
        o.put("begin_time", time(e.begin));
        o.put("end_time", time(e.end));
        o.put("end_status", e.end < now() ? "Y" : "N");
        o.put("hot_size", e.hotSize + e.marks.size());
        o.put("club_id", e.clubId);
        o.put("mark_status", marked ? "Y" : "N");
        ArrayNode types = o.putArray("types");
        for (String t : e.types) {
            types.addObject().put("type_id", t).put("type_name", t);
        }
        o.put("recommend_status", e.recommend ? "Y" : "N");
        o.put("create_user", e.creator);
        o.put("create_time", time(e.createTime));
        o.put("update_user", e.creator);
        o.put("update_time", time(e.updateTime));
        o.put("version", 2 * e.version + (marked ? 1 : 0));
        return o;
    }
}
