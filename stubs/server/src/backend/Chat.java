// Stand-in backend (stubs/server): the chat accounts of the stand-in XMPP server (prosody,
// stubs/prosody, authentication internal_plain). The account <userId>@im.melsavo.com with the app
// account's password is written straight into prosody's storage (<dataDir>/chat), which prosody
// reads at each login. Chat bookkeeping: prosody's mod_melsavo_log appends each message a user
// sends to <dataDir>/chat/messages.jsonl, read (sync, before every request) into the chats records
// (Lists.java); init_chat/stab_chat (POST userId) open a chatSessions record {from, to, init?, stab?,
// gone?} that gone_chat (PUT) closes; old_chats/<userId>[/<before ms>]?items=N gives the conversation
// newest first, of which members without VIP see the FREE_OLD newest (-13 with the total count past
// them); delete_chat_from_user/<userId> and delete_chats (DELETE) mark received chats read;
// delete_selected_chats (POST usersToDelete=id,id) hides the conversations from the user (deletedBy) and marks them read.
package backend;

import static backend.Server.map;
import static backend.Server.num;

import com.melsavo.app.utiles.Keys;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class Chat {
    static final String HOST = "im.melsavo.com";
    static final int FREE_OLD = 10;

    static void init() {
        Server.on("POST", Keys.accion_init_chat, true, r -> session(r, "init"));
        Server.on("POST", Keys.accion_stab_chat, true, r -> session(r, "stab"));
        Server.on("PUT", Keys.accion_gone_chat, true, r -> {
            for (Map<String, Object> s : Server.db.list("chatSessions"))
                if (r.user.get("id").equals(s.get("from")) && s.get("gone") == null) s.put("gone", System.currentTimeMillis());
            return null;
        });
        Server.on("GET", Keys.accion_old_chats, true, Chat::old);
        Server.on("DELETE", Keys.accion_delete_chat_from_user, true, r -> markRead(r, r.args.get(0)));
        Server.on("DELETE", Keys.accion_delete_chats, true, r -> markRead(r, null));
        Server.on("POST", Keys.accion_delete_selected_chats, true, r -> {
            List<String> users = Arrays.asList(String.valueOf(r.param("usersToDelete")).split(","));
            for (Map<String, Object> c : Server.db.list("chats"))
                if (users.contains(other(c, r.user.get("id")))) ((List<Object>) c.computeIfAbsent("deletedBy", k -> new ArrayList<>())).add(r.user.get("id"));
            for (String user : users) markRead(r, user);
            return null;
        });
    }

    /** Reads the messages prosody logged since the last call into chats records. */
    static void sync() throws IOException {
        Path log = Server.dataDir.resolve("chat").resolve("messages.jsonl");
        if (!Files.exists(log)) return;
        Map<String, Object> state = Server.db.table("chatLog").computeIfAbsent("messages.jsonl", k -> map("read", 0));
        try (RandomAccessFile f = new RandomAccessFile(log.toFile(), "r")) {
            long read = ((Number) state.get("read")).longValue();
            byte[] rest = new byte[(int) (f.length() - read)];
            f.seek(read);
            f.readFully(rest);
            String text = new String(rest, StandardCharsets.UTF_8);
            int end = text.lastIndexOf('\n') + 1;
            for (String line : text.substring(0, end).split("\n")) {
                if (line.isEmpty()) continue;
                Map<String, Object> m = (Map<String, Object>) Json.parse(line);
                Server.db.list("chats").add(map("id", String.valueOf(Server.db.next("chat", 1)), "from", m.get("from"),
                        "to", m.get("to"), "content", m.get("body"), "when", m.get("when")));
            }
            state.put("read", read + text.substring(0, end).getBytes(StandardCharsets.UTF_8).length);
        }
    }

    private static Map<String, Object> session(Server.Req r, String step) throws Server.Fail {
        Object me = r.user.get("id"), to = r.param("userId");
        if (Server.db.find("users", "id", to) == null) throw new Server.Fail(-1, "Unknown user");
        Map<String, Object> open = null;
        for (Map<String, Object> s : Server.db.list("chatSessions"))
            if (me.equals(s.get("from")) && to.equals(s.get("to")) && s.get("gone") == null) open = s;
        if (open == null) Server.db.list("chatSessions").add(open = map("from", me, "to", to));
        open.put(step, System.currentTimeMillis());
        return null;
    }

    private static Map<String, Object> old(Server.Req r) throws Server.Fail {
        Object me = r.user.get("id");
        String with = r.args.get(0);
        long before = r.args.size() > 1 ? Long.parseLong(r.args.get(1)) : Long.MAX_VALUE;
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> c : Server.db.list("chats"))
            if (with.equals(other(c, me)) && !((List<Object>) c.getOrDefault("deletedBy", List.of())).contains(me)) all.add(c);
        all.sort(Comparator.comparingLong(c -> -((Number) c.get("when")).longValue()));
        List<Map<String, Object>> seen = Accounts.vip(r.user) ? all : all.subList(0, Math.min(FREE_OLD, all.size()));
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> c : seen)
            if (((Number) c.get("when")).longValue() < before && items.size() < num(r.param("items"), 50))
                items.add(map("when", c.get("when"), "id", c.get("id"), "userid", c.get("from"), "content", c.get("content")));
        if (items.isEmpty() && seen.size() < all.size()) throw new Server.Fail(-13, String.valueOf(all.size()));
        return map("totalItems", all.size(), "items", items);
    }

    private static Map<String, Object> markRead(Server.Req r, String from) {
        for (Map<String, Object> c : Server.db.list("chats"))
            if (r.user.get("id").equals(c.get("to")) && (from == null || from.equals(c.get("from"))) && c.get("read") == null)
                c.put("read", System.currentTimeMillis());
        return null;
    }

    /** The other party of a chat record, or null when me is neither. */
    private static Object other(Map<String, Object> c, Object me) {
        return me.equals(c.get("from")) ? c.get("to") : me.equals(c.get("to")) ? c.get("from") : null;
    }

    /** Creates or updates the chat account of userId with password. */
    static void account(String userId, String password) throws IOException {
        Path dir = Server.dataDir.resolve("chat").resolve(encode(HOST)).resolve("accounts");
        Files.createDirectories(dir);
        StringBuilder lua = new StringBuilder("return {\n\t[\"password\"] = \"");
        for (byte b : password.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c >= 0x20 && c < 0x7f && c != '"' && c != '\\') lua.append((char) c);
            else lua.append(String.format("\\%03d", c));
        }
        Files.write(dir.resolve(encode(userId) + ".dat"), lua.append("\";\n};\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Prosody's file-name encoding: every non-alphanumeric byte as %xx. */
    private static String encode(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            int c = x & 0xff;
            if (Character.isLetterOrDigit(c) && c < 0x80) b.append((char) c);
            else b.append(String.format("%%%02x", c));
        }
        return b.toString();
    }
}
