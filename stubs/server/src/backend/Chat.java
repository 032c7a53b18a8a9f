// Stand-in backend (stubs/server): the chat accounts of the stand-in XMPP server (prosody,
// stubs/prosody, authentication internal_plain). The account <userId>@im.melsavo.com with the app
// account's password is written straight into prosody's storage (<dataDir>/chat), which prosody
// reads at each login.
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

final class Chat {
    static final String HOST = "im.melsavo.com";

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
