// Stand-in backend (stubs/server): the replacement's data, kept in memory as named collections
// (users, sessions, and the lists later endpoints add) and written to <dataDir>/db.json after every
// request, so a run's data survive a restart of the server.
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class Db {
    private final Path file;
    private final Map<String, Object> root;

    Db(Path dir) throws IOException {
        Files.createDirectories(dir);
        file = dir.resolve("db.json");
        root = Files.exists(file)
                ? (Map<String, Object>) Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                : new LinkedHashMap<>();
    }

    /** The named list of records (created empty on first use). */
    List<Map<String, Object>> list(String name) {
        return (List<Map<String, Object>>) root.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** The named keyed table (created empty on first use). */
    Map<String, Map<String, Object>> table(String name) {
        return (Map<String, Map<String, Object>>) root.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** Next number of the named sequence, starting at first. */
    long next(String seq, long first) {
        Map<String, Object> seqs = (Map<String, Object>) root.computeIfAbsent("seq", k -> new LinkedHashMap<>());
        long n = seqs.containsKey(seq) ? ((Number) seqs.get(seq)).longValue() + 1 : first;
        seqs.put(seq, n);
        return n;
    }

    /** The first record of the list whose field equals value (compared as text), or null. */
    Map<String, Object> find(String list, String field, Object value) {
        for (Map<String, Object> r : list(list))
            if (value != null && String.valueOf(value).equals(String.valueOf(r.get(field)))) return r;
        return null;
    }

    void save() throws IOException {
        Path tmp = file.resolveSibling("db.json.tmp");
        Files.write(tmp, Json.write(root).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
