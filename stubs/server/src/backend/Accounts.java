// Stand-in backend (stubs/server): accounts and sessions: check_email, register_new,
// register_new_fb (Facebook test users, data/facebook-test-users.tsv), login_user (also the
// auto-login), myprofile (GET and POST), set_push, logout, reactivate, recuperar_pass,
// suspender_cuenta. Account status is computed: -2 suspended, 3 no city yet (Facebook sign-up),
// 4 no seek/where/to yet (e-mail sign-up), else 1. Each session is an accessToken/secretToken pair
// valid for TTL_MS; a login typed on a device replaces the user's earlier sessions on that device.
package backend;

import static backend.Server.map;
import static backend.Server.num;

import com.melsavo.app.utiles.Keys;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class Accounts {
    static final long TTL_MS = 24 * 3600 * 1000L;
    static final String[] PERSONALITY = {"DET", "ROM", "IRR", "CUL", "EDU", "COM", "OPT", "REF", "ESP", "HUM"};
    static final String[] INTEREST_LISTS = {"CIN", "FDE", "MUS", "AFI", "LFR"};
    static final String[] DESCRIPTION = {"HIJ", "ALT", "TRA", "PRA", "PES", "BEB", "OSX", "CON", "PAR", "APA", "REG", "FUM", "EST", "ORI"};
    static final Map<String, String[]> facebook = new LinkedHashMap<>();

    static void init() throws Exception {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Accounts.class.getResourceAsStream("/facebook-test-users.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; )
                if (!line.startsWith("#") && !line.isEmpty()) facebook.put(line.split("\t")[0], line.split("\t"));
        }
        Server.on("GET", Keys.accion_check_email, false, r -> {
            Server.credential(r);
            String email = r.args.isEmpty() ? "" : Server.decode(r.args.get(0));
            return map("valid", validEmail(email) && byEmail(email) == null);
        });
        Server.on("POST", Keys.accion_register_new, false, Accounts::register);
        Server.on("POST", Keys.accion_register_new_fb, false, Accounts::registerFacebook);
        Server.on("POST", Keys.accion_login_user, false, Accounts::login);
        Server.on("GET", Keys.accion_myprofile, true, r -> map("items", myProfile(r.user)));
        Server.on("POST", Keys.accion_myprofile, true, r -> {
            update(r.user, r);
            return null;
        });
        Server.on("POST", Keys.accion_set_push, true, r -> {
            devices(r.user).put(str(r.param("deviceId")), str(r.param("token")));
            return null;
        });
        Server.on("POST", Keys.accion_logout, true, r -> {
            devices(r.user).remove(str(r.param("deviceId")));
            devices(r.user).values().removeIf(t -> t.equals(r.param("token")));
            Server.db.table("sessions").remove(r.token);
            return null;
        });
        Server.on("POST", Keys.accion_reactivate, true, r -> {
            r.user.remove("suspended");
            return null;
        });
        // The account's other sessions answer -15 from now on (Server.authenticate); a login reactivates it.
        Server.on("PUT", Keys.accion_suspender_cuenta, true, r -> {
            r.user.put("suspended", true);
            r.user.put("suspendReason", map("id", num(r.param("reasonId"), -1), "text", str(r.param("reasonText"))));
            return null;
        });
        // The reset link goes out by mail: kept in "mails" with its token.
        Server.on("POST", Keys.accion_recuperar_pass, false, r -> {
            Server.credential(r);
            Map<String, Object> u = byEmail(str(r.param("useraliasormail")).trim());
            if (u == null) throw new Server.Fail(-202, "There is no account with this email");
            Server.db.list("mails").add(map("to", u.get("id"), "email", u.get("email"), "type", "recover_password",
                    "token", Server.random(16), "when", System.currentTimeMillis()));
            return null;
        });
    }

    private static Map<String, Object> register(Server.Req r) throws Exception {
        Server.credential(r);
        Map<String, Object> u = map("id", String.valueOf(Server.db.next("user", 100001)), "password", Server.random(5),
                "created", System.currentTimeMillis(), "credits", 0);
        if (r.param("alias") == null || r.param("email") == null || r.param("year") == null || r.param("cityId") == null)
            throw new Server.Fail(-205, "Missing registration data");
        update(u, r);
        Server.db.list("users").add(u);
        Profile.mail(u);
        devices(u).put(str(r.param("deviceId")), "");
        return session(u, r.param("deviceId"));
    }

    private static Map<String, Object> registerFacebook(Server.Req r) throws Exception {
        Server.credential(r);
        String[] fb = facebook.get(str(r.param("token")));
        if (fb == null) throw new Server.Fail(-225, "Invalid Facebook session");
        LocalDate birthday = LocalDate.parse(fb[4]);
        if (age(birthday) < 18) throw new Server.Fail(-208, "Invalid birth date");
        Map<String, Object> u = Server.db.find("users", "fbId", fb[1]);
        if (u == null) u = byEmail(fb[3]);
        if (u == null) {
            u = map("id", String.valueOf(Server.db.next("user", 100001)), "password", Server.random(5),
                    "created", System.currentTimeMillis(), "credits", 0, "email", fb[3], "alias", fb[2].split(" ")[0],
                    "birthday", fb[4], "gender", Integer.parseInt(fb[5]), "lang", str(r.param("lang")));
            Server.db.list("users").add(u);
        }
        u.put("fbId", fb[1]);
        devices(u).put(str(r.param("deviceId")), "");
        return session(u, r.param("deviceId"));
    }

    /** Login and auto-login: credential = AES-GCM of {user, password (raw or URL-encoded), version, date, ...}. */
    private static Map<String, Object> login(Server.Req r) throws Exception {
        Map<String, Object> c = Server.credential(r);
        Settings.seen(c.get("version"));
        String pw = str(c.get("password"));
        Map<String, Object> u = byEmail(str(c.get("user")).trim());
        if (u == null || !(pw.equals(u.get("password")) || Server.decode(pw).equals(u.get("password"))))
            throw new Server.Fail(-219, "Invalid email or password");
        String device = r.param("deviceId");
        if (device != null) devices(u).put(device, str(r.param("token")));
        // A password typed on a device's login screen (autologin 0) replaces the user's sessions there.
        if (num(c.get("autologin"), 1) == 0 && device != null)
            Server.db.table("sessions").values().removeIf(s -> device.equals(s.get("device")) && u.get("id").equals(s.get("user")));
        return session(u, device);
    }

    /**
     * Applies the profile fields the app posts (registration data: alias, email, year, month, day,
     * gender, cityId, lang; profile completion: to[], seek, where; my data: birthday, minAge, maxAge, onlyMyLang).
     */
    private static void update(Map<String, Object> u, Server.Req r) throws Server.Fail {
        String alias = r.param("alias"), email = r.param("email");
        if (alias != null) {
            if (alias.trim().length() < 2 || alias.trim().length() > 30) throw new Server.Fail(-205, "Invalid alias");
            u.put("alias", alias.trim());
        }
        if (email != null) {
            Map<String, Object> other = byEmail(email.trim());
            if (!validEmail(email.trim())) throw new Server.Fail(-205, "Invalid email");
            if (other != null && other != u) throw new Server.Fail(-201, "This email is already registered");
            u.put("email", email.trim());
        }
        if (r.param("birthday") != null) { // the profile editor's y-m-d, not zero-padded
            String[] ymd = (r.param("birthday") + "--").split("-", -1);
            for (int k = 0; k < 3; k++) r.params.put(new String[]{"year", "month", "day"}[k], List.of(ymd[k]));
        }
        if (r.param("year") != null) {
            LocalDate b;
            try {
                b = LocalDate.of(num(r.param("year"), 0), num(r.param("month"), 0), num(r.param("day"), 0));
            } catch (Exception e) {
                throw new Server.Fail(-208, "Invalid birth date");
            }
            if (age(b) < 18) throw new Server.Fail(-208, "Invalid birth date");
            u.put("birthday", b.toString());
        }
        if (r.param("gender") != null) {
            int g = num(r.param("gender"), -1);
            if (g != 0 && g != 1) throw new Server.Fail(-205, "Invalid gender");
            u.put("gender", g);
        }
        if (r.param("cityId") != null) {
            if (!Geo.cities.containsKey(num(r.param("cityId"), 0))) throw new Server.Fail(-205, "Choose a city from the list");
            u.put("cityId", num(r.param("cityId"), 0));
        }
        if (r.param("lang") != null) u.put("lang", r.param("lang"));
        for (String k : new String[]{"minAge", "maxAge", "onlyMyLang"}) if (r.param(k) != null) u.put(k, num(r.param(k), 0));
        if (r.param("seek") != null) u.put("seek", num(r.param("seek"), 0));
        if (r.param("where") != null) u.put("where", num(r.param("where"), 0));
        if (r.params.containsKey("to[]")) u.put("to", new ArrayList<>(r.params("to[]")));
    }

    /** Opens a session for u on device and answers the login reply (S-LOGIN). */
    static Map<String, Object> session(Map<String, Object> u, String device) throws Exception {
        Chat.account((String) u.get("id"), (String) u.get("password"));
        Map<String, Map<String, Object>> sessions = Server.db.table("sessions");
        long now = System.currentTimeMillis();
        sessions.values().removeIf(s -> ((Number) s.get("expires")).longValue() < now);
        String token = Server.random(16), secret = Server.random(20);
        sessions.put(token, map("user", u.get("id"), "secret", secret, "expires", now + TTL_MS, "device", device));
        u.put("lastSeen", now);
        u.remove("invisible"); // the app's login reply carries no invisibility: the app starts visible, so does the member
        int age = age(u), vip = vip(u) ? 1 : 0;
        List<String> to = to(u);
        Map<String, Object> loc = Geo.location(num(u.get("cityId"), 0));
        Map<String, Object> profile = map("photoStatus", photoStatus(u), "email", u.get("email"), "photoURL", photoUrl(u),
                "alias", u.get("alias"), "searchIn", num(u.get("where"), 0),
                "pwd", Base64.getEncoder().encodeToString(((String) u.get("password")).getBytes(StandardCharsets.UTF_8)),
                "age", age, "gender", num(u.get("gender"), 1), "seek", num(u.get("seek"), 0), "status", status(u), "trial", 0,
                "signUpDate", Server.date(((Number) u.get("created")).longValue()), "vip", vip, "credits", num(u.get("credits"), 0),
                "onlyMyLang", num(u.get("onlyMyLang"), 0), "location", loc);
        if (mainPhoto(u) != null) profile.put("photoId", mainPhoto(u).get("id"));
        if (num(u.get("lang"), -1) >= 0) profile.put("lang", num(u.get("lang"), 1));
        String id = (String) u.get("id");
        return map("time", now / 1000, "accessToken", token, "secretToken", secret, "version", map("adRate", vip == 1 ? 0 : 5, "id", Settings.release()),
                "userInfo", map("userId", id,
                        "quickSearch", map("to", to.isEmpty() ? 0 : num(to.get(0), 0), "maximumAge", maxAge(u), "minimumAge", minAge(u),
                                "where", String.valueOf(num(u.get("where"), 0)), "lookingFor", num(u.get("seek"), 0)),
                        "myLists", map("visits", unread("visits", id), "messages", unread("messages", id), "chats", unread("chats", id),
                                "mobis", unread("mobis", id), "likes", unread("votes", id)),
                        "profile", profile, "alerts", alerts(u)));
    }

    /** S-MYPROFILE items. */
    static Map<String, Object> myProfile(Map<String, Object> u) {
        Map<String, Object> loc = Geo.location(num(u.get("cityId"), 0));
        loc.remove("country");
        Map<String, Object> personality = new LinkedHashMap<>(), interests = new LinkedHashMap<>(), description = new LinkedHashMap<>();
        Map<String, Object> p = section(u, "personality"), in = section(u, "interests"), d = section(u, "description");
        int filled = mainPhoto(u) != null ? 1 : 0, total = 2;
        if (!str(u.get("presentation")).isEmpty()) filled++;
        for (String k : PERSONALITY) personality.put(k, str(p.get(k)));
        for (String k : INTEREST_LISTS) interests.put(k, in.getOrDefault(k, new ArrayList<>()));
        interests.put("PDE", str(in.get("PDE")));
        for (String k : DESCRIPTION) description.put(k, str(d.get(k)));
        description.put("IDI", d.getOrDefault("IDI", new ArrayList<>()));
        for (Map<String, Object> sec : List.of(personality, interests, description))
            for (Object v : sec.values()) {
                total++;
                if (v instanceof List ? !((List<?>) v).isEmpty() : !str(v).isEmpty()) filled++;
            }
        List<Object> photos = new ArrayList<>();
        for (Map<String, Object> f : photos(u))
            photos.add(map("id", f.get("id"), "url", f.get("url"), "mainPhoto", num(f.get("mainPhoto"), 0), "status", num(f.get("status"), 0)));
        return map("user", map("id", u.get("id"), "alias", u.get("alias"), "photoURL", photoUrl(u), "age", age(u),
                        "gender", num(u.get("gender"), 1), "percentage", filled * 100 / total, "photoStatus", photoStatus(u), "location", loc),
                "presentation", map("text", str(u.get("presentation"))),
                "personalData", map("seek", num(u.get("seek"), 0), "where", num(u.get("where"), 0), "minAge", minAge(u),
                        "maxAge", maxAge(u), "birthday", str(u.get("birthday")), "email", u.get("email"), "to", to(u)),
                "personality", personality, "interests", interests, "description", description, "photos", photos);
    }

    static int status(Map<String, Object> u) {
        if (Boolean.TRUE.equals(u.get("suspended"))) return -2;
        if (num(u.get("cityId"), 0) == 0) return 3;
        return u.containsKey("seek") && u.containsKey("where") && !to(u).isEmpty() ? 1 : 4;
    }

    static Map<String, Object> byEmail(String email) {
        for (Map<String, Object> u : Server.db.list("users"))
            if (email.equalsIgnoreCase(str(u.get("email")))) return u;
        return null;
    }

    static boolean vip(Map<String, Object> u) {
        return u.get("vipUntil") instanceof Number && ((Number) u.get("vipUntil")).longValue() > System.currentTimeMillis();
    }

    static int age(Map<String, Object> u) {
        return u.get("birthday") == null ? 0 : age(LocalDate.parse((String) u.get("birthday")));
    }

    private static int age(LocalDate birthday) {
        return Period.between(birthday, LocalDate.now(ZoneOffset.UTC)).getYears();
    }

    static int minAge(Map<String, Object> u) {
        return num(u.get("minAge"), Math.max(18, age(u) - 10));
    }

    static int maxAge(Map<String, Object> u) {
        return num(u.get("maxAge"), age(u) + 10);
    }

    static List<String> to(Map<String, Object> u) {
        return (List<String>) u.getOrDefault("to", new ArrayList<>());
    }

    static List<Map<String, Object>> photos(Map<String, Object> u) {
        return (List<Map<String, Object>>) u.computeIfAbsent("photos", k -> new ArrayList<>());
    }

    static Map<String, Object> mainPhoto(Map<String, Object> u) {
        for (Map<String, Object> f : photos(u)) if (num(f.get("mainPhoto"), 0) == 1) return f;
        return null;
    }

    /** 1 valid, -1 pending, -2 rejected (the main photo's status); 0 without a photo. */
    static int photoStatus(Map<String, Object> u) {
        return mainPhoto(u) == null ? 0 : num(mainPhoto(u).get("status"), 0);
    }

    static String photoUrl(Map<String, Object> u) {
        if (mainPhoto(u) != null) return (String) mainPhoto(u).get("url");
        return "https://static.example/photo/" + (num(u.get("gender"), 1) == 0 ? "sinfotomn" : "sinfotohn") + "_125.jpg";
    }

    /** Push alert settings, ids 1 messages, 2 mobis, 3 chat, 4 visit, 5 friends online, 6 added as friend. */
    static List<Map<String, Object>> alerts(Map<String, Object> u) {
        return (List<Map<String, Object>>) u.computeIfAbsent("alerts", k -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (int id = 1; id <= 6; id++) l.add(map("id", id, "onlineChecked", 1, "offlineChecked", 1));
            return l;
        });
    }

    /** deviceId -> push token. */
    static Map<String, String> devices(Map<String, Object> u) {
        return (Map<String, String>) u.computeIfAbsent("devices", k -> new LinkedHashMap<>());
    }

    static Map<String, Object> section(Map<String, Object> u, String name) {
        return (Map<String, Object>) u.getOrDefault(name, new LinkedHashMap<>());
    }

    /** Records of a collection addressed to userId ("to") and not yet read ("read" unset); of votes, the likes (yes). */
    static int unread(String collection, String userId) {
        int n = 0;
        for (Map<String, Object> m : Server.db.list(collection))
            if (userId.equals(String.valueOf(m.get("to"))) && m.get("read") == null && m.get("deletedTo") == null && num(m.getOrDefault("vote", 2), 2) == 2) n++;
        return n;
    }

    static boolean validEmail(String email) {
        return email.matches("[^@\\s/?&]+@[^@\\s/?&]+\\.[^@\\s/?&]+");
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }
}
