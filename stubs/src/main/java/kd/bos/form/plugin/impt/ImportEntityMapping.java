// Stand-in for the platform's import column mapping: the header fields of the file and, per entry, its fields.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportEntityMapping {

    private final Map<String, String> cols = new LinkedHashMap<>();
    private final Map<String, ImportEntityMapping> entries = new LinkedHashMap<>();

    /** Field key to its caption. */
    public Map<String, String> getCols() {
        return cols;
    }

    public Map<String, ImportEntityMapping> getEntries() {
        return entries;
    }
}
