// Stand-in backend (stubs/server): countries, provinces and cities (data/geo.tsv on the classpath)
// and their endpoints: signed get_countries / get_provinces_by_country/<id>/ /
// get_cities_by_province/<id>/, their public *_ext twins, and cities_suggest/<text> (credential).
// Codes sent to the app: country "C<id>", province "P<id>", city "L<id>" (Pais and Provincia drop
// the first character to get the id).
package backend;

import static backend.Server.map;

import com.melsavo.app.utiles.Keys;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Geo {
    /** id -> {id, name, parent, (country:) iso2, phone}. */
    static final Map<Integer, Map<String, Object>> countries = new LinkedHashMap<>(), provinces = new LinkedHashMap<>(),
            cities = new LinkedHashMap<>();

    static void init() throws Exception {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(Geo.class.getResourceAsStream("/geo.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#") || line.isEmpty()) continue;
                String[] f = line.split("\t");
                int id = Integer.parseInt(f[1]);
                if (f[0].equals("C")) countries.put(id, map("id", id, "iso2", f[2], "phone", f[3], "name", f[4]));
                else (f[0].equals("P") ? provinces : cities).put(id, map("id", id, "parent", Integer.parseInt(f[2]), "name", f[3]));
            }
        }
        for (boolean ext : new boolean[]{false, true}) {
            Server.on("GET", ext ? Server.rel(Keys.accion_get_countries_ext) : Keys.accion_get_countries, !ext, r -> {
                Map<String, Object> items = new LinkedHashMap<>();
                for (Map<String, Object> c : countries.values())
                    items.put(c.get("id").toString(), map("PAI_CODIGO_TELEFONO", c.get("phone"), "PAI_CODIGO", "C" + c.get("id"),
                            "PAI_ISO2", c.get("iso2"), "PAI_NOMBRE", c.get("name")));
                return map("items", items);
            });
            Server.on("GET", ext ? Server.rel(Keys.accion_get_provinces_by_country_ext) : Keys.accion_get_provinces_by_country, !ext, r -> {
                Map<String, Object> items = new LinkedHashMap<>();
                for (Map<String, Object> p : children(provinces, r))
                    items.put(p.get("id").toString(), map("PROV_DESC", p.get("name"), "PROV_CODIGO", "P" + p.get("id")));
                return map("listProvinces", items);
            });
            Server.on("GET", ext ? Server.rel(Keys.accion_get_cities_by_province_ext) : Keys.accion_get_cities_by_province, !ext, r -> {
                Map<String, Object> items = new LinkedHashMap<>();
                for (Map<String, Object> c : children(cities, r))
                    items.put(c.get("id").toString(), map("CIU_DESC", c.get("name"), "CIU_CODIGO", "L" + c.get("id")));
                return map("listCities", items);
            });
        }
        Server.on("GET", Keys.accion_cities_suggest, false, Geo::suggest);
    }

    private static List<Map<String, Object>> children(Map<Integer, Map<String, Object>> table, Server.Req r) {
        int parent = r.args.isEmpty() ? -1 : Server.num(r.args.get(0), -1);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> e : table.values()) if (e.get("parent").equals(parent)) out.add(e);
        return out;
    }

    /** cities_suggest/<url-encoded text>: cities whose name (or a word of it) starts with the text. */
    private static Map<String, Object> suggest(Server.Req r) throws Server.Fail {
        Server.credential(r);
        String q = r.args.isEmpty() ? "" : plain(Server.decode(r.args.get(0)));
        List<Object> found = new ArrayList<>();
        if (!q.isEmpty())
            for (Map<String, Object> c : cities.values()) {
                String name = plain((String) c.get("name"));
                if ((name.startsWith(q) || name.contains(" " + q)) && found.size() < 10) {
                    Map<String, Object> p = provinces.get(c.get("parent"));
                    found.add(map("id", c.get("id"), "provinceId", p.get("id"), "countryId", p.get("parent"),
                            "label", c.get("name") + " (" + p.get("name") + ")"));
                }
            }
        return map("listCities", found);
    }

    /** Lower case without accents, for matching what a person types. */
    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().trim();
    }

    /** The location object of a city id: {city, cityId, province, provinceId, country, countryId}. */
    static Map<String, Object> location(int cityId) {
        Map<String, Object> c = cities.get(cityId);
        if (c == null) return map("city", "", "cityId", 0, "province", "", "provinceId", 0, "country", "", "countryId", 0);
        Map<String, Object> p = provinces.get(c.get("parent"));
        Map<String, Object> k = countries.get(p.get("parent"));
        return map("city", c.get("name"), "cityId", c.get("id"), "province", p.get("name"), "provinceId", p.get("id"),
                "country", k.get("name"), "countryId", k.get("id"));
    }
}
