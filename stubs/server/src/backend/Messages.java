// Stand-in backend (stubs/server): messages and mobis between members (records in Lists' header).
// Messages: create_message (usersTo[], subject, body), put_message_read/<id>, put_messages_all_read,
// delete_message/<id> (each side deletes its own copy); Lists serves the inbox and sent lists.
// Mobis: set_mobis sends the free ones (ids below 10), create_mobi the others for 100 credits a
// recipient and answers the credits left; mobis_recibidos (as the inbox, content "<mobi>;<body or
// Mobi>"), put_mobis_read/<id>/. The mobi pictures (static.example/images/mobis/<density>/m<id>.gif)
// are placeholders: one solid colour each.
package backend;

import static backend.Server.map;
import static backend.Server.num;

import com.melsavo.app.utiles.Keys;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

final class Messages {
    static final int MOBI_CREDITS = 100;

    static void init() {
        Server.on("POST", Keys.accion_create_message, true, r -> send(r, "messages", r.param("subject"), r.param("body")));
        Server.on("PUT", Keys.accion_put_message_read, true, r -> read(r, "messages", r.args.get(0)));
        Server.on("PUT", Keys.accion_put_messages_all_read, true, r -> {
            for (Map<String, Object> m : Server.db.list("messages"))
                if (r.user.get("id").equals(m.get("to")) && m.get("read") == null) m.put("read", System.currentTimeMillis());
            return null;
        });
        Server.on("DELETE", Keys.accion_delete_message, true, r -> {
            Map<String, Object> m = mine(r, "messages", r.args.get(0), "from");
            m.put(r.user.get("id").equals(m.get("to")) ? "deletedTo" : "deletedFrom", System.currentTimeMillis());
            return null;
        });
        Server.on("POST", Keys.accion_set_mobis, true, r -> {
            if (num(r.param("subject"), 0) <= 0 || num(r.param("subject"), 0) >= 10) throw new Server.Fail(-13, "This mobi costs credits");
            return send(r, "mobis", r.param("subject"), "");
        });
        Server.on("POST", Keys.accion_create_mobi, true, r -> {
            int credits = num(r.user.get("credits"), 0), cost = MOBI_CREDITS * r.params("usersTo[]").size();
            if (credits < cost) throw new Server.Fail(-13, "Not enough credits");
            send(r, "mobis", r.param("subject"), r.param("body") == null ? "" : r.param("body"));
            r.user.put("credits", credits - cost);
            return map("items", map("credits", credits - cost));
        });
        Server.on("GET", Keys.accion_mobis_recibidos, true, r -> Lists.messages(r, "mobis", true));
        Server.on("PUT", Keys.accion_put_mobis_read, true, r -> read(r, "mobis", r.args.get(0)));
    }

    /** Stores one record for each recipient (an existing member other than the sender). */
    private static Map<String, Object> send(Server.Req r, String collection, String subject, String body) throws Server.Fail {
        if (subject == null || subject.trim().isEmpty() || body == null || collection.equals("messages") && body.trim().isEmpty())
            throw new Server.Fail(-205, "The message is empty");
        if (r.params("usersTo[]").isEmpty()) throw new Server.Fail(-205, "No recipient");
        for (String to : r.params("usersTo[]"))
            if (Server.db.find("users", "id", to) == null || to.equals(r.user.get("id"))) throw new Server.Fail(-205, "Unknown recipient");
        for (String to : r.params("usersTo[]"))
            Server.db.list(collection).add(map("id", Server.db.next(collection, 1), "from", r.user.get("id"), "to", to,
                    "subject", collection.equals("mobis") ? subject + ";" + (body.isEmpty() ? "Mobi" : body) : subject,
                    "body", body, "when", System.currentTimeMillis()));
        return null;
    }

    private static Map<String, Object> read(Server.Req r, String collection, String id) throws Server.Fail {
        Map<String, Object> m = mine(r, collection, id, null);
        if (m.get("read") == null) m.put("read", System.currentTimeMillis());
        return null;
    }

    /** The record with this id that the user received (or, with side "from", also sent). */
    private static Map<String, Object> mine(Server.Req r, String collection, String id, String side) throws Server.Fail {
        Map<String, Object> m = Server.db.find(collection, "id", id);
        if (m == null || !r.user.get("id").equals(m.get("to")) && (side == null || !r.user.get("id").equals(m.get(side))))
            throw new Server.Fail(-205, "Unknown message");
        return m;
    }

    /** GET /images/mobis/<density>/m<id>.gif: a placeholder picture of the mobi, its colour from the id. */
    static void picture(HttpExchange x) {
        try (OutputStream o = x.getResponseBody()) {
            String name = x.getRequestURI().getPath().replaceAll(".*/m(\\d+)\\.gif$", "$1");
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            g.setColor(Color.getHSBColor(num(name, 0) / 33f, 0.6f, 0.9f));
            g.fillRect(0, 0, 96, 96);
            ByteArrayOutputStream gif = new ByteArrayOutputStream();
            ImageIO.write(image, "gif", gif);
            x.getResponseHeaders().set("Content-Type", "image/gif");
            x.sendResponseHeaders(200, gif.size());
            o.write(gif.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
