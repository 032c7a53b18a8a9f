// Stand-in backend (stubs/server): the public pages, unsigned, as the app asks for them without a
// session. quick_search_ext/<People's search path>?page=N&items=M ({totalItems, users: [S-USER +
// profileUrl]}); on https://links.example/: the public lists <women|men>/<C|P|L id>:<page>.json
// (that place's members of that gender, {title, totalItems, searchConfig: {seek, age1, age2, to,
// in: "city;province;country" codes}, users}) and the public profiles profile/<woman|man>_<id>.json
// (People's S-EXT without a viewer). Searches and profiles are People's.
package backend;

import static backend.Server.map;
import static backend.Server.num;

import com.melsavo.app.utiles.Keys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Indexing {
    static final String LINKS = "https://links.example/";
    /** The purposes a public list takes in (the app's tipo_para_id). */
    private static final List<String> PURPOSES = List.of("1", "2", "3", "4");

    static void init() {
        Server.on("GET", Server.rel(Keys.accion_quick_search_ext), false,
                r -> users(r, People.found(r, People.filters(r.args)), num(r.param("page"), 1)));
        for (String seek : new String[]{"women", "men"}) Server.on("GET", seek + "/", false, r -> list(r, seek));
        Server.on("GET", "profile/", false, r -> {
            String slug = r.args.isEmpty() ? "" : r.args.get(0).replace(".json", "");
            Map<String, Object> u = Server.db.find("users", "id", slug.substring(slug.indexOf('_') + 1));
            if (u == null || Accounts.status(u) > 1) throw new Server.Fail(-114, "This member does not exist");
            return People.profile(null, u);
        });
    }

    /** women/<place>:<page>.json: everyone of that gender in the place, as the public search finds them. */
    private static Map<String, Object> list(Server.Req r, String seek) throws Server.Fail {
        String[] placePage = (r.args.isEmpty() ? "" : r.args.get(0).replace(".json", "")).split(":");
        String place = placePage[0], in = chain(place);
        if (in == null) throw new Server.Fail(-404, "Unknown list");
        String gender = seek.equals("women") ? "0" : "1";
        Map<String, Object> out = users(r, People.found(r, Map.of("seek", gender, "age1", "18", "age2", "99",
                "to", String.join(",", PURPOSES), "in", place)), placePage.length > 1 ? num(placePage[1], 1) : 1);
        out.put("title", (gender.equals("0") ? "Women" : "Men") + " in " + place(place).get("name") + " (" + out.get("totalItems") + ")");
        out.put("searchConfig", map("seek", gender, "age1", "18", "age2", "99", "to", PURPOSES, "in", in));
        return out;
    }

    /** The geo record of a place code (C, P or L and its id), or null. */
    private static Map<String, Object> place(String code) {
        Map<Integer, Map<String, Object>> table = code.startsWith("C") ? Geo.countries : code.startsWith("P") ? Geo.provinces
                : code.startsWith("L") ? Geo.cities : Map.of();
        return table.get(num(code.substring(Math.min(1, code.length())), 0));
    }

    /** "L<city>;P<province>;C<country>" (from the place up) of a place code, or null when unknown. */
    private static String chain(String code) {
        Map<String, Object> p = place(code);
        return p == null ? null : code.startsWith("C") ? code : code + ";" + chain((code.startsWith("L") ? "P" : "C") + p.get("parent"));
    }

    /** A page of the members found, each with the address of their public profile. */
    private static Map<String, Object> users(Server.Req r, List<Map<String, Object>> found, int page) {
        List<Object> users = new ArrayList<>();
        for (Map<String, Object> u : Lists.page(r, found, (page - 1) * num(r.param("items"), 50))) {
            Map<String, Object> user = Lists.user(u);
            user.put("profileUrl", LINKS + "profile/" + (num(u.get("gender"), 1) == 0 ? "woman_" : "man_") + u.get("id"));
            users.add(user);
        }
        return map("totalItems", found.size(), "users", users);
    }
}
