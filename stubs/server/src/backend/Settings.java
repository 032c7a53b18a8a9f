// Stand-in backend (stubs/server): settings, account end, contact, reports, rating, version and help.
// settings_alerts / settings_newsletters / settings_privacy: GET the user's values, POST the changed
// ones (onlineChecked[id], offlineChecked[id]; checked[id]; items 0 public|128 private, whoContactMe).
// myprofile_delete: the account and its sessions go (its login then fails). contacto: with a signed
// header (form 5) or without (form 4). denunciar: a report of a member (the block that may follow is
// Lists' add_friends). rating, rating_comment: the app's rating and opinion. Versions: the newest app version a login
// has come with is the release the login reply names (version.id). ayuda/<languageId>: help
// questions of data/help.tsv (language 2, English, when there are none in the one asked).
// Records (times epoch ms): contacts {form, user?, alias, email, topic, message, when},
// reports {from, to, reason, message, origin, when}, ratings {from, rating?, next?, trigger?, comment?,
// version, when}, releases {version, when}.
package backend;

import static backend.Server.map;
import static backend.Server.num;

import com.melsavo.app.utiles.Keys;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class Settings {
    private static final String[] ALERTS = {"Messages", "Mobis", "Chats", "Visits", "Friends online", "Added me as a friend"};
    private static final String[] NEWSLETTERS = {"News and offers", "Tips and success stories"};
    private static final List<String[]> help = new ArrayList<>();

    static void init() throws Exception {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Settings.class.getResourceAsStream("/help.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; )
                if (!line.startsWith("#") && !line.isEmpty()) help.add(line.split("\t"));
        }
        Server.on("GET", Keys.accion_settings_alerts, true, r -> {
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> a : Accounts.alerts(r.user))
                items.add(map("id", a.get("id"), "name", ALERTS[num(a.get("id"), 1) - 1],
                        "onlineChecked", num(a.get("onlineChecked"), 1), "offlineChecked", num(a.get("offlineChecked"), 1)));
            return map("items", items);
        });
        Server.on("POST", Keys.accion_settings_alerts, true, r -> {
            for (Map<String, Object> a : Accounts.alerts(r.user))
                for (String k : new String[]{"onlineChecked", "offlineChecked"})
                    if (r.param(k + "[" + num(a.get("id"), 0) + "]") != null) a.put(k, bit(r, k + "[" + num(a.get("id"), 0) + "]"));
            return null;
        });
        Server.on("GET", Keys.accion_settings_newsletters, true, r -> {
            List<Object> items = new ArrayList<>();
            for (int id = 1; id <= NEWSLETTERS.length; id++)
                items.add(map("id", id, "name", NEWSLETTERS[id - 1], "checked", num(newsletters(r.user).get(String.valueOf(id)), 1)));
            return map("items", items);
        });
        Server.on("POST", Keys.accion_settings_newsletters, true, r -> {
            for (int id = 1; id <= NEWSLETTERS.length; id++)
                if (r.param("checked[" + id + "]") != null) newsletters(r.user).put(String.valueOf(id), bit(r, "checked[" + id + "]"));
            return null;
        });
        Server.on("GET", Keys.accion_settings_privacy, true,
                r -> map("items", num(r.user.get("privacy"), 0), "whoContactMe", num(r.user.get("whoContactMe"), 2)));
        Server.on("POST", Keys.accion_settings_privacy, true, r -> {
            int privacy = num(r.param("items"), -1), who = num(r.param("whoContactMe"), -1);
            if (privacy == 0 || privacy == 128) r.user.put("privacy", privacy);
            if (who == 1 || who == 2) r.user.put("whoContactMe", who);
            return null;
        });
        Server.on("POST", Keys.accion_myprofile_delete, true, r -> {
            Server.db.list("users").remove(r.user);
            Server.db.table("sessions").values().removeIf(s -> r.user.get("id").equals(s.get("user")));
            return null;
        });
        Server.on("POST", Keys.accion_contacto, false, r -> {
            if (r.auth.containsKey("Credential")) Server.authenticate(r);
            String message = Accounts.str(r.param("message")).trim(), email = Accounts.str(r.param("email")).trim();
            if (message.isEmpty() || Accounts.str(r.param("topic")).isEmpty()) throw new Server.Fail(-205, "Write a topic and a message");
            if (r.user == null && !Accounts.validEmail(email)) throw new Server.Fail(-205, "Invalid email");
            Map<String, Object> c = map("form", num(r.param("form"), 0), "alias", Accounts.str(r.param("alias")), "email", email,
                    "topic", r.param("topic"), "message", message, "when", System.currentTimeMillis());
            if (r.user != null) c.put("user", r.user.get("id"));
            Server.db.list("contacts").add(c);
            return null;
        });
        Server.on("POST", Keys.accion_denunciar, true, r -> {
            Map<String, Object> sued = Server.db.find("users", "id", r.param("suedUserId"));
            if (sued == null || sued == r.user) throw new Server.Fail(-205, "Unknown member");
            if (Accounts.str(r.param("message")).trim().isEmpty()) throw new Server.Fail(-205, "Write what happened");
            Server.db.list("reports").add(map("from", r.user.get("id"), "to", sued.get("id"), "reason", num(r.param("reason"), -1),
                    "message", r.param("message"), "origin", Accounts.str(r.param("origin")), "when", System.currentTimeMillis()));
            return null;
        });
        Server.on("POST", Keys.accion_rating, true, r -> {
            int rating = num(r.param("rating"), -1);
            if (rating < 0 || rating > 5) throw new Server.Fail(-205, "Invalid rating");
            Server.db.list("ratings").add(map("from", r.user.get("id"), "rating", rating, "next", num(r.param("next"), 0),
                    "trigger", num(r.param("trigger"), 0), "version", num(r.param("version"), 0), "when", System.currentTimeMillis()));
            return null;
        });
        Server.on("POST", Keys.accion_rating_comment, true, r -> {
            if (Accounts.str(r.param("comment")).trim().isEmpty()) throw new Server.Fail(-205, "Write your opinion");
            Server.db.list("ratings").add(map("from", r.user.get("id"), "comment", r.param("comment"),
                    "version", num(r.param("version"), 0), "when", System.currentTimeMillis()));
            return null;
        });
        Server.on("GET", Keys.accion_ayuda, false, r -> {
            String lang = r.args.isEmpty() ? "2" : r.args.get(0);
            List<Object> items = new ArrayList<>();
            for (String l : new String[]{lang, "2"})
                if (items.isEmpty()) for (String[] h : help) if (h[0].equals(l)) items.add(map("question", h[1], "answer", h[2]));
            return map("items", items);
        });
    }

    /** Notes the app version a login came with. */
    static void seen(Object version) {
        if (num(version, 0) > release()) Server.db.list("releases").add(map("version", num(version, 0), "when", System.currentTimeMillis()));
    }

    /** The newest app version met so far: the current release. */
    static int release() {
        int v = 0;
        for (Map<String, Object> r : Server.db.list("releases")) v = Math.max(v, num(r.get("version"), 0));
        return v;
    }

    private static int bit(Server.Req r, String name) {
        return num(r.param(name), 0) == 1 ? 1 : 0;
    }

    private static Map<String, Object> newsletters(Map<String, Object> u) {
        return (Map<String, Object>) u.computeIfAbsent("newsletters", k -> new LinkedHashMap<>());
    }
}
