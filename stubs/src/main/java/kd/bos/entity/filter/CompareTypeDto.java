// Stand-in for the platform's compare type of a filter column: its id, its name and the filter operator it means.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompareTypeDto {

    /** The stand-in's compare types: id -> {name, QFilter operator}. */
    private static final Map<String, String[]> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put("17", new String[]{"等于", "in"});
        TYPES.put("34", new String[]{"不等于", "not in"});
        TYPES.put("59", new String[]{"包含", "like"});
    }

    private final String id;

    public CompareTypeDto(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Every compare type, as a filter column offers them. */
    public static List<CompareTypeDto> all() {
        List<CompareTypeDto> all = new ArrayList<>();
        TYPES.keySet().forEach(id -> all.add(new CompareTypeDto(id)));
        return all;
    }

    static String name(String id) {
        return TYPES.containsKey(id) ? TYPES.get(id)[0] : id;
    }

    static String operator(String id) {
        return TYPES.get(id)[1];
    }

    @Override
    public String toString() {
        return id + " " + name(id);
    }
}
