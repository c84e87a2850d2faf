// Stand-in for the platform's web client: plays it in a terminal, reading a person's actions line by line.
package kd.bos.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSetMetaData;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.standin.Db;
import kd.bos.standin.Store;

public class Client {

    /** An action a person types: its words after the command. */
    public interface Action {
        void run(String[] words) throws Exception;
    }

    protected final PrintStream out;
    protected final Map<String, Action> actions = new LinkedHashMap<>();

    public Client(PrintStream out) {
        this.out = out;
        actions.put("task", w -> runTask(w[1]));
        actions.put("upgrade", w -> runUpgrade(w[1]));
        actions.put("sql", w -> sql(String.join(" ", java.util.Arrays.copyOfRange(w, 1, w.length))));
        actions.put("data", w -> data(w[1]));
        actions.put("help", w -> out.println("actions: " + String.join(", ", actions.keySet())));
        actions.put("open", w -> open(w, new JSONObject()));
        actions.put("copy", w -> copy(w[1], Long.parseLong(w[2])));
        actions.put("show", w -> Screen.print(out, current));
        actions.put("set", w -> set(w[1], String.join(" ", java.util.Arrays.copyOfRange(w, 2, w.length - (rowArg(w) ? 1 : 0))), row(w)));
        actions.put("pick", w -> view().pick(w[1], w.length > 3 ? Integer.parseInt(w[3]) : 0, w[2]));
        actions.put("f7", w -> Screen.offered(out, view().openF7(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0)));
        actions.put("click", w -> click(w[1]));
        actions.put("item", w -> item(w[1], w[2]));
        actions.put("op", w -> view().invokeOperation(w[1]));
        actions.put("addrow", w -> view().getModel().createNewEntryRow(w[1]));
        actions.put("delrow", w -> deleteRow(w[1], Integer.parseInt(w[2])));
        actions.put("cell", w -> view().cellClick(w[1], w[2], Integer.parseInt(w[3])));
        actions.put("tab", w -> view().selectTab(w[1], w[2]));
        actions.put("answer", w -> view().answer("ok".equalsIgnoreCase(w[1]) ? MessageBoxResult.Yes
                : MessageBoxResult.valueOf(w[1].substring(0, 1).toUpperCase() + w[1].substring(1).toLowerCase())));
        actions.put("list", w -> list(w[1]));
        actions.put("select", w -> list().select(java.util.Arrays.stream(w, 1, w.length).mapToInt(Integer::parseInt).toArray()));
        actions.put("link", w -> list().hyperLink(Integer.parseInt(w[1])));
        actions.put("node", w -> list().clickNode(w[1]));
        actions.put("search", w -> search(w));
        actions.put("export", w -> export(w[1]));
        actions.put("import", w -> importFile(w));
        actions.put("option", w -> list().getBillList().getListUserOption().setGridStriped("on".equals(w[2])));
        actions.put("close", w -> view().close());
        actions.put("messages", w -> Screen.messages(out, MessageCenterServiceHelper.messagesOf(RequestContext.get().getCurrUserId())));
        actions.put("wait", w -> Thread.sleep(Long.parseLong(w[1]) * 1000));
        actions.put("openjson", w -> open(new String[]{"open", w[1]}, JSON.parseObject(new String(Files.readAllBytes(Paths.get(w[2])), StandardCharsets.UTF_8))));
        actions.put("filter", w -> ((kd.bos.form.control.FilterGrid) view().getControl(w[1])).addRow(w[2], w[3],
                new java.util.ArrayList<>(java.util.Arrays.asList(w[4].split(",")))));
        actions.put("go", w -> current = "parent".equals(w[1]) ? view().getParentView() : view().children.get(Integer.parseInt(w[1])));
    }

    private static final String MOBILE = "mobile";

    /** The page the person is on. */
    protected FormView current;

    protected FormView view() {
        if (current == null) {
            throw new IllegalStateException("no open page; use open <form>");
        }
        return current;
    }

    private static boolean rowArg(String[] w) {
        return w.length > 3 && w[w.length - 1].matches("\\d+");
    }

    private static int row(String[] w) {
        return rowArg(w) ? Integer.parseInt(w[w.length - 1]) : 0;
    }

    private ListView list() {
        if (!(view() instanceof ListView)) {
            throw new IllegalStateException("not a list; use list <entity>");
        }
        return (ListView) view();
    }

    private void list(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        current = ListView.open(parameter, null);
    }

    /** search <field>=<value>[,<value>...] ...: the filter container's fields and values. */
    private void search(String[] w) {
        Map<String, java.util.List<Object>> values = new LinkedHashMap<>();
        for (int i = 1; i < w.length; i++) {
            String[] pair = w[i].split("=", 2);
            values.put(pair[0], new java.util.ArrayList<>(java.util.Arrays.asList((Object[]) pair[1].split(","))));
        }
        list().search(values);
    }

    private void export(String file) {
        ListView list = list();
        list.exportFile = file;
        com.alibaba.fastjson.JSONArray operations = list.getMeta().getJSONArray("operations");
        for (int i = 0; operations != null && i < operations.size(); i++) {
            if ("exportlist".equals(operations.getJSONObject(i).getString("type"))) {
                list.invokeOperation(operations.getJSONObject(i).getString("key"));
                return;
            }
        }
        out.println("this list has no export operation");
    }

    /** import <file> [importtype] [option=value ...]: the list's import operation on a JSON file of rows. */
    private void importFile(String[] w) {
        ListView list = list();
        list.importFile = w[1];
        list.importOption.clear();
        for (int i = 2; i < w.length; i++) {
            String[] pair = w[i].contains("=") ? w[i].split("=", 2) : new String[]{"importtype", w[i]};
            list.importOption.put(pair[0], pair[1].matches("true|false") ? (Object) Boolean.valueOf(pair[1]) : pair[1]);
        }
        list.getMeta().getJSONArray("operations").stream().map(o -> (JSONObject) o).filter(o -> "importdata".equals(o.getString("type")))
                .findFirst().ifPresentOrElse(o -> list.invokeOperation(o.getString("key")), () -> out.println("this list has no import operation"));
    }

    /** open <form> [mobile] [pk] [name=value ...]: mobile opens it as the mobile client does; a value ending in L is a long, one in
     *  braces a JSON object, else a text; openjson takes the params from a file. */
    private void open(String[] w, JSONObject params) {
        FormShowParameter parameter = Arrays.asList(w).contains(MOBILE) ? new MobileFormShowParameter() : new BaseShowParameter();
        parameter.setFormId(w[1]);
        parameter.getCustomParams().putAll(params);
        for (int i = 2; i < w.length; i++) {
            if (MOBILE.equals(w[i])) {
                continue;
            }
            int eq = w[i].indexOf('=');
            if (eq < 0) {
                parameter.setPkId(Long.parseLong(w[i]));
                parameter.setStatus(OperationStatus.EDIT);
            } else {
                String value = w[i].substring(eq + 1);
                parameter.setCustomParam(w[i].substring(0, eq), value.matches("-?\\d+L") ? (Object) Long.parseLong(value.substring(0, value.length() - 1))
                        : value.startsWith("{") ? JSON.parseObject(value) : value);
            }
        }
        current = FormView.open(parameter, null);
    }

    /** copy <form> <pk>: a new record of the form copied from a stored one. */
    private void copy(String form, long pk) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(form);
        current = FormView.copy(parameter, pk, null);
    }

    private void set(String key, String value, int row) {
        FormView view = view();
        String entry = view.entryOf(key);
        if (!view.isEnabled(key, row) || !view.isVisible(key) || entry != null && !view.isEnabled(entry, -1)) {
            out.println("refused: " + key + " is locked or hidden");
            return;
        }
        java.util.List<kd.bos.form.field.ComboItem> items = view.getComboItems(key);
        if (items != null && items.stream().noneMatch(item -> item.getValue().equals(value))) {
            out.println("refused: " + value + " is not offered for " + key);
            return;
        }
        view.getModel().setEntryCurrentRowIndex(entry, row);
        view.getModel().setValue(key, value, row);
    }

    private void click(String key) {
        if (pressable(key)) {
            view().click(key);
        }
    }

    private void item(String toolbar, String item) {
        if (pressable(item)) {
            view().itemClick(toolbar, item);
        }
    }

    /** A hidden or locked button or item can't be pressed. */
    private boolean pressable(String key) {
        if (!view().isEnabled(key, -1) || !view().isVisible(key)) {
            out.println("refused: " + key + " is locked or hidden");
            return false;
        }
        return true;
    }

    private void deleteRow(String entry, int row) {
        FormView view = view();
        view.getModel().setEntryCurrentRowIndex(entry, row);
        com.alibaba.fastjson.JSONArray operations = view.getMeta().getJSONArray("operations");
        for (int i = 0; operations != null && i < operations.size(); i++) {
            JSONObject operation = operations.getJSONObject(i);
            if ("deleteentry".equals(operation.getString("type")) && entry.equals(operation.getString("entry"))) {
                view.invokeOperation(operation.getString("key"));
                return;
            }
        }
        view.getModel().deleteEntryRows(entry, new int[]{row});
    }

    /** Follows the pages a person is taken to: a page opened in its own window, or back to the opener on close. */
    private void follow() {
        while (current != null && current.isClosed()) {
            if (current.getParentView() == null && current.getReturnData() != null) {
                out.println("  returned to the opener: " + current.getReturnData());
            }
            current = current.getParentView();
        }
        while (current != null) {
            FormView opened = null;
            for (FormView child : current.children) {
                if (child.getShowType() != ShowType.InContainer) {
                    opened = child;
                }
            }
            if (opened == null) {
                break;
            }
            current = opened;
        }
        if (current != null) {
            Screen.news(out, current);
        }
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty(Db.URL_PROPERTY) == null) {
            System.setProperty(Db.URL_PROPERTY, "jdbc:h2:./cts-data/cts");
        }
        Client client = new Client(System.out);
        if (args.length > 0) {
            client.act(String.join(" ", args));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        System.out.print("> ");
        while ((line = in.readLine()) != null) {
            if ("quit".equals(line.trim())) {
                break;
            }
            client.act(line);
            System.out.print("> ");
        }
        // Closing the database here writes it out; at exit the build tool's class loader is gone.
        Db.connection().close();
    }

    /** Runs one typed line; a failure is printed, as the web client shows it. */
    public void act(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        Action action = actions.get(words[0]);
        try {
            if (action == null) {
                out.println("unknown action " + words[0] + "; type help");
            } else {
                action.run(words);
                follow();
            }
        } catch (Exception e) {
            out.println("error: " + e);
        }
    }

    private void runTask(String className) throws Exception {
        AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        task.execute(RequestContext.get(), new HashMap<>());
        out.println("task " + className + " done");
    }

    private void runUpgrade(String className) throws Exception {
        IUpgradeService service = (IUpgradeService) Class.forName(className).getDeclaredConstructor().newInstance();
        UpgradeResult result = service.beforeExecuteSqlWithResult("", "", "", "");
        out.println("success: " + result.isSuccess() + ", log: " + result.getLog() + ", error: " + result.getErrorInfo());
    }

    /** Runs a statement on the client's database and prints the rows of a query. */
    private void sql(String statement) {
        if (!statement.trim().toLowerCase().startsWith("select")) {
            out.println(Db.update(statement) + " row(s)");
            return;
        }
        Db.query(statement, null, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.append(i > 1 ? " | " : "").append(meta.getColumnLabel(i).toLowerCase()).append('=').append(rs.getObject(i));
                }
                out.println(row);
            }
            return null;
        });
    }

    /** Saves the rows of a data file ({"entity": number, "rows": [...]}, as the preset data) into the database. */
    private void data(String file) throws Exception {
        JSONObject json = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        MainEntityType type = EntityMetadataCache.getDataEntityType(json.getString("entity"));
        JSONArray rows = json.getJSONArray("rows");
        for (int i = 0; i < rows.size(); i++) {
            Store.save(Store.fromJson(type, rows.getJSONObject(i)));
        }
        out.println(rows.size() + " row(s) saved to " + type.getName());
    }
}
