// Stand-in internals: QFilter evaluation over loaded objects, flat query rows and ordering.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** The objects of the entity that pass every filter, ordered. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject object : Store.load(EntityMetadataCache.getDataEntityType(entity), null)) {
            if (test(filters, object, Collections.emptyMap())) {
                result.add(object);
            }
        }
        sort(result, orderBy, Collections.emptyMap());
        return result;
    }

    /** Flat rows keyed by the selected paths ("a.b", "x as y"), one per entry row when an entry is named. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> fields = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                String[] parts = field.trim().split("(?i)\\s+as\\s+");
                fields.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
                paths.add(parts[0].trim());
            }
        }
        collectPaths(filters, paths);
        if (orderBy != null) {
            paths.addAll(Arrays.asList(orderBy.split(",")));
        }
        String entry = null;
        for (String path : paths) {
            String head = path.trim().split("[.\\s]")[0];
            // Rows are made for one entry only: when the paths name several entries, the last one
            // named is the one expanded, and paths through the others resolve to all of their
            // rows.
            if (type.getProperty(head) instanceof EntryProp) {
                entry = type.getProperty(head).getName();
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] field : fields) {
            DynamicProperty property = new DynamicProperty();
            property.setName(field[1]);
            rowType.registerProperty(property);
        }
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject object : Store.load(type, null)) {
            List<DynamicObject> rows = entry == null ? null : object.getDynamicObjectCollection(entry);
            if (rows == null || rows.isEmpty()) {
                rows = Collections.singletonList(null);
            }
            for (DynamicObject row : rows) {
                Map<String, DynamicObject> binding = new HashMap<>();
                if (row != null) {
                    binding.put(entry, row);
                }
                if (test(filters, object, binding)) {
                    matches.add(new Object[]{object, binding});
                }
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        Map<DynamicObject, Map<String, DynamicObject>> bindings = new HashMap<>();
        for (Object[] match : matches) {
            @SuppressWarnings("unchecked")
            Map<String, DynamicObject> binding = (Map<String, DynamicObject>) match[1];
            DynamicObject flat = new DynamicObject(rowType);
            for (String[] field : fields) {
                List<Object> values = resolve((DynamicObject) match[0], field[0], binding);
                flat.set(field[1], values.isEmpty() ? null : plain(values.get(0)));
            }
            bindings.put(flat, binding);
            result.add(flat);
            flat.setParent(match[0]);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // Flat rows are ordered by paths on their source objects, not by the selected aliases,
            // so each order-by name must be a property path or a column of the entity.
            result.sort(comparator(orderBy, o -> (DynamicObject) o.getParent(), bindings));
        }
        return new DynamicObjectCollection(rowType, null, result);
    }

    private static void collectPaths(QFilter[] filters, List<String> paths) {
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null) {
                paths.add(filters[i].getProperty());
                collectPaths(filters[i].getNests().toArray(new QFilter[0]), paths);
            }
        }
    }

    private static void sort(List<DynamicObject> objects, String orderBy, Map<String, DynamicObject> binding) {
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Map<DynamicObject, Map<String, DynamicObject>> bindings = new HashMap<>();
            objects.forEach(o -> bindings.put(o, binding));
            objects.sort(comparator(orderBy, o -> o, bindings));
        }
    }

    private static Comparator<DynamicObject> comparator(String orderBy, java.util.function.Function<DynamicObject, DynamicObject> source,
            Map<DynamicObject, Map<String, DynamicObject>> bindings) {
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> next = (a, b) -> {
                Object va = first(source.apply(a), words[0], bindings.get(a));
                Object vb = first(source.apply(b), words[0], bindings.get(b));
                int c = compare(va, vb);
                return desc ? -c : c;
            };
            comparator = comparator.thenComparing(next);
        }
        return comparator;
    }

    private static Object first(DynamicObject object, String path, Map<String, DynamicObject> binding) {
        List<Object> values = resolve(object, columnToPath(object.getDynamicObjectType(), path), binding);
        return values.isEmpty() ? null : values.get(0);
    }

    /** An order-by name given as a column (FSEQ) becomes the property with that column. */
    private static String columnToPath(DynamicObjectType type, String name) {
        if (type.getProperty(name.split("\\.")[0]) != null) {
            return name;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (name.equalsIgnoreCase(((DynamicProperty) p).getAlias())) {
                return p.getName();
            }
        }
        return name;
    }

    public static boolean test(QFilter[] filters, DynamicObject object, Map<String, DynamicObject> binding) {
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null && !test(filters[i], object, binding)) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(QFilter filter, DynamicObject object, Map<String, DynamicObject> binding) {
        List<Object> values = resolve(object, filter.getProperty(), binding);
        // A path with no values, such as one through an empty entry, is tested once as null.
        boolean result = values.isEmpty() && matches(null, filter.getCP(), filter.getValue());
        for (Object value : values) {
            result |= matches(plain(value), filter.getCP(), filter.getValue());
        }
        for (int i = 0; i < filter.getNests().size(); i++) {
            boolean nest = test(filter.getNests().get(i), object, binding);
            result = filter.isNestAnd(i) ? result && nest : result || nest;
        }
        return result;
    }

    /** The values at a property path; a path through an unbound entry gives one value per row. */
    public static List<Object> resolve(DynamicObject object, String path, Map<String, DynamicObject> binding) {
        List<Object> current = new ArrayList<>();
        current.add(object);
        for (String segment : path.trim().split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (!(item instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject o = (DynamicObject) item;
                if (o.getDynamicObjectType().getProperty(segment) == null && !segment.endsWith("_id")) {
                    throw new IllegalArgumentException(o.getDynamicObjectType().getName() + " has no property " + segment);
                }
                Object value = o.get(segment);
                if (value instanceof DynamicObjectCollection) {
                    DynamicObject bound = binding == null ? null : binding.get(segment);
                    if (bound != null) {
                        next.add(bound);
                    } else {
                        next.addAll((DynamicObjectCollection) value);
                    }
                } else {
                    next.add(value);
                }
            }
            current = next;
        }
        List<Object> values = new ArrayList<>();
        for (Object value : current) {
            if (value instanceof DynamicObject && ((DynamicObject) value).containsProperty("fbasedataid")) {
                value = ((DynamicObject) value).get("fbasedataid");
            }
            values.add(value);
        }
        return values;
    }

    /** Basedata by key and texts in the current language, as a flat query row holds them. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        return value;
    }

    private static boolean matches(Object actual, String cp, Object expected) {
        String op = cp.trim().toLowerCase();
        switch (op) {
            case "=":
                return equal(actual, expected);
            case "!=":
            case "<>":
                // Unlike SQL, where any comparison with NULL is never true, a null or empty actual
                // value passes "!=" and "<>" against a non-empty value, and "=" against null
                // matches both null and empty text.
                return !equal(actual, expected);
            case "in":
                return in(actual, expected);
            case "not in":
                return !in(actual, expected);
            case "like":
                return actual != null && like(actual.toString(), String.valueOf(expected));
            case "not like":
                // Unlike SQL NOT LIKE, which gives no match for NULL, a null value passes here.
                return actual == null || !like(actual.toString(), String.valueOf(expected));
            case ">":
                return actual != null && compare(actual, expected) > 0;
            case "<":
                return actual != null && compare(actual, expected) < 0;
            case ">=":
                return actual != null && compare(actual, expected) >= 0;
            case "<=":
                return actual != null && compare(actual, expected) <= 0;
            case "is null":
                return normal(actual) == null || "".equals(normal(actual));
            case "is not null":
                return !(normal(actual) == null || "".equals(normal(actual)));
            default:
                throw new IllegalArgumentException("Unknown compare type " + cp);
        }
    }

    private static boolean in(Object actual, Object expected) {
        Collection<?> options;
        if (expected instanceof Collection) {
            options = (Collection<?>) expected;
        } else if (expected instanceof Object[]) {
            options = Arrays.asList((Object[]) expected);
        } else if (expected != null && expected.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(expected); i++) {
                list.add(java.lang.reflect.Array.get(expected, i));
            }
            options = list;
        } else {
            options = Collections.singletonList(expected);
        }
        for (Object option : options) {
            if (equal(actual, option)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        // There is no escape character, so every % and _ in the pattern is a wildcard; as in SQL,
        // the whole text must match, and DOTALL lets % span line breaks.
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** Values as the data holds them, compared loosely: '1', "1", 1 and true are one value. */
    private static Object normal(Object value) {
        value = plain(value);
        if (value instanceof BasedataRef) {
            return BigDecimal.valueOf(((BasedataRef) value).getId());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros();
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        if (value == null) {
            return null;
        }
        String text = value.toString();
        if ("true".equalsIgnoreCase(text)) {
            return BigDecimal.ONE;
        }
        if ("false".equalsIgnoreCase(text)) {
            return BigDecimal.ZERO;
        }
        return text;
    }

    private static boolean equal(Object a, Object b) {
        Object na = normal(a);
        Object nb = normal(b);
        if (na == null || nb == null) {
            return (na == null || "".equals(na)) && (nb == null || "".equals(nb));
        }
        if (na instanceof BigDecimal || nb instanceof BigDecimal) {
            BigDecimal x = number(na);
            BigDecimal y = number(nb);
            return x != null && y != null ? x.compareTo(y) == 0 : na.toString().equals(nb.toString());
        }
        return na.equals(nb);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        Object na = normal(a);
        Object nb = normal(b);
        if (na == null || nb == null) {
            // Null sorts before any value ascending and after it descending, since desc only
            // negates this result.
            return na == null ? (nb == null ? 0 : -1) : 1;
        }
        BigDecimal x = number(na);
        BigDecimal y = number(nb);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        // Values that are not both numeric are compared as text, so 10 against "9a" compares "10"
        // with "9a" and puts 10 first.
        return ((Comparable) na.toString()).compareTo(nb.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
