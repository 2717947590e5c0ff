package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import server.Store.Club;
import server.Store.Comment;
import server.Store.Doc;
import server.Store.Event;
import server.Store.Tag;
import server.Store.User;

/**
 * Stand-in for the otakuhouse backend's logic: every query (Q), command (D/X) and account call
 * (id/op) the app sends, worked out on the Store. Callers hold the Store's lock.
 */
class Api {
    /** The one SMS code this replacement accepts (it sends no SMS). */
    static final String SMS_CODE = "123456";
    static final int NICE_PER_DAY = 30;
    static final int TOP_PER_CLUB = 3;
    static final int TAG_NAME_MAX = 15;
    static final int HOT_KEYWORDS_MAX = 40;
    /** The client's page size (OtakuBasic.LENGTH), for the one list it pages by last id. */
    static final int LENGTH = 20;

    final Store s;

    Api(Store s) {
        this.s = s;
    }

    /** The user a token names; null when there is none and none is needed. */
    User caller(String token, boolean needed) {
        User u = token == null || token.isEmpty() ? null : s.users.get(s.tokens.get(token));
        if (u == null && needed) {
            throw new ApiError(token == null || token.isEmpty() ? "ERR_ID_NOT_LOGIN" : "ERR_ID_TOKEN_INVALID");
        }
        return u;
    }

    static String id(User u) {
        return u == null ? null : u.id;
    }

    static String text(JsonNode p, String key) {
        String v = p.path(key).asText("").trim();
        if (v.isEmpty()) {
            throw new ApiError("ERR_PARAM");
        }
        return v;
    }

    static boolean matches(String key, String... fields) {
        if (key.isEmpty()) {
            return true;
        }
        for (String f : fields) {
            if (f != null && f.toLowerCase().contains(key.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /** One page (index = items the client holds, length = page size) of the list, as JSON. */
    static <T> ArrayNode page(List<T> items, JsonNode p, Function<T, JsonNode> shape) {
        int index = Math.max(0, p.path("index").asInt(0));
        int length = p.has("length") ? Math.max(0, p.path("length").asInt()) : items.size();
        ArrayNode a = Store.JSON.createArrayNode();
        for (int i = index; i < items.size() && i < index + length; i++) {
            a.add(shape.apply(items.get(i)));
        }
        return a;
    }

    static <T> List<T> select(Iterable<T> all, Predicate<T> keep, Comparator<T> order) {
        List<T> r = new ArrayList<>();
        for (T t : all) {
            if (keep.test(t)) {
                r.add(t);
            }
        }
        if (order != null) {
            Collections.sort(r, order);
        }
        return r;
    }

    Doc doc(JsonNode p) {
        Doc d = s.docs.get(p.path("doc_id").asText());
        if (d == null || d.deleted) {
            throw new ApiError("ERR_QUERY_NOT_FOUND");
        }
        return d;
    }

    Club club(JsonNode p) {
        Club c = s.clubs.get(p.path("club_id").asText());
        if (c == null || c.frozen) {
            throw new ApiError("ERR_QUERY_NOT_FOUND");
        }
        return c;
    }

    Event event(String id) {
        Event e = s.events.get(id);
        if (e == null) {
            throw new ApiError("ERR_QUERY_NOT_FOUND");
        }
        return e;
    }

    User user(String id) {
        User u = s.users.get(id);
        if (u == null) {
            throw new ApiError("ERR_QUERY_NOT_FOUND");
        }
        return u;
    }

    boolean visible(Doc d) {
        return !d.deleted && !d.hidden;
    }

    static final Comparator<Doc> NEWEST = (a, b) -> Long.compare(b.createTime, a.createTime);
    static final Comparator<Event> BY_BEGIN = (a, b) -> Long.compare(a.begin, b.begin);

    // ---------------------------------------------------------------- queries

    JsonNode query(String q, JsonNode p, String token, String base) {
        final User me = caller(token, false);
        final String my = id(me);
        Function<Doc, JsonNode> docShape = d -> s.doc(d, my);
        Function<Club, JsonNode> clubShape = c -> s.club(c, my);
        Function<Event, JsonNode> eventShape = e -> s.event(e, my);
        final long now = Store.now();
        switch (q) {
            case "CLUB_UPDATED_LIST":
                return page(select(s.docs.values(), this::visible, NEWEST), p, docShape);
            case "CLUB_DOC_LIST": {
                Club c = club(p);
                return page(select(s.docs.values(), d -> visible(d) && c.id.equals(d.clubId),
                        Comparator.comparing((Doc d) -> -d.topTime).thenComparing(NEWEST)), p, docShape);
            }
            case "USER_PUBLISHED_DOC_LIST": {
                String uid = caller(token, true).id;
                return page(select(s.docs.values(), d -> visible(d) && uid.equals(d.creator), NEWEST), p, docShape);
            }
            case "USER_TARGET_PUBLISHED_DOC_LIST": {
                String uid = user(p.path("user_id").asText()).id;
                return page(select(s.docs.values(), d -> visible(d) && uid.equals(d.creator), NEWEST), p, docShape);
            }
            case "DOC_LOAD":
                return s.doc(doc(p), my);
            case "DOC_NICE_LIST": {
                List<String> ids = new ArrayList<>(doc(p).nices);
                Collections.reverse(ids);
                return page(ids, p, uid -> s.user(s.users.get(uid)));
            }
            case "DOC_COMMENT_LIST": {
                Doc d = doc(p);
                return page(select(s.comments.values(), m -> !m.deleted && d.id.equals(m.docId),
                        Comparator.comparingLong((Comment m) -> m.createTime)), p, s::comment);
            }
            case "DOC_TAG_LIST":
                return s.tagList(doc(p), my);
            case "DOC_NICE_SUM":
                return IntNode.valueOf(doc(p).nices.size());
            case "DOC_COMMENT_SUM":
                return IntNode.valueOf(s.commentCount(doc(p)));
            case "MESSAGE_LOAD":
                return tsukkomi(p.path("role").asText(), my);
            case "TIMETABLE_UPDATED_LIST":
                return page(select(s.events.values(), e -> true,
                        (a, b) -> Long.compare(b.updateTime, a.updateTime)), p, eventShape);
            case "TIMETABLE_TIME_LIST":
            case "TIMETABLE_LIST":
            case "TIMETABLE_TIME_LIST_UNMARK":
            case "TIMETABLE_LIST_UNMARKED": {
                boolean marked = !q.contains("UNMARK");
                String uid = marked ? caller(token, true).id : my;
                long from = Store.date(text(p, q.startsWith("TIMETABLE_TIME") ? "beg_time" : "begin_time"));
                long to = Store.date(text(p, "end_time")) + Store.DAY;
                return page(select(s.events.values(), e -> e.begin < to && e.end >= from
                        && e.marks.containsKey(uid) == marked, BY_BEGIN), p, eventShape);
            }
            case "TIMETABLE_TYPE_LIST": {
                String type = p.path("type").asText("");
                boolean after = !"before".equals(p.path("before_after").asText());
                return page(select(s.events.values(), e -> (type.isEmpty() || type.equals(e.type))
                        && (e.end >= now) == after, after ? BY_BEGIN : BY_BEGIN.reversed()), p, eventShape);
            }
            case "TIMETABLE_RECOMMEND_LIST": {
                String type = p.path("type").asText("");
                return page(select(s.events.values(), e -> e.recommend && e.end >= now
                        && (type.isEmpty() || type.equals(e.type)), BY_BEGIN), p, eventShape);
            }
            case "TIMETABLE_MAKRED_LIST":
            case "TIMETABLE_MARKED_LIST": {
                String uid = caller(token, true).id;
                return page(select(s.events.values(), e -> e.marks.containsKey(uid), BY_BEGIN), p, eventShape);
            }
            case "TIMETABLE_CHAPTER_LIST":
                return chapters(event(p.path("summary_id").asText()), base);
            case "TIMETABLE_SEARCH": {
                String key = p.path("key").asText("").trim();
                return page(select(s.events.values(), e -> matches(key, e.name, e.desc, e.type,
                        String.join(" ", e.types)), BY_BEGIN.reversed()), p, eventShape);
            }
            case "USER_LOAD_SELF":
                return s.user(caller(token, true));
            case "USER_LOAD":
                return s.user(user(p.path("user_id").asText()));
            case "CLUB_TOP_LIST":
                return page(select(s.clubs.values(), c -> !c.frozen && s.isTop(c),
                        Comparator.comparingInt((Club c) -> c.topNum)), p, clubShape);
            case "CLUB_HOT_LIST":
                return page(select(s.clubs.values(), c -> !c.frozen && !s.isTop(c),
                        Comparator.comparingInt((Club c) -> -c.hotNum)), p, clubShape);
            case "USER_CLUB_LIST": {
                String uid = caller(token, true).id;
                return page(select(s.clubs.values(), c -> !c.frozen && uid.equals(c.creator), null), p, clubShape);
            }
            case "USER_MARKED_CLUB_LIST":
            case "USER_TARGET_CLUB_MARKED_LIST": {
                String uid = q.startsWith("USER_TARGET") ? user(p.path("user_id").asText()).id : caller(token, true).id;
                return page(select(s.clubs.values(), c -> !c.frozen && c.marks.containsKey(uid),
                        (a, b) -> Long.compare(b.marks.get(uid), a.marks.get(uid))), p, clubShape);
            }
            case "USER_TARGET_CLUB_MASTER_LIST": {
                String uid = user(p.path("user_id").asText()).id;
                return page(select(s.clubs.values(), c -> !c.frozen && uid.equals(c.creator), null), p, clubShape);
            }
            case "CLUB_LOAD":
                return s.club(club(p), my);
            case "CLUB_MEMBER_SUM":
                return IntNode.valueOf(club(p).marks.size() + 1);
            case "CLUB_MAKRED_SUM":
                return IntNode.valueOf(club(p).marks.size());
            case "CLUB_NICE_SUM":
                return IntNode.valueOf(s.clubNices(club(p)));
            case "CLUB_COMMENT_SUM":
                return IntNode.valueOf(s.clubComments(club(p)));
            case "CLUB_DOC_SUM":
                return IntNode.valueOf(s.docCount(club(p)));
            case "CLASSROOM_LIST":
                return page(classroom(my), p, n -> n);
            case "CLASSROOM_LIST_V1": {
                List<JsonNode> all = classroom(my);
                String last = p.path("pre_last_doc_id").asText("");
                int from = 0;
                for (int i = 0; i < all.size() && !last.isEmpty(); i++) {
                    if (last.equals(all.get(i).path("doc_id").asText())) {
                        from = i + 1;
                    }
                }
                ObjectNode r = Store.JSON.createObjectNode();
                r.set("list", page(all.subList(from, all.size()), Store.JSON.createObjectNode()
                        .put("length", LENGTH), n -> n));
                return r;
            }
            case "CLASSROOM_IMAGE_LIST":
                return page(s.banners, p, this::banner);
            case "CLASSROOM_NEWS_LIST":
                return page(s.news, p, n -> n);
            case "CLUB_MYSTERY": {
                String code = text(p, "code");
                for (Club c : s.clubs.values()) {
                    if (code.equals(c.code) && !c.frozen) {
                        return s.club(c, my);
                    }
                }
                throw new ApiError("ERR_QUERY_NOT_FOUND");
            }
            case "CLUB_HOT_KEYWORD_LIST": {
                ArrayNode a = Store.JSON.createArrayNode();
                for (int i = 0; i < s.hotKeywords.size() && i < HOT_KEYWORDS_MAX; i++) {
                    a.add(s.hotKeywords.get(i));
                }
                return a;
            }
            case "CLUB_SEARCH": {
                String key = p.path("key").asText("").trim();
                return page(select(s.clubs.values(), c -> !c.frozen && matches(key, c.name, c.desc,
                        String.join(" ", c.tags)), Comparator.comparingInt((Club c) -> -c.hotNum)), p, clubShape);
            }
            case "DOC_SEARCH": {
                String key = p.path("key").asText("").trim();
                return page(select(s.docs.values(), d -> visible(d) && matches(key, d.name, d.content), NEWEST),
                        p, docShape);
            }
            case "SLOT_MACHINE_URL":
                return TextNode.valueOf(base + "cdn/pages/lottery.html");
            default:
                throw new ApiError("ERR_QUERY_UNKNOWN");
        }
    }

    /** The next line of the role's companion remarks for this caller, in turn. */
    JsonNode tsukkomi(String role, String uid) {
        List<String> lines = s.tsukkomi.get(role);
        if (lines == null || lines.isEmpty()) {
            throw new ApiError("ERR_QUERY_NOT_FOUND");
        }
        String key = uid + "/" + role;
        int i = s.tsukkomiNext.containsKey(key) ? s.tsukkomiNext.get(key) : 0;
        s.tsukkomiNext.put(key, (i + 1) % lines.size());
        ObjectNode o = Store.JSON.createObjectNode();
        o.put("role", role);
        o.put("id", role + "-" + (i + 1));
        o.put("content", lines.get(i));
        return o;
    }

    ArrayNode chapters(Event e, String base) {
        ArrayNode a = Store.JSON.createArrayNode();
        for (int i = 1; i <= e.chapters; i++) {
            ObjectNode o = a.addObject();
            o.put("id", e.id + "-" + i);
            o.put("res_name", "第" + i + "话");
            o.put("res_url", base + "cdn/pages/chapter_" + e.id + "_" + i + ".html");
            o.put("res_flag", "Y");
        }
        return a;
    }

    /** The classroom feed: clubs on top now, then the newest docs. */
    List<JsonNode> classroom(String my) {
        List<JsonNode> all = new ArrayList<>();
        for (Club c : select(s.clubs.values(), c -> !c.frozen && s.isTop(c), Comparator.comparingInt((Club c) -> c.topNum))) {
            all.add(s.classClub(c, my));
        }
        for (Doc d : select(s.docs.values(), this::visible, NEWEST)) {
            all.add(s.classDoc(d, my));
        }
        return all;
    }

    JsonNode banner(JsonNode n) {
        ObjectNode o = Store.JSON.createObjectNode();
        o.put("id", "ad-" + n.path("target_type").asText() + "-" + n.path("target_id").asText());
        o.set("image", s.img(n.path("image").asText()));
        o.put("target_id", n.path("target_id").asText());
        o.put("target_type", n.path("target_type").asText());
        o.put("target_name", n.path("target_name").asText());
        return o;
    }

    // ---------------------------------------------------------------- commands

    JsonNode command(String dom, String x, JsonNode p, String token) {
        User me = caller(token, true);
        switch (dom + "/" + x) {
            case "CLUB/ADD": {
                Club c = new Club();
                c.id = s.nextId("c");
                c.name = text(p, "name");
                c.desc = p.path("desc").asText("");
                c.icon = p.path("icon").asText("");
                c.creator = me.id;
                c.createTime = c.updateTime = Store.now();
                setTags(c, p);
                s.clubs.put(c.id, c);
                return TextNode.valueOf(c.id);
            }
            case "CLUB/CHANGE_ALL":
            case "CLUB/CHANGE_NAME":
            case "CLUB/CHANGE_DESC":
            case "CLUB/CHANGE_ICON":
            case "CLUB/CHANGE_BACKGROUND":
            case "CLUB/ADD_TAG":
            case "CLUB/DEL_TAG": {
                Club c = club(p);
                if (!me.id.equals(c.creator)) {
                    throw new ApiError("ERR_PERMISSION_DENIED");
                }
                if (x.equals("CHANGE_ALL") || x.equals("CHANGE_NAME")) {
                    c.name = text(p, "name");
                }
                if (x.equals("CHANGE_ALL") || x.equals("CHANGE_DESC")) {
                    c.desc = p.path("desc").asText("");
                }
                if (x.equals("CHANGE_ALL")) {
                    setTags(c, p);
                }
                if (x.equals("CHANGE_ICON")) {
                    c.icon = file(text(p, "icon"));
                }
                if (x.equals("CHANGE_BACKGROUND")) {
                    c.bg = file(text(p, "icon"));
                    c.listBg = c.listBg == null ? null : c.bg;
                }
                for (JsonNode t : x.endsWith("_TAG") ? p.path("tags") : Store.JSON.createArrayNode()) {
                    c.tags.remove(t.asText());
                    if (x.equals("ADD_TAG")) {
                        c.tags.add(t.asText());
                    }
                }
                c.updateTime = Store.now();
                c.version++;
                return TextNode.valueOf("");
            }
            case "CLUB/MARK":
            case "CLUB/MARK_CANCEL": {
                Club c = club(p);
                if (x.equals("MARK")) {
                    c.marks.put(me.id, Store.now());
                } else {
                    c.marks.remove(me.id);
                }
                c.version++;
                return TextNode.valueOf("");
            }
            case "DOC/ADD": {
                Club c = club(p);
                Doc d = s.newDoc(s.nextId("d"), c.id, me.id, Store.now());
                d.name = p.path("name").asText("");
                d.content = p.path("content").asText("");
                for (JsonNode i : p.path("images")) {
                    d.images.add(file(i.asText()));
                }
                if (d.content.trim().isEmpty() && d.images.isEmpty()) {
                    s.docs.remove(d.id);
                    throw new ApiError("ERR_PARAM");
                }
                c.version++;
                me.score += 5;
                return TextNode.valueOf(d.id);
            }
            case "DOC/DEL": {
                Doc d = doc(p);
                Club c = s.clubs.get(d.clubId);
                if (!me.id.equals(d.creator) && (c == null || !me.id.equals(c.creator))) {
                    throw new ApiError("ERR_PERMISSION_DENIED");
                }
                d.deleted = true;
                changed(d, me);
                if (c != null) {
                    c.version++;
                }
                return TextNode.valueOf("");
            }
            case "DOC/COMMENT": {
                Doc d = doc(p);
                String to = p.path("comment_to").asText("");
                if (!to.isEmpty()) {
                    user(to);
                }
                Comment m = s.addComment(d.id, me.id, to, text(p, "content"), Store.now());
                me.score += 1;
                changed(d, me);
                return TextNode.valueOf(m.id);
            }
            case "DOC/COMMENT_DEL": {
                Comment m = s.comments.get(p.path("comment_id").asText());
                if (m == null || m.deleted) {
                    throw new ApiError("ERR_QUERY_NOT_FOUND");
                }
                Doc d = s.docs.get(m.docId);
                Club c = s.clubs.get(d.clubId);
                if (!me.id.equals(m.from) && !me.id.equals(d.creator) && (c == null || !me.id.equals(c.creator))) {
                    throw new ApiError("ERR_PERMISSION_DENIED");
                }
                m.deleted = true;
                changed(d, me);
                return TextNode.valueOf("");
            }
            case "DOC/NICE": {
                Doc d = doc(p);
                if (!d.nices.contains(me.id)) {
                    String key = me.id + "/" + Store.time(Store.now()).substring(0, 10);
                    int used = s.niceDay.containsKey(key) ? s.niceDay.get(key) : 0;
                    if (used >= NICE_PER_DAY) {
                        throw new ApiError("ERR_DOMAIN_CLUB_DOC_NICE_EMPTY_NICE");
                    }
                    s.niceDay.put(key, used + 1);
                    d.nices.add(me.id);
                    changed(d, me);
                }
                return TextNode.valueOf("");
            }
            case "DOC/NICE_CANCEL": {
                Doc d = doc(p);
                if (d.nices.remove(me.id)) {
                    changed(d, me);
                }
                return TextNode.valueOf("");
            }
            case "DOC/TOP":
            case "DOC/TOP_CANCEL": {
                Doc d = doc(p);
                Club c = s.clubs.get(d.clubId);
                if (c == null || !me.id.equals(c.creator)) {
                    throw new ApiError("ERR_PERMISSION_DENIED");
                }
                if (x.equals("TOP") && d.topTime == 0) {
                    int tops = select(s.docs.values(), o -> visible(o) && o.topTime > 0 && c.id.equals(o.clubId), null).size();
                    if (tops >= TOP_PER_CLUB) {
                        throw new ApiError("ERR_DOMAIN_CLUB_DOC_TOP_OVER_SIZE");
                    }
                    d.topTime = Store.now();
                } else if (x.equals("TOP_CANCEL")) {
                    d.topTime = 0;
                }
                changed(d, me);
                return TextNode.valueOf("");
            }
            case "DOC/SHARE":
                doc(p).shares++;
                me.score += 2;
                return TextNode.valueOf("");
            case "DOC/CREATE_TAG": {
                Doc d = doc(p);
                String name = text(p, "tag_name");
                if (name.length() > TAG_NAME_MAX) {
                    throw new ApiError("ERR_PARAM");
                }
                Tag tag = null;
                for (Tag t : s.tags.values()) {
                    tag = t.docId.equals(d.id) && t.name.equals(name) ? t : tag;
                }
                tag = tag == null ? s.addTag(d, name) : tag;
                tag.plus.add(me.id);
                changed(d, me);
                return TextNode.valueOf(tag.id);
            }
            case "DOC/LIKE_TAG":
            case "DOC/DISLIKE_TAG": {
                Doc d = doc(p);
                Tag t = s.tags.get(p.path("tag_id").asText());
                if (t == null || !t.docId.equals(d.id)) {
                    throw new ApiError("ERR_QUERY_NOT_FOUND");
                }
                if (x.equals("LIKE_TAG")) {
                    t.plus.add(me.id);
                } else if (t.plus.remove(me.id) && t.plus.isEmpty()) {
                    s.tags.remove(t.id);
                }
                changed(d, me);
                return TextNode.valueOf("");
            }
            case "DOC/SAVE_RECOMMEND": {
                for (JsonNode id : p.path("doc_ids")) {
                    Doc d = s.docs.get(id.asText());
                    Club c = d == null ? null : s.clubs.get(d.clubId);
                    if (c == null || !me.id.equals(c.creator)) {
                        throw new ApiError("ERR_PERMISSION_DENIED");
                    }
                }
                for (JsonNode id : p.path("doc_ids")) {
                    Doc d = s.docs.get(id.asText());
                    d.topTime = d.topTime > 0 ? d.topTime : Store.now();
                    changed(d, me);
                }
                return TextNode.valueOf("");
            }
            case "DOC/REPORT":
            case "DOC/COMMENT_REPORT": {
                Doc d = doc(p);
                String commentId = p.path("comment_id").asText("");
                if (x.equals("COMMENT_REPORT") && !s.comments.containsKey(commentId)) {
                    throw new ApiError("ERR_QUERY_NOT_FOUND");
                }
                s.reports.add(new String[]{me.id, d.id, commentId, p.path("report_type").toString(),
                        p.path("report_content").asText("")});
                return TextNode.valueOf("");
            }
            case "TIMETABLE/MARK_SUMMARY":
            case "TIMETABLE/MARK_SUMMARY_CANCEL":
            case "TIMETABLE/MARK_EVENT":
            case "TIMETABLE/MARK_EVENT_CANCEL": {
                Event e = event(p.path(x.contains("SUMMARY") ? "summary_id" : "event_id").asText());
                if (x.endsWith("CANCEL")) {
                    e.marks.remove(me.id);
                } else if (!e.marks.containsKey(me.id)) {
                    e.marks.put(me.id, Store.now());
                }
                e.version++;
                return TextNode.valueOf("");
            }
            case "TIMETABLE/SHARE_EVENT":
                event(p.path("event_id").asText());
                me.score += 2;
                return TextNode.valueOf("");
            case "USER/CHANGE_ALL":
            case "USER/CHANGE_NICKNAME":
            case "USER/CHANGE_SEX":
            case "USER/CHANGE_BIRTHDAY":
            case "USER/CHANGE_ICON":
                if (p.has("nickname")) {
                    me.nickname = text(p, "nickname");
                }
                if (p.has("sex")) {
                    me.sex = "M".equals(p.path("sex").asText()) ? "M" : "F";
                }
                if (p.has("birthday")) {
                    Store.date(text(p, "birthday"));
                    me.birthday = p.path("birthday").asText();
                }
                if (x.equals("CHANGE_ICON")) {
                    me.icon = file(text(p, "icon"));
                }
                return TextNode.valueOf("");
            default:
                throw new ApiError("ERR_COMMAND_UNKNOWN");
        }
    }

    void setTags(Club c, JsonNode p) {
        c.tags.clear();
        for (JsonNode t : p.path("tags")) {
            if (!t.asText().trim().isEmpty() && !c.tags.contains(t.asText().trim())) {
                c.tags.add(t.asText().trim());
            }
        }
    }

    /** An uploaded file's key; unknown keys are refused. */
    String file(String key) {
        if (!s.files.containsKey(key)) {
            throw new ApiError("ERR_PARAM");
        }
        return key;
    }

    void changed(Doc d, User by) {
        d.version++;
        d.updateTime = Store.now();
        d.updateUser = by.id;
    }

    // ---------------------------------------------------------------- account calls (id/*)

    /** The reply object of an id/op call; a login also puts its token into token[0]. */
    ObjectNode id(String op, JsonNode p, String token, String[] newToken) {
        ObjectNode r = Store.JSON.createObjectNode().put("ok", 1);
        switch (op) {
            case "login": {
                User u = null;
                boolean created = false;
                if ("OPEN_ID".equals(p.path("type").asText())) {
                    String openId = text(p, "key");
                    String platform = p.path("platform").asText("");
                    for (User o : s.users.values()) {
                        u = openId.equals(o.openId) && platform.equals(o.platform) ? o : u;
                    }
                    if (u == null) {
                        u = newUser();
                        u.openId = openId;
                        u.platform = platform;
                        created = true;
                    }
                } else {
                    u = byMobile(text(p, "key"));
                    if (u == null) {
                        throw new ApiError("ERR_ID_ACCOUNT_NOT_EXIST");
                    }
                    if (!text(p, "password").equalsIgnoreCase(u.password)) {
                        throw new ApiError("ERR_ID_PASSWORD_WRONG");
                    }
                }
                newToken[0] = UUID.randomUUID().toString().replace("-", "");
                s.tokens.put(newToken[0], u.id);
                r.put("user_id", u.id);
                r.put("new_user_flag", created ? "true" : "false");
                return r;
            }
            case "logout":
                break;
            case "register_check_mobile":
                if (byMobile(mobile(p)) != null) {
                    throw new ApiError("ERR_ID_MOBILE_EXIST");
                }
                break;
            case "register_validate_mobile": {
                String mobile = mobile(p);
                if (byMobile(mobile) != null) {
                    throw new ApiError("ERR_ID_MOBILE_EXIST");
                }
                s.smsCodes.put(mobile, SMS_CODE);
                break;
            }
            case "register_mobile": {
                String mobile = mobile(p);
                checkCode(mobile, p);
                if (byMobile(mobile) != null) {
                    throw new ApiError("ERR_ID_MOBILE_EXIST");
                }
                User u = newUser();
                u.mobile = mobile;
                u.password = text(p, "password");
                s.smsCodes.remove(mobile);
                r.put("data", u.id);
                return r;
            }
            case "password_forgot_send_mobile_code": {
                String mobile = mobile(p);
                if (byMobile(mobile) == null) {
                    throw new ApiError("ERR_ID_ACCOUNT_NOT_EXIST");
                }
                s.smsCodes.put(mobile, SMS_CODE);
                break;
            }
            case "check_vcode":
                checkCode(mobile(p), p);
                break;
            case "password_forgot_change": {
                String mobile = mobile(p);
                checkCode(mobile, p);
                User u = byMobile(mobile);
                if (u == null) {
                    throw new ApiError("ERR_ID_ACCOUNT_NOT_EXIST");
                }
                u.password = text(p, "password");
                s.smsCodes.remove(mobile);
                break;
            }
            case "password_change": {
                User u = caller(token, true);
                if (!text(p, "password_old").equalsIgnoreCase(u.password)) {
                    throw new ApiError("ERR_ID_PASSWORD_WRONG");
                }
                u.password = text(p, "password_new");
                break;
            }
            default:
                throw new ApiError("ERR_ID_UNKNOWN_OP");
        }
        r.put("data", "");
        return r;
    }

    User newUser() {
        User u = new User();
        u.id = s.nextId("u");
        u.nickname = "新同学" + u.id.substring(1);
        u.registerTime = Store.now();
        s.users.put(u.id, u);
        return u;
    }

    User byMobile(String mobile) {
        for (User u : s.users.values()) {
            if (mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    static String mobile(JsonNode p) {
        String m = text(p, "mobile");
        if (!m.matches("1\\d{10}")) {
            throw new ApiError("ERR_ID_MOBILE_ILLEGAL");
        }
        return m;
    }

    void checkCode(String mobile, JsonNode p) {
        String code = s.smsCodes.get(mobile);
        if (code == null || !code.equals(p.path("v_code").asText())) {
            throw new ApiError("ERR_ID_VCODE_WRONG");
        }
    }

    // ---------------------------------------------------------------- upload

    /** Top-level reply of image/upload/token: a fresh key with the extension, and its upload token. */
    ObjectNode uploadToken(JsonNode p, String token) {
        User me = caller(token, true);
        String ext = p.path("file_type").asText("").toLowerCase();
        if (!ext.matches("[a-z0-9]{1,5}")) {
            throw new ApiError("ERR_ID_ILLEGAL_FILE");
        }
        String key = "img/" + me.id + "/" + s.nextId("f") + "." + ext;
        String uToken = UUID.randomUUID().toString();
        s.uploadTokens.put(key, uToken);
        return Store.JSON.createObjectNode().put("ok", 1).put("filename", key).put("u_token", uToken);
    }

    /** Stores an upload if its token was issued for the key; false otherwise. */
    boolean upload(String key, String uToken, byte[] bytes) {
        if (key == null || uToken == null || !uToken.equals(s.uploadTokens.remove(key))) {
            return false;
        }
        Store.FileData f = new Store.FileData();
        f.bytes = bytes;
        int[] size = Images.size(bytes);
        f.w = size[0];
        f.h = size[1];
        s.files.put(key, f);
        return true;
    }
}
