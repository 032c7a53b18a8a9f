// Stand-in backend (stubs/server): browsing people. home_page/page/1/items/N (the online, offline
// ("recent"), new and featured lists of Lists, each {totalItems, items}); quick_search/seek/<gender>/
// age1/<a>/age2/<b>/to/<purpose ids, ","-joined>/in/<C|P|L id; 2, 3, 4 my own city, province,
// country; else anywhere>/photo/<0|1>/online/<0|1>/ with the
// advanced filters <KEY>[]=<id> as form fields (one of the ids per key must be in the stored profile:
// personality, interests, description); get_extended_user_profile/<id>/ (S-EXT; restricted -114
// when either blocked the other, -115 when the account is suspended; a view is recorded as a visit);
// send_rating/<id>/<0 no|1 maybe|2 yes> (votes records; an account's first "yes" asks it to rate
// the app); set_my_first (100 credits: first in searches and featured for FIRST_MS); the image meta
// of sti.mfstat.net/unsafe/meta/<w>x<h>/<path> ({thumbor: {source: {width, height, url}}} of a
// stored file under <dataDir>/<path>).
package backend;

import static backend.Server.map;
import static backend.Server.num;

import com.melsavo.app.utiles.Keys;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class People {
    static final long FIRST_MS = 24 * 3600 * 1000L;
    static final int FIRST_PRICE = 100;

    static void init() {
        Server.on("GET", Keys.accion_home_page, true, r -> map("items", map(
                "new", Server.route("GET " + Keys.accion_new).handle(r),
                "online", Server.route("GET " + Keys.accion_online).handle(r),
                "recent", Server.route("GET " + Keys.accion_offline).handle(r),
                "featured", Server.route("GET " + Keys.accion_featured).handle(r))));
        Server.on("POST", Keys.accion_quick_search, true, People::search);
        Server.on("GET", Keys.accion_get_extended_user_profile, true, People::profile);
        Server.on("POST", Keys.accion_send_rating, true, r -> {
            Map<String, Object> other = other(r);
            int vote = num(r.args.size() > 1 ? r.args.get(1) : null, -1);
            if (vote < 0 || vote > 2) throw new Server.Fail(-205, "Invalid vote");
            Server.db.list("votes").removeIf(v -> r.user.get("id").equals(v.get("from")) && other.get("id").equals(v.get("to")));
            Server.db.list("votes").add(map("from", r.user.get("id"), "to", other.get("id"), "vote", vote, "when", System.currentTimeMillis()));
            if (vote != 2 || r.user.containsKey("ratingAsked")) return null;
            r.user.put("ratingAsked", System.currentTimeMillis());
            return map("rating", map("stars", 4, "trigger", 1, "delay", 1000));
        });
        Server.on("POST", Keys.accion_set_my_first, true, r -> {
            int credits = num(r.user.get("credits"), 0);
            if (credits < FIRST_PRICE) throw new Server.Fail(-13, "You need " + FIRST_PRICE + " credits");
            r.user.put("credits", credits - FIRST_PRICE);
            r.user.put("firstUntil", System.currentTimeMillis() + FIRST_MS);
            return map("credits", credits - FIRST_PRICE);
        });
        // The requested <w>x<h> is skipped along with "meta", and only the stored file's own
        // width, height and path come back under source. Thumbor's meta answer also reports the
        // operations and the target size for that <w>x<h>, which this stub leaves out.
        Server.on("GET", "unsafe/", false, r -> {
            Path file = Server.dataDir.resolve(String.join("/", r.args.subList(Math.min(2, r.args.size()), r.args.size()))).normalize();
            BufferedImage image = file.startsWith(Server.dataDir) && Files.isRegularFile(file) ? ImageIO.read(file.toFile()) : null;
            if (image == null) throw new Server.Fail(-404, "Unknown image");
            return map("thumbor", map("source", map("width", image.getWidth(), "height", image.getHeight(),
                    "url", Server.dataDir.relativize(file).toString())));
        });
    }

    static boolean first(Map<String, Object> u) {
        return Lists.time(u.get("firstUntil")) > System.currentTimeMillis();
    }

    private static Map<String, Object> search(Server.Req r) {
        List<Map<String, Object>> found = found(r, filters(r.args));
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> u : Lists.page(r, found, (num(r.param("page"), 1) - 1) * num(r.param("items"), 50)))
            items.add(map("user", Lists.user(u)));
        return map("totalItems", found.size(), "items", items);
    }

    /** The path's name/value pairs (seek/<s>/age1/<a>/...). */
    static Map<String, String> filters(List<String> args) {
        Map<String, String> f = new HashMap<>();
        for (int k = 0; k + 1 < args.size(); k += 2) f.put(args.get(k), args.get(k + 1));
        return f;
    }

    /**
     * The members a search finds, first-in-searches first, then by last seen: to is one purpose id or
     * several joined by ","; without a searcher (r.user null, the public search) nobody is left out as blocked.
     */
    static List<Map<String, Object>> found(Server.Req r, Map<String, String> f) {
        String in = f.getOrDefault("in", "");
        if (r.user != null && in.matches("[234]")) { // the searcher's own city (2), province (3) or country (4)
            String key = new String[]{"cityId", "provinceId", "countryId"}[in.charAt(0) - '2'];
            in = "LPC".charAt(in.charAt(0) - '2') + String.valueOf(Geo.location(num(r.user.get("cityId"), 0)).get(key));
        }
        String place = in.startsWith("C") ? "countryId" : in.startsWith("P") ? "provinceId"
                : in.startsWith("L") ? "cityId" : null;
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> u : Server.db.list("users")) {
            Map<String, Object> loc = Geo.location(num(u.get("cityId"), 0));
            boolean ok = u != r.user && Accounts.status(u) == 1 && (r.user == null || !Lists.blocked((String) r.user.get("id"), (String) u.get("id")))
                    && num(u.get("gender"), 1) == num(f.get("seek"), -1) && Arrays.stream(f.getOrDefault("to", "").split(",")).anyMatch(Accounts.to(u)::contains)
                    && Accounts.age(u) >= num(f.get("age1"), 18) && Accounts.age(u) <= num(f.get("age2"), 99)
                    && (place == null || in.substring(1).equals(String.valueOf(loc.get(place))))
                    && (num(f.get("photo"), 0) == 0 || Accounts.mainPhoto(u) != null)
                    && (num(f.get("online"), 0) == 0 || Lists.online(u));
            for (String key : r.params.keySet())
                if (ok && key.endsWith("[]")) ok = r.params(key).stream().anyMatch(values(u, key.substring(0, key.length() - 2))::contains);
            if (ok) found.add(u);
        }
        found.sort(Comparator.comparing((Map<String, Object> u) -> !first(u)).thenComparingLong(u -> -Lists.time(u.get("lastSeen"))));
        return found;
    }

    /** The stored values of a profile key (personality, interests or description), as text. */
    private static List<String> values(Map<String, Object> u, String key) {
        List<String> out = new ArrayList<>();
        for (String section : new String[]{"personality", "interests", "description"}) {
            Object v = Accounts.section(u, section).get(key);
            if (v instanceof List) for (Object o : (List<?>) v) out.add(String.valueOf(o));
            else if (v != null && !v.toString().isEmpty()) out.add(v.toString());
        }
        return out;
    }

    private static Map<String, Object> other(Server.Req r) throws Server.Fail {
        Map<String, Object> u = r.args.isEmpty() ? null : Server.db.find("users", "id", r.args.get(0));
        if (u == null) throw new Server.Fail(-114, "This member does not exist");
        return u;
    }

    private static Map<String, Object> profile(Server.Req r) throws Server.Fail {
        return profile(r.user, other(r));
    }

    /** S-EXT items: the labelled sections are {"<n>": {label: value}} in the order shown; viewer null for the public profile. */
    static Map<String, Object> profile(Map<String, Object> viewer, Map<String, Object> u) {
        Map<String, Object> user = Lists.user(u);
        String me = viewer == null ? null : (String) viewer.get("id"), id = (String) u.get("id");
        // Without a photo, the no-photo image DetalleActivity knows.
        user.put("photoURL50", Accounts.mainPhoto(u) != null ? Accounts.photoUrl(u)
                : "https://static.example/photo/filesinfoto" + (num(u.get("gender"), 1) == 0 ? "mn" : "hn") + ".jpg");
        int code = me != null && Lists.blocked(me, id) ? -114 : Accounts.status(u) == -2 ? -115 : 0;
        Map<String, Object> items = map("status", map("errorCode", code, "errorMessage",
                code == -114 ? "This profile is not available" : code == -115 ? "This member has suspended the account" : ""), "user", user);
        if (code != 0) return map("items", items);
        if (me != null && !me.equals(id)) {
            Map<String, Object> visit = null;
            for (Map<String, Object> v : Server.db.list("visits")) if (me.equals(v.get("from")) && id.equals(v.get("to"))) visit = v;
            if (visit == null) Server.db.list("visits").add(visit = map("from", me, "to", id, "times", 0));
            visit.put("times", num(visit.get("times"), 0) + 1);
            visit.put("when", System.currentTimeMillis());
            visit.put("read", null);
        }
        Map<String, Object> loc = Geo.location(num(u.get("cityId"), 0));
        items.put("personalData", map(
                "1", labelled("Looking for", num(u.get("seek"), 0) == 0 ? "women" : "men", "For", String.join(", ", Accounts.to(u))),
                "2", labelled("Age", String.valueOf(Accounts.age(u)), "City", loc.get("city") + ", " + loc.get("province") + ", " + loc.get("country"))));
        List<String> personality = new ArrayList<>();
        for (String k : Accounts.PERSONALITY) for (String v : values(u, k)) personality.add(k + " " + v);
        items.put("personality", personality.isEmpty() ? List.of() : List.of(personality));
        List<String> interests = new ArrayList<>(), description = new ArrayList<>();
        for (String k : new String[]{"CIN", "FDE", "MUS", "AFI", "LFR", "PDE"}) if (!values(u, k).isEmpty()) interests.add(k);
        for (String k : Accounts.DESCRIPTION) if (!values(u, k).isEmpty()) description.add(k);
        if (!values(u, "IDI").isEmpty()) description.add("IDI");
        items.put("interests", labelled(u, interests));
        items.put("description", map("1", labelled(u, description)));
        List<Object> photos = new ArrayList<>();
        for (Map<String, Object> f : Accounts.photos(u))
            if (num(f.get("mainPhoto"), 0) == 0 && num(f.get("status"), 0) >= 0) photos.add(map("url", f.get("url")));
        items.put("photos", photos);
        items.put("presentation", Accounts.str(u.get("presentation")).isEmpty() ? List.of() : List.of(Accounts.str(u.get("presentation"))));
        for (Map<String, Object> v : Server.db.list("votes"))
            if (v.get("from").equals(me) && id.equals(v.get("to"))) items.put("userRating", map("value", v.get("vote")));
        return map("items", items);
    }

    private static Map<String, Object> labelled(Object... labelValue) {
        Map<String, Object> out = map();
        for (int k = 0; k < labelValue.length; k += 2) out.put(String.valueOf(k / 2 + 1), map((String) labelValue[k], labelValue[k + 1]));
        return out;
    }

    private static Map<String, Object> labelled(Map<String, Object> u, List<String> keys) {
        Map<String, Object> out = map();
        for (String k : keys) out.put(String.valueOf(out.size() + 1), map(k, String.join(", ", values(u, k))));
        return out;
    }
}
