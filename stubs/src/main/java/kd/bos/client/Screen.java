// Stand-in for the platform's web client screen: prints what a person sees of a page.
package kd.bos.client;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboItem;
import kd.bos.list.F7SelectedList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.workflow.engine.msg.info.MessageInfo;

final class Screen {

    private static final Map<FormView, Integer> SHOWN = new WeakHashMap<>();

    private Screen() {
    }

    /** The messages and message boxes that came up since the person last looked. */
    @SuppressWarnings("unchecked")
    static void news(PrintStream out, FormView view) {
        int shown = SHOWN.getOrDefault(view, 0);
        for (int i = shown; i < view.messages.size(); i++) {
            out.println("  " + view.messages.get(i));
        }
        SHOWN.put(view, view.messages.size());
        for (Object[] box : view.confirms) {
            out.println("  waiting for an answer (" + box[1] + "): " + box[0]);
        }
        if (view.getOpenSelection() != null) {
            out.println("  selection open for " + view.getOpenSelection()[0] + " (pick one):");
            offered(out, (List<DynamicObject>) view.getOpenSelection()[1]);
        }
    }

    static void print(PrintStream out, FormView view) {
        if (view == null) {
            out.println("no open page");
            return;
        }
        if (view instanceof ListView) {
            printList(out, (ListView) view);
            return;
        }
        String caption = view.getFormShowParameter().getCaption();
        kd.bos.dataentity.entity.LocaleString height = view.getFormShowParameter().getFormConfig().getHeight();
        out.println("== " + view.getEntityId() + (caption == null ? "" : " \"" + caption + "\"") + " [" + view.getPageId() + "] "
                + view.getFormShowParameter().getStatus() + opened(view)
                + (height == null ? "" : " height " + height.getLocaleValue())
                + (view.getParentView() == null ? "" : " opened from " + view.getParentView().getPageId()));
        DynamicObject data = view.getModel().getDataEntity();
        for (IDataEntityProperty property : data.getDynamicObjectType().getProperties()) {
            String key = property.getName();
            if (property instanceof EntryProp) {
                out.println(key + marks(view, key, -1) + ":");
                DynamicObjectCollection rows = data.getDynamicObjectCollection(key);
                for (int i = 0; i < rows.size(); i++) {
                    StringJoiner cells = new StringJoiner(", ");
                    for (IDataEntityProperty cell : rows.get(i).getDynamicObjectType().getProperties()) {
                        if (!"id".equals(cell.getName()) && !"seq".equals(cell.getName())) {
                            cells.add(cell.getName() + "=" + text(view, cell, rows.get(i).get(cell.getName())) + marks(view, cell.getName(), i));
                        }
                    }
                    out.println("  [" + i + "] " + cells);
                }
                for (IDataEntityProperty cell : ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()) {
                    if (view.getComboItems(cell.getName()) != null) {
                        out.println("  " + cell.getName() + " choices" + marks(view, cell.getName(), -1));
                    }
                }
            } else if (!"id".equals(key) || !Long.valueOf(0L).equals(data.getPkValue())) {
                out.println(key + marks(view, key, -1) + ": " + text(view, property, data.get(key)));
            }
        }
        controls(out, view);
        customControls(out, view);
        footer(out, view);
    }

    private static void printList(PrintStream out, ListView view) {
        out.println("== list " + view.getEntityType().getName() + " [" + view.getPageId() + "]" + opened(view));
        if (view.getTreeListView() != null) {
            tree(out, view.getTreeListView().getTreeModel().getRoot(), "", view.getTreeListView().getTreeModel().getCurrentNodeId());
        }
        List<Object> selected = new java.util.ArrayList<>();
        view.getBillList().getSelectedRows().forEach(row -> selected.add(row.getPrimaryKeyValue()));
        List<DynamicObject> rows = view.getBillList().getRows();
        for (int i = 0; i < rows.size(); i++) {
            StringJoiner cells = new StringJoiner(" | ");
            for (IDataEntityProperty property : rows.get(i).getDynamicObjectType().getProperties()) {
                String value = property instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty ? ""
                        : text(rows.get(i).get(property.getName()));
                if (!value.isEmpty() && !"0".equals(value)) {
                    cells.add(property.getName() + "=" + value);
                }
            }
            out.println((selected.contains(rows.get(i).getPkValue()) ? "* [" : "  [") + i + "] " + cells);
        }
        footer(out, view);
    }

    /** How the page was opened, where it is not in a new tab of the main page: " (Modal)", " (InContainer)". */
    private static String opened(FormView view) {
        return view.getShowType() == ShowType.MainNewTabPage ? "" : " (" + view.getShowType() + ")";
    }

    /** What every page shows last: hidden and locked controls, new messages and the pages it opened. */
    private static void footer(PrintStream out, FormView view) {
        out.println("hidden: " + keys(view.getVisibility(), false) + "; locked: " + keys(view.getEnabled(), false));
        SHOWN.put(view, 0);
        news(out, view);
        for (int i = 0; i < view.children.size(); i++) {
            out.println("open page [" + i + "]: " + view.children.get(i).getEntityId() + " (" + view.children.get(i).getShowType() + ")");
        }
    }

    private static void tree(PrintStream out, TreeNode node, String indent, Object current) {
        out.println(indent + (node.getId().equals(String.valueOf(current)) ? "> " : "- ") + node.getText() + " #" + node.getId());
        node.getChildren().forEach(child -> tree(out, child, indent + "  ", current));
    }

    private static void controls(PrintStream out, FormView view) {
        com.alibaba.fastjson.JSONArray list = view.getMeta().getJSONArray("controls");
        for (int i = 0; list != null && i < list.size(); i++) {
            String key = list.getJSONObject(i).getString("key");
            Control control = view.getControl(key);
            String shown = control instanceof Label ? ((Label) control).getText()
                    : control instanceof Html ? rendered(((Html) control).getConent())
                    : control instanceof kd.bos.form.control.FilterGrid ? control.toString()
                    : control instanceof F7SelectedList ? ((F7SelectedList) control).getItems().stream()
                            .map(item -> item.getText()).reduce((a, b) -> a + ", " + b).orElse("") : null;
            if (shown != null) {
                out.println(key + ": " + shown);
            }
        }
    }

    /** Html as the browser shows it: the text without tags, entities read. */
    private static String rendered(String html) {
        // A browser decodes every named and numeric entity, collapses runs of whitespace and shows
        // nothing inside script or style elements. This decodes only these five entities, keeps
        // whitespace as written and keeps the text of those elements. Decoding &amp; last still
        // matches the browser, so &amp;lt; comes out as the text &lt; rather than <.
        return html == null ? null : html.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /** The panels the plug-ins added to the form, each with its fields (key: caption, required). */
    private static void customControls(PrintStream out, FormView view) {
        for (Map<String, Object> panel : view.customControls) {
            StringJoiner fields = new StringJoiner(" ");
            fields(fields, (List<?>) panel.getOrDefault("items", List.of()));
            out.println(panel.get("id") + ": " + fields);
        }
    }

    private static void fields(StringJoiner fields, List<?> items) {
        for (Object item : items) {
            Map<?, ?> control = (Map<?, ?>) item;
            Map<?, ?> field = (Map<?, ?>) control.get("field");
            if (field == null) {
                fields(fields, control.get("items") == null ? List.of() : (List<?>) control.get("items"));
            } else {
                StringJoiner values = new StringJoiner("/", " {", "}").setEmptyValue("");
                if (field.get("items") != null) {
                    ((List<?>) field.get("items")).forEach(v -> values.add(String.valueOf(((Map<?, ?>) v).get("value"))));
                }
                fields.add("[" + control.get("key") + ": " + control.get("name") + (Boolean.TRUE.equals(field.get("mustInput")) ? " (required)" : "")
                        + values + "]");
            }
        }
    }

    private static String marks(FormView view, String key, int row) {
        String marks = (view.isVisible(key) ? "" : " (hidden)") + (view.isEnabled(key, row) ? "" : " (locked)")
                + (view.isMustInput(key) ? " (required)" : "");
        List<ComboItem> items = row < 0 ? view.getComboItems(key) : null;
        if (items != null) {
            StringJoiner values = new StringJoiner("/", " {", "}");
            items.forEach(item -> values.add(item.getValue()));
            marks += values;
        }
        return marks;
    }

    private static String keys(Map<String, Boolean> states, boolean state) {
        StringJoiner keys = new StringJoiner(", ");
        states.forEach((key, value) -> {
            if (value != null && value == state) {
                keys.add(key);
            }
        });
        return keys.toString();
    }

    /** A field's value; a decimal the client is told to show with its tail zeros is shown at the field's scale. */
    private static String text(FormView view, IDataEntityProperty property, Object value) {
        return value instanceof BigDecimal && property instanceof DecimalProp && view.tailZeros.contains(property.getName())
                ? ((BigDecimal) value).setScale(((DecimalProp) property).getScale(), RoundingMode.HALF_UP).toPlainString() : text(value);
    }

    static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            if (object.getDynamicObjectType().getProperty("fbasedataid") != null) {
                return text(object.get("fbasedataid"));
            }
            String number = object.containsProperty("number") ? object.getString("number") : null;
            String name = object.containsProperty("name") ? object.getString("name") : null;
            return (name == null ? "" : name) + (number == null ? "" : " (" + number + ")") + " #" + object.getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            StringJoiner items = new StringJoiner("; ", "[", "]");
            ((DynamicObjectCollection) value).forEach(row -> items.add(text(row)));
            return items.toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString();
    }

    static void messages(PrintStream out, List<MessageInfo> messages) {
        for (MessageInfo message : messages) {
            out.println("  message from user " + message.getSenderId() + " (" + message.getEntityNumber() + "): "
                    + message.getMessageTitle().getLocaleValue() + "\n    " + message.getMessageContent().getLocaleValue().trim().replace("\n", "\n    "));
        }
    }

    static void offered(PrintStream out, List<DynamicObject> rows) {
        if (rows == null) {
            out.println("  the selection was refused");
            return;
        }
        rows.forEach(row -> out.println("  " + text(row)));
    }
}
