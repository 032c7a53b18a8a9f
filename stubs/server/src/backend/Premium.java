// Stand-in backend (stubs/server): the premium store, on the packs of data/premium.tsv (each sold as a
// Google Play product). premium_vip/<cid> and premium_credits/<cid> list them: items [{id, productId,
// name, price}], VIP packs also pricePerWeek and discount (percent saved against the one-month pack).
// premium_renewvip turns the VIP plan's renewal on (POST) or off (DELETE), for VIP members only (-13).
// confirm_google_vip / confirm_google_credits grant a pack only for a purchase Google Play confirms; Play's
// purchase records cannot be reached from here, so every confirmation is refused (-30) and nothing is
// granted.
// Admin entry point (an operator's, and the tests'; the app has no way to it): a file *.tsv moved into
// <dataDir>/admin/ is applied within a moment and deleted. Each line is "<email>\tvip\t<packId>" (VIP for
// the pack's months from now or from the current end, renewing) or "<email>\tcredits\t<n>" (n credits more).
package backend;

import static backend.Server.map;
import static backend.Server.num;

import com.melsavo.app.utiles.Keys;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Premium {
    /** packs by kind ("vip", "credits"), in file order: {id, productId, name, cents, amount}. */
    private static final Map<String, List<Map<String, Object>>> packs = new LinkedHashMap<>();

    static void init() throws Exception {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(Premium.class.getResourceAsStream("/premium.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#") || line.isEmpty()) continue;
                String[] f = line.split("\t");
                packs.computeIfAbsent(f[0], k -> new ArrayList<>()).add(map("id", Integer.parseInt(f[1]), "productId", f[2],
                        "name", f[3], "cents", Integer.parseInt(f[4]), "amount", Integer.parseInt(f[5])));
            }
        }
        Server.on("GET", Keys.accion_premium_vip, true, r -> map("items", items("vip")));
        Server.on("GET", Keys.accion_premium_credits, true, r -> map("items", items("credits")));
        Server.on("POST", Keys.accion_premium_renewvip, true, r -> renew(r, 1));
        Server.on("DELETE", Keys.accion_premium_renewvip, true, r -> renew(r, 0));
        for (String action : new String[]{Keys.accion_confirm_google_vip, Keys.accion_confirm_google_credits})
            Server.on("POST", action, true, r -> {
                throw new Server.Fail(-30, "Google Play could not confirm this purchase");
            });
        Thread admin = new Thread(Premium::admin, "admin");
        admin.setDaemon(true);
        admin.start();
    }

    private static List<Object> items(String kind) {
        List<Object> items = new ArrayList<>();
        double monthly = 0;
        for (Map<String, Object> p : packs.get(kind)) {
            int cents = num(p.get("cents"), 0), amount = num(p.get("amount"), 1);
            Map<String, Object> item = map("id", p.get("id"), "productId", p.get("productId"), "name", p.get("name"), "price", price(cents));
            if (kind.equals("vip")) {
                if (monthly == 0) monthly = cents;
                item.put("pricePerWeek", weekly(cents, amount));
                item.put("discount", Math.round(100 - 100.0 * cents / amount / monthly));
            }
            items.add(item);
        }
        return items;
    }

    /** Euros a week of a price in cents for so many months. */
    private static double weekly(int cents, int months) {
        return Math.round(cents * 12.0 / 52 / months) / 100.0;
    }

    private static String price(int cents) {
        return String.format(Locale.forLanguageTag("es"), "%.2f €", cents / 100.0);
    }

    private static Map<String, Object> renew(Server.Req r, int autoRenew) throws Server.Fail {
        if (!Accounts.vip(r.user)) throw new Server.Fail(-13, "Only VIP members have a subscription to renew or cancel");
        Accounts.section(r.user, "vipPlan").put("autoRenew", autoRenew);
        return null;
    }

    /** Applies the files dropped into <dataDir>/admin/, each under the data's lock, then deletes them. */
    private static void admin() {
        Path dir = Server.dataDir.resolve("admin");
        for (; ; ) {
            try {
                Files.createDirectories(dir);
                try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.tsv")) {
                    for (Path file : files) {
                        try {
                            synchronized (Server.db) {
                                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) if (!line.isEmpty()) grant(line.split("\t"));
                                Server.db.save();
                            }
                        } finally {
                            Files.delete(file);
                        }
                    }
                }
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void grant(String[] f) {
        Map<String, Object> u = Accounts.byEmail(f[0]);
        if (u == null) {
            System.out.println("admin: no account " + f[0]);
        } else if (f[1].equals("credits")) {
            u.put("credits", num(u.get("credits"), 0) + Integer.parseInt(f[2]));
        } else {
            Map<String, Object> pack = null;
            for (Map<String, Object> p : packs.get("vip")) if (String.valueOf(p.get("id")).equals(f[2])) pack = p;
            if (pack == null) {
                System.out.println("admin: no VIP pack " + f[2]);
                return;
            }
            long from = Math.max(System.currentTimeMillis(), Lists.time(u.get("vipUntil")));
            int months = num(pack.get("amount"), 1), cents = num(pack.get("cents"), 0);
            u.put("vipUntil", LocalDateTime.ofEpochSecond(from / 1000, 0, ZoneOffset.UTC).plusMonths(months).toInstant(ZoneOffset.UTC).toEpochMilli());
            u.put("vipPlan", map("autoRenew", 1, "pricePerWeek", weekly(cents, months), "durationType", "month",
                    "duration", months, "currency", 978, "price", cents / 100.0, "subscriptionId", pack.get("productId")));
        }
    }
}
