// Stand-in of Facebook's Graph API (graph.facebook.com, stubs/hosts) for the Facebook SDK's
// requests: the users of data/facebook-test-users.tsv by access token; /me, /<userId>/albums,
// /<albumId>/photos and /<photoId>/picture. Each user has the album <userId>01 ("Profile
// Pictures") with the photos <userId>0101..<userId>0103; a photo's picture is a JPEG in one colour
// computed from its id. Pictures are public; any other request without a known token, or for another user's
// data, gets Graph's OAuth error. Served under /v16.0/, the Graph version of the SDK the app uses.
package backend;

import static backend.Server.map;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class Facebook {
    static final String GRAPH = "https://graph.facebook.com/v16.0/";
    private static final int PHOTOS = 3;

    /** The test user of the token: token, fbId, name, email, birthday, gender. */
    static String[] user(String token) throws Server.Fail {
        String[] fb = token == null ? null : Accounts.facebook.get(token);
        if (fb == null) throw new Server.Fail(-225, "Invalid Facebook session");
        return fb;
    }

    private static String[] owner(String photoId) throws Server.Fail {
        for (String[] fb : Accounts.facebook.values()) if (photoId.startsWith(fb[1])) return fb;
        throw new Server.Fail(190, "unknown photo");
    }

    /** The picture of the user's photo photoId. */
    static byte[] picture(String[] fb, String photoId) throws Exception {
        if (!photoId.matches(fb[1] + "010[1-" + PHOTOS + "]")) throw new Server.Fail(-205, "There is no such Facebook photo");
        BufferedImage image = new BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(photoId.hashCode() & 0xffffff));
        g.fillRect(0, 0, 320, 320);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static void graph(HttpExchange x) {
        int http = 200;
        String type = "application/json";
        byte[] bytes;
        try {
            String[] path = x.getRequestURI().getPath().substring(GRAPH.length() - "https://graph.facebook.com".length())
                    .replaceFirst("^/+", "").split("/"); // the app's paths start with "/" too
            String token = null;
            for (String p : String.valueOf(x.getRequestURI().getRawQuery()).split("&"))
                if (p.startsWith("access_token=")) token = Server.decode(p.substring(13));
            String edge = path.length > 1 ? path[1] : "";
            String[] fb = edge.equals("picture") ? owner(path[0]) : user(token); // pictures are public, as on Facebook's CDN
            String id = path[0].equals("me") ? fb[1] : path[0];
            if (!id.startsWith(fb[1])) throw new Server.Fail(190, "other user");
            List<Object> data = new ArrayList<>();
            Map<String, Object> reply = map("data", data);
            if (edge.isEmpty() && id.equals(fb[1])) reply = map("id", fb[1], "name", fb[2]);
            else if (edge.equals("albums") && id.equals(fb[1]))
                data.add(map("id", fb[1] + "01", "name", "Profile Pictures", "picture", map("data", map("url", GRAPH + fb[1] + "0101/picture"))));
            else if (edge.equals("photos") && id.equals(fb[1] + "01"))
                for (int n = 1; n <= PHOTOS; n++) data.add(map("id", id + "0" + n, "picture", GRAPH + id + "0" + n + "/picture"));
            else if (edge.equals("picture")) {
                type = "image/jpeg";
                reply = null;
            } else throw new Server.Fail(190, "unknown path");
            bytes = reply == null ? picture(fb, id) : Json.write(reply).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every failure, whatever Fail code was thrown, answers HTTP 400 with Graph's OAuth
            // error, code 190. Real Graph reports an unknown object or path with other codes, such
            // as 100.
            http = 400;
            bytes = Json.write(map("error", map("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190)))
                    .getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("GRAPH " + x.getRequestURI().getRawPath() + " -> " + http);
        try (OutputStream o = x.getResponseBody()) {
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(http, bytes.length);
            o.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
