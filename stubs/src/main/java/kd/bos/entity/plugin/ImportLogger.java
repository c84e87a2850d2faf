// Stand-in for the platform's import log: messages kept per row of the import file, the failed rows marked.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ImportLogger {

    private final Map<Integer, List<String>> rows = new TreeMap<>();
    private final Set<Integer> failed = new TreeSet<>();
    private Integer last;
    private boolean pending;

    /** Logs a message at a row; after fail() it marks that row failed. */
    public ImportLogger log(Integer row, String message) {
        rows.computeIfAbsent(row, k -> new ArrayList<>()).add(message);
        last = pending ? null : row;
        if (pending) {
            failed.add(row);
        }
        pending = false;
        return this;
    }

    /** Marks failed the row just logged, or else the row logged next. */
    public ImportLogger fail() {
        if (last != null) {
            failed.add(last);
            last = null;
        } else {
            pending = true;
        }
        return this;
    }

    /** The log as a person reads it: "row n: message", failed rows as errors. */
    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        rows.forEach((row, messages) -> messages.forEach(m -> lines.add((failed.contains(row) ? "error: " : "tip: ") + "row " + row + ": " + m)));
        return lines;
    }
}
