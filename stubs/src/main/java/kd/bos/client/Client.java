// Stand-in for the platform's web client: plays it in a terminal, reading a person's actions line by line.
package kd.bos.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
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
