// Stand-in backend (stubs/server): my photos. upload_photo (multipart "photo": the new main photo,
// the old main one stays in the album) and upload_to_album answer {result:{id, fotos:url}};
// set_main_photo/<id> (PUT), upload_to_album/<id> and upload_photo (DELETE: that photo, the main
// photo); send_photo_facebook and send_main_photo_facebook import the Facebook photos photoId[]
// of the token's user (Facebook.picture); link_facebook ties that user to the account. Files are
// kept in <dataDir>/photos and served at https://static.example/photos/<id>.jpg and, by the image
// service (sti.mfstat.net, thumbor's URLs; its meta is People's), at /unsafe/WxH/photos/<id>.jpg
// scaled to that size (0 keeps the proportion).
package backend;

import static backend.Server.map;
import static backend.Server.num;

import com.melsavo.app.utiles.Keys;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Photos {
    private static final Pattern THUMBOR = Pattern.compile("/unsafe/(\\d+)x(\\d+)/(photos/\\d+\\.jpg)");

    static void init() {
        Server.on("POST", Keys.accion_upload_photo, true, r -> upload(r, part(r), true));
        Server.on("POST", Keys.accion_upload_to_album, true, r -> upload(r, part(r), false));
        Server.on("PUT", Keys.accion_set_main_photo, true, r -> {
            Map<String, Object> f = photo(r);
            Map<String, Object> main = Accounts.mainPhoto(r.user);
            if (main != null) main.put("mainPhoto", 0);
            f.put("mainPhoto", 1);
            return null;
        });
        Server.on("DELETE", Keys.accion_upload_to_album, true, r -> delete(r.user, photo(r)));
        Server.on("DELETE", Keys.accion_upload_photo, true, r -> {
            if (Accounts.mainPhoto(r.user) == null) throw new Server.Fail(-205, "There is no main photo");
            return delete(r.user, Accounts.mainPhoto(r.user));
        });
        Server.on("POST", Keys.accion_send_photo_facebook, true, r -> facebook(r, false));
        Server.on("POST", Keys.accion_send_main_photo_facebook, true, r -> facebook(r, true));
        Server.on("POST", Keys.accion_link_facebook, true, r -> {
            r.user.put("fbId", Facebook.user(r.param("token"))[1]);
            return null;
        });
    }

    /** The multipart part "photo" of the request. */
    private static byte[] part(Server.Req r) throws Server.Fail {
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        int start = body.indexOf("name=\"photo\"");
        int data = start < 0 ? -1 : body.indexOf("\r\n\r\n", start);
        int end = data < 0 ? -1 : body.indexOf("\r\n--", data + 4);
        if (end < 0) throw new Server.Fail(-205, "No photo was sent");
        return body.substring(data + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Stores the image as a new photo of r.user (the main one when main) and answers its id and URL. */
    static Map<String, Object> upload(Server.Req r, byte[] image, boolean main) throws Exception {
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(image));
        if (read == null) throw new Server.Fail(-205, "The file is not an image");
        long id = Server.db.next("photo", 1);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(rgb(read, read.getWidth(), read.getHeight()), "jpg", jpeg);
        Files.createDirectories(file(""));
        Files.write(file("photos/" + id + ".jpg"), jpeg.toByteArray());
        if (main && Accounts.mainPhoto(r.user) != null) Accounts.mainPhoto(r.user).put("mainPhoto", 0);
        String url = "https://static.example/photos/" + id + ".jpg";
        Accounts.photos(r.user).add(map("id", id, "url", url, "mainPhoto", main ? 1 : 0, "status", 1));
        return map("result", map("id", id, "fotos", url));
    }

    private static Map<String, Object> facebook(Server.Req r, boolean main) throws Exception {
        String[] fb = Facebook.user(r.param("token"));
        Map<String, Object> reply = null;
        for (String photoId : r.params("photoId[]")) reply = upload(r, Facebook.picture(fb, photoId), main);
        if (reply == null) throw new Server.Fail(-205, "No photo was chosen");
        return reply;
    }

    /** The photo of r.user whose id ends the path. */
    private static Map<String, Object> photo(Server.Req r) throws Server.Fail {
        for (Map<String, Object> f : Accounts.photos(r.user))
            if (!r.args.isEmpty() && String.valueOf(f.get("id")).equals(r.args.get(0))) return f;
        throw new Server.Fail(-205, "There is no such photo");
    }

    private static Map<String, Object> delete(Map<String, Object> u, Map<String, Object> f) throws Exception {
        Accounts.photos(u).remove(f);
        Files.deleteIfExists(file("photos/" + f.get("id") + ".jpg"));
        return null;
    }

    private static Path file(String path) {
        return Server.dataDir.resolve("photos").resolve(path.replaceFirst("^photos/?", ""));
    }

    private static BufferedImage rgb(Image source, int width, int height) {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(source, 0, 0, width, height, null);
        return out;
    }

    /** GET /photos/<id>.jpg and thumbor's /unsafe/WxH/photos/<id>.jpg: the stored images. */
    static void serve(HttpExchange x) {
        int http = 200;
        byte[] bytes;
        try {
            String path = x.getRequestURI().getPath();
            Matcher m = THUMBOR.matcher(path);
            Path f = file(m.matches() ? m.group(3) : path.substring(1));
            if (!(m.matches() || path.matches("/photos/\\d+\\.jpg")) || !Files.exists(f)) throw new IllegalArgumentException(path);
            bytes = Files.readAllBytes(f);
            int w = m.matches() ? num(m.group(1), 0) : 0, h = m.matches() ? num(m.group(2), 0) : 0;
            if (w > 0 || h > 0) {
                BufferedImage image = ImageIO.read(f.toFile());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(rgb(image, w > 0 ? w : image.getWidth() * h / image.getHeight(),
                        h > 0 ? h : image.getHeight() * w / image.getWidth()), "jpg", out);
                bytes = out.toByteArray();
            }
        } catch (Exception e) {
            http = 404;
            bytes = new byte[0];
        }
        System.out.println("GET " + x.getRequestURI().getRawPath() + " -> " + http);
        try (OutputStream o = x.getResponseBody()) {
            x.getResponseHeaders().set("Content-Type", "image/jpeg");
            x.getResponseHeaders().set("Connection", "close"); // an image read only in part is not left to a keep-alive cleaner
            x.sendResponseHeaders(http, bytes.length == 0 ? -1 : bytes.length);
            o.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
