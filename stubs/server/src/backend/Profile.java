// Stand-in backend (stubs/server): my profile's sections and account details. profile_presentation,
// profile_description, profile_personality and profile_interests store what each editor tab sends
// (myprofile shows it back); change_password takes the AES-GCM credential {oldPassword,
// newPassword} and refuses a wrong old password (-219); cambiar_mail keeps the new address pending
// and mails its validation link; email_validation mails that link again (or the account's own).
// Mails are kept in "mails" with their token, as recuperar_pass keeps them.
package backend;

import static backend.Accounts.str;
import static backend.Server.map;

import com.melsavo.app.utiles.Keys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

final class Profile {
    static void init() {
        Server.on("POST", Keys.accion_profile_presentation, true, r -> {
            r.user.put("presentation", str(r.param("presentation")).trim());
            return null;
        });
        Server.on("POST", Keys.accion_profile_description, true, r -> section(r, "description", Accounts.DESCRIPTION, "IDI"));
        Server.on("POST", Keys.accion_profile_personality, true, r -> section(r, "personality", Accounts.PERSONALITY));
        Server.on("POST", Keys.accion_profile_interests, true, r -> section(r, "interests", new String[]{"PDE"}, Accounts.INTEREST_LISTS));
        Server.on("POST", Keys.accion_change_password, true, r -> {
            Map<String, Object> c = Server.decrypt(r);
            if (!str(c.get("oldPassword")).equals(r.user.get("password")))
                throw new Server.Fail(-219, "The current password is not correct");
            String password = str(c.get("newPassword"));
            if (password.length() < 4) throw new Server.Fail(-205, "The new password is too short");
            r.user.put("password", password);
            Chat.account((String) r.user.get("id"), password);
            return null;
        });
        Server.on("POST", Keys.accion_cambiar_mail, true, r -> {
            String email = str(r.param("email")).trim();
            if (!Accounts.validEmail(email)) throw new Server.Fail(-205, "Invalid email");
            if (Accounts.byEmail(email) != null) throw new Server.Fail(-201, "This email is already registered");
            r.user.put("newEmail", email);
            mail(r.user);
            return null;
        });
        Server.on("POST", Keys.accion_email_validation, true, r -> {
            mail(r.user);
            return null;
        });
    }

    /** Stores the single-valued keys and the lists (key[]) the request sends as the user's section. */
    private static Map<String, Object> section(Server.Req r, String name, String[] values, String... lists) {
        Map<String, Object> s = new LinkedHashMap<>();
        for (String k : values) s.put(k, str(r.param(k)));
        for (String k : lists) s.put(k, new ArrayList<>(r.params(k + "[]")));
        r.user.put(name, s);
        return null;
    }

    /** Mails the validation link of the pending new address, or of the account's address. */
    static void mail(Map<String, Object> u) {
        String pending = str(u.get("newEmail"));
        Server.db.list("mails").add(map("to", u.get("id"), "email", pending.isEmpty() ? u.get("email") : pending,
                "type", pending.isEmpty() ? "validate_email" : "change_email", "token", Server.random(16), "when", System.currentTimeMillis()));
    }
}
