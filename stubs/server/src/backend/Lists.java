// Stand-in backend (stubs/server): the people and activity lists, computed from the users and the
// records other endpoints keep. People (S-PAGED, ?page=N&items=M): online (seen within
// Keys.TIEMPO_OFF, not invisible), offline (seen before that), new (NEW_MS), te_recomendamos (my seek, ages
// and country), vip (VIP members only: -13 otherwise). Activity (S-ACT, one row per person, newest
// first): friends*, sus_*, favoritos, visits_*, likes (les_gusto, nos_gustamos, me_gustan,
// tal_vez_me_gustan) and their counters (user_lists); visits_tomelist and encuentros_read (PUT
// marks read); messages (mensajes_recibidos/_enviados, ?offset=N&items=M[&read=0]); chats
// (pending_chats, todos_chats); profile_premium (VIP until vipUntil, plan details from the user's
// vipPlan); invisible (POST sets, DELETE and a login clear it).
// Online also needs a live session (a logout ends it). featured: members who paid to be first (People).
// add_friends/<list>/<id>: POST puts the person in that one of my lists (moving them from another),
// DELETE takes them out of it.
// Records (times epoch ms): lists {from, to, list: ofmine|favourite|blacklist, when, vote?, comment?},
// visits {from, to, when, times, read?}, votes {from, to, vote: 0 no|1 maybe|2 yes, when, read?},
// messages and mobis {id, from, to, subject, body, when, read?, deletedTo?, deletedFrom?} (Messages),
// chats {id, from, to, content, when, read?, deletedBy?}.
package backend;

import static backend.Server.map;
import static backend.Server.num;

import com.melsavo.app.utiles.Keys;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;

final class Lists {
    private static final String[] ZODIAC = {"Capricornio", "Acuario", "Piscis", "Aries", "Tauro", "Géminis", "Cáncer",
            "Leo", "Virgo", "Libra", "Escorpio", "Sagitario"};
    /** First day (MMDD) of Acuario .. Sagitario, then Capricornio again. */
    private static final int[] SIGN_START = {120, 219, 321, 420, 521, 621, 723, 823, 923, 1023, 1122, 1222};
    /** "New" members registered within this time. */
    static final long NEW_MS = 30L * 24 * 3600 * 1000;
    private static final Comparator<Map<String, Object>> LAST_SEEN = Comparator.comparingLong(u -> -time(u.get("lastSeen")));
    /** Activity lists by action, with the counter user_lists gives for each. */
    private static final Map<String, Function<String, List<Map<String, Object>>>> ACTIVITY = new LinkedHashMap<>();
    private static final Map<String, String> COUNTERS = new LinkedHashMap<>();

    static void init() {
        people(Keys.accion_online, (me, u) -> online(u));
        people(Keys.accion_offline, (me, u) -> !online(u) && u.get("lastSeen") != null);
        people(Keys.accion_new, (me, u) -> System.currentTimeMillis() - time(u.get("created")) < NEW_MS);
        people(Keys.accion_te_recomendamos, (me, u) -> num(u.get("gender"), 1) == num(me.get("seek"), 0)
                && Accounts.age(u) >= Accounts.minAge(me) && Accounts.age(u) <= Accounts.maxAge(me)
                && (num(me.get("where"), 1) == 2 || country(u) == country(me)));
        people(Keys.accion_vip, (me, u) -> Accounts.vip(u));
        people(Keys.accion_featured, (me, u) -> People.first(u));
        activity(Keys.accion_friends, "myFriends", me -> sent("lists", me, "ofmine"));
        activity(Keys.accion_friends_favourite, "myFavourites", me -> sent("lists", me, "favourite"));
        activity(Keys.accion_favoritos, null, me -> sent("lists", me, "favourite"));
        activity(Keys.accion_friends_blacklist, "myBlackList", me -> sent("lists", me, "blacklist"));
        activity(Keys.accion_sus_friends, "theirFriends", me -> received("lists", me, "ofmine"));
        activity(Keys.accion_sus_favourites, "theirFavourite", me -> received("lists", me, "favourite"));
        activity(Keys.accion_visits_them, "visitsToThem", me -> sent("visits", me, null));
        activity(Keys.accion_visits_tome, "visitsToMe", me -> received("visits", me, null));
        activity(Keys.accion_visits_tomelist, null, me -> received("visits", me, null));
        activity(Keys.accion_les_gusto, "likeMyProfile", me -> received("votes", me, "2"));
        activity(Keys.accion_nos_gustamos, "likeEachOther", Lists::likeEachOther);
        activity(Keys.accion_me_gustan, "likeTheirProfile", me -> sent("votes", me, "2"));
        activity(Keys.accion_tal_vez_me_gustan, "mayLikeTheirProfile", me -> sent("votes", me, "1"));
        activity(Keys.accion_friends_chat_conmigo, "chatWithMe", me -> {
            List<Map<String, Object>> both = new ArrayList<>();
            for (Map<String, Object> s : sent("chats", me, null))
                for (Map<String, Object> g : received("chats", me, null))
                    if (s.get("userid").equals(g.get("userid"))) both.add(time(s.get("when")) > time(g.get("when")) ? s : g);
            return both;
        });
        activity(Keys.accion_friends_mensaje, "sentMeMessages", me -> received("messages", me, null));
        activity(Keys.accion_friends_mobi, "sentMeMobis", me -> received("mobis", me, null));
        activity(Keys.accion_friends_chat, "sentMeChats", me -> received("chats", me, null));
        activity(Keys.accion_friends_enviado_mensaje, "sentThemMessages", me -> sent("messages", me, null));
        activity(Keys.accion_friends_enviado_mobi, "sentThemMobis", me -> sent("mobis", me, null));
        activity(Keys.accion_friends_enviado_chat, "sentThemChats", me -> sent("chats", me, null));
        Server.on("GET", Keys.accion_user_lists, true, r -> {
            Map<String, Object> counters = new LinkedHashMap<>();
            COUNTERS.forEach((action, key) -> counters.put(key, rows(ACTIVITY.get(action).apply(id(r.user))).size()));
            return counters;
        });
        Server.on("POST", Keys.accion_add_friends, true, r -> {
            Map<String, Object> other = listed(r);
            Server.db.list("lists").removeIf(l -> id(r.user).equals(l.get("from")) && other.get("id").equals(l.get("to")));
            Server.db.list("lists").add(map("from", id(r.user), "to", other.get("id"), "list", r.args.get(0), "when", System.currentTimeMillis(),
                    "vote", num(r.param("vote"), -1), "comment", Accounts.str(r.param("comment"))));
            return null;
        });
        Server.on("DELETE", Keys.accion_add_friends, true, r -> {
            Map<String, Object> other = listed(r);
            if (!Server.db.list("lists").removeIf(l -> id(r.user).equals(l.get("from")) && other.get("id").equals(l.get("to"))
                    && r.args.get(0).equals(l.get("list")))) throw new Server.Fail(-205, "This member is not in that list");
            return null;
        });
        Server.on("PUT", Keys.accion_visits_tomelist, true, r -> markRead("visits", id(r.user)));
        Server.on("PUT", Keys.accion_encuentros_read, true, r -> markRead("votes", id(r.user)));
        Server.on("GET", Keys.accion_mensajes_recibidos, true, r -> messages(r, "messages", true));
        Server.on("GET", Keys.accion_mensajes_enviados, true, r -> messages(r, "messages", false));
        Server.on("GET", Keys.accion_pending_chats, true, r -> {
            List<Object> items = new ArrayList<>(), users = new ArrayList<>();
            for (Map<String, Object> c : Server.db.list("chats"))
                if (id(r.user).equals(c.get("to")) && c.get("read") == null && add(users, c.get("from")))
                    items.add(map("id", c.get("id"), "userid", c.get("from"), "when", time(c.get("when")), "content", c.get("content")));
            return map("users", users, "items", items);
        });
        Server.on("GET", Keys.accion_todos_chats, true, r -> {
            List<Map<String, Object>> rows = sent("chats", id(r.user), null);
            rows.addAll(received("chats", id(r.user), null));
            return act(r, rows);
        });
        Server.on("GET", Keys.accion_profile_premium, true, r -> {
            Map<String, Object> plan = Accounts.section(r.user, "vipPlan"), vip = null;
            if (Accounts.vip(r.user)) {
                String end = Server.date(time(r.user.get("vipUntil")));
                vip = map("autoRenew", num(plan.get("autoRenew"), 0), "renewDate", end, "endDate", end);
                for (String k : new String[]{"pricePerWeek", "durationType", "duration", "currency", "price", "subscriptionId"})
                    vip.put(k, Accounts.str(plan.get(k)));
            }
            return map("items", map("vip", vip, "credits", num(r.user.get("credits"), 0)));
        });
        Server.on("POST", Keys.accion_invisible, true, r -> {
            r.user.put("invisible", true);
            return null;
        });
        Server.on("DELETE", Keys.accion_invisible, true, r -> {
            r.user.remove("invisible");
            return null;
        });
    }

    /** A list of other members (status 1, neither blocked the other) that pass the filter. */
    private static void people(String action, BiPredicate<Map<String, Object>, Map<String, Object>> filter) {
        Server.on("GET", action, true, r -> {
            if (action.equals(Keys.accion_vip) && !Accounts.vip(r.user))
                throw new Server.Fail(-13, "Only VIP members can see the VIP list");
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> u : Server.db.list("users"))
                if (u != r.user && Accounts.status(u) == 1 && !blocked(id(r.user), id(u)) && filter.test(r.user, u)) found.add(u);
            found.sort(action.equals(Keys.accion_new) ? Comparator.comparingLong(u -> -time(u.get("created"))) : LAST_SEEN);
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> u : page(r, found, (num(r.param("page"), 1) - 1) * num(r.param("items"), 50))) items.add(map("user", user(u)));
            return map("totalItems", found.size(), "items", items);
        });
    }

    private static void activity(String action, String counter, Function<String, List<Map<String, Object>>> rows) {
        ACTIVITY.put(action, rows);
        if (counter != null) COUNTERS.put(action, counter);
        Server.on("GET", action, true, r -> act(r, rows.apply(id(r.user))));
    }

    /** S-ACT: {totalItems, users, items: [{userid, when, ...}]}, a page of the rows. */
    private static Map<String, Object> act(Server.Req r, List<Map<String, Object>> all) {
        List<Map<String, Object>> rows = rows(all);
        List<Object> items = new ArrayList<>(), users = new ArrayList<>();
        for (Map<String, Object> row : page(r, rows, (num(r.param("page"), 1) - 1) * num(r.param("items"), 50))) {
            Map<String, Object> item = new LinkedHashMap<>(row);
            item.put("when", Server.date(time(row.get("when"))));
            if (row.containsKey("read")) item.put("read", row.get("read") == null ? null : Server.date(time(row.get("read"))));
            items.add(item);
            add(users, row.get("userid"));
        }
        return map("totalItems", rows.size(), "users", users, "items", items);
    }

    /** The newest row of each existing person, newest first. */
    private static List<Map<String, Object>> rows(List<Map<String, Object>> all) {
        Map<Object, Map<String, Object>> newest = new LinkedHashMap<>();
        for (Map<String, Object> row : all)
            if (Server.db.find("users", "id", row.get("userid")) != null
                    && (!newest.containsKey(row.get("userid")) || time(row.get("when")) > time(newest.get(row.get("userid")).get("when"))))
                newest.put(row.get("userid"), row);
        List<Map<String, Object>> out = new ArrayList<>(newest.values());
        out.sort(Comparator.comparingLong(row -> -time(row.get("when"))));
        return out;
    }

    /** Rows of the records me sent (the person is "to") whose kind (list name or vote) matches, if given. */
    private static List<Map<String, Object>> sent(String collection, String me, String kind) {
        return records(collection, "from", "to", me, kind);
    }

    private static List<Map<String, Object>> received(String collection, String me, String kind) {
        return records(collection, "to", "from", me, kind);
    }

    private static List<Map<String, Object>> records(String collection, String mine, String other, String me, String kind) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : Server.db.list(collection)) {
            if (!me.equals(m.get(mine)) || ((List<?>) m.getOrDefault("deletedBy", List.of())).contains(me) || kind != null && !kind.equals(String.valueOf(m.getOrDefault("list", m.get("vote"))))) continue;
            Map<String, Object> row = map("userid", m.get(other), "when", m.get("when"));
            for (String k : new String[]{"vote", "comment", "times"}) if (m.containsKey(k)) row.put(k, m.get(k));
            if (collection.equals("visits")) row.put("read", m.get("read"));
            out.add(row);
        }
        return out;
    }

    private static List<Map<String, Object>> likeEachOther(String me) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> mine : sent("votes", me, "2"))
            for (Map<String, Object> theirs : received("votes", me, "2"))
                if (mine.get("userid").equals(theirs.get("userid"))) out.add(time(mine.get("when")) > time(theirs.get("when")) ? mine : theirs);
        return out;
    }

    /** The other member of add_friends/<ofmine|favourite|blacklist>/<id>. */
    private static Map<String, Object> listed(Server.Req r) throws Server.Fail {
        Map<String, Object> other = r.args.size() == 2 ? Server.db.find("users", "id", r.args.get(1)) : null;
        if (!List.of("ofmine", "favourite", "blacklist").contains(r.args.isEmpty() ? "" : r.args.get(0)) || other == null || other == r.user)
            throw new Server.Fail(-205, "Unknown member or list");
        return other;
    }

    private static Map<String, Object> markRead(String collection, String me) {
        for (Map<String, Object> m : Server.db.list(collection))
            if (me.equals(m.get("to")) && m.get("read") == null) m.put("read", System.currentTimeMillis());
        return null;
    }

    /** S-MSG: the inbox (unread only with read=0) or the sent messages (or mobis), by offset, less those deleted on this side. */
    static Map<String, Object> messages(Server.Req r, String collection, boolean inbox) {
        String me = id(r.user);
        List<Map<String, Object>> found = new ArrayList<>();
        int pending = 0;
        for (Map<String, Object> m : Server.db.list(collection)) {
            if (m.get(inbox ? "deletedTo" : "deletedFrom") != null) continue;
            if (inbox && me.equals(m.get("to")) && m.get("read") == null) pending++;
            if (me.equals(m.get(inbox ? "to" : "from")) && !(inbox && "0".equals(r.param("read")) && m.get("read") != null)) found.add(m);
        }
        found.sort(Comparator.comparingLong(m -> -time(m.get("when"))));
        List<Object> items = new ArrayList<>(), users = new ArrayList<>();
        for (Map<String, Object> m : page(r, found, Math.max(0, num(r.param("offset"), 0)))) {
            Map<String, Object> item = map("id", m.get("id"), "content", m.get("subject"), "body", m.get("body"),
                    "when", Server.date(time(m.get("when"))), "userid", m.get(inbox ? "from" : "to"));
            if (m.get("read") != null) item.put("read", Server.date(time(m.get("read"))));
            items.add(item);
            add(users, item.get("userid"));
        }
        Map<String, Object> out = map("totalItems", found.size(), "items", items, "users", users);
        if (inbox) out.put("pending", pending);
        return out;
    }

    static <T> List<T> page(Server.Req r, List<T> all, int from) {
        int n = num(r.param("items"), 50), start = Math.max(0, Math.min(from, all.size()));
        return all.subList(start, Math.min(all.size(), start + Math.max(0, n)));
    }

    /** Adds the S-USER of the user id once; false when unknown. */
    private static boolean add(List<Object> users, Object userId) {
        Map<String, Object> u = Server.db.find("users", "id", userId);
        if (u == null) return false;
        for (Object o : users) if (((Map<?, ?>) o).get("id").equals(u.get("id"))) return true;
        users.add(user(u));
        return true;
    }

    /** S-USER: a person as lists show them. */
    static Map<String, Object> user(Map<String, Object> u) {
        Map<String, Object> m = map("id", u.get("id"), "alias", u.get("alias"), "photoURL", Accounts.photoUrl(u),
                "gender", num(u.get("gender"), 1), "age", Accounts.age(u), "presentation", Accounts.str(u.get("presentation")),
                "seek", num(u.get("seek"), 0), "offlineWhen", Server.date(time(u.get("lastSeen"))),
                "location", Geo.location(num(u.get("cityId"), 0)), "vip", Accounts.vip(u) ? 1 : 0, "online", online(u) ? 1 : 0);
        if (u.get("birthday") != null) {
            String[] ymd = ((String) u.get("birthday")).split("-");
            int md = Integer.parseInt(ymd[1]) * 100 + Integer.parseInt(ymd[2]), sign = 1;
            for (int k = 0; k < SIGN_START.length; k++) if (md >= SIGN_START[k]) sign = (k + 1) % 12 + 1;
            m.put("zodiac", ZODIAC[sign - 1]);
            m.put("zodiacId", String.valueOf(sign));
        }
        return m;
    }

    static boolean online(Map<String, Object> u) {
        return !Boolean.TRUE.equals(u.get("invisible")) && System.currentTimeMillis() - time(u.get("lastSeen")) < Keys.TIEMPO_OFF
                && Server.db.table("sessions").values().stream().anyMatch(s -> u.get("id").equals(s.get("user"))
                && time(s.get("expires")) > System.currentTimeMillis());
    }

    static boolean blocked(String a, String b) {
        for (Map<String, Object> l : Server.db.list("lists"))
            if ("blacklist".equals(l.get("list")) && (a.equals(l.get("from")) && b.equals(l.get("to")) || b.equals(l.get("from")) && a.equals(l.get("to"))))
                return true;
        return false;
    }

    private static int country(Map<String, Object> u) {
        return num(Geo.location(num(u.get("cityId"), 0)).get("countryId"), 0);
    }

    private static String id(Map<String, Object> u) {
        return (String) u.get("id");
    }

    static long time(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }
}
