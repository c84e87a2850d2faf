// Stand-in internals: the one H2 database behind every DBRoute, its tables made from the metadata.
package kd.bos.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * Every caller shares this one lazily opened connection; with the default H2 in-memory URL,
 * DB_CLOSE_DELAY=-1 keeps the data until the JVM exits rather than until the connection closes,
 * and a URL set in kd.db.url is used instead.
 */
public final class Db {

    /** The system property with the JDBC URL; tests keep the in-memory default. */
    public static final String URL_PROPERTY = "kd.db.url";

    private static Connection connection;

    private Db() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(
                        System.getProperty(URL_PROPERTY, "jdbc:h2:mem:cts;DB_CLOSE_DELAY=-1"), "sa", "");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            make();
        }
        return connection;
    }

    /** Drops every table and makes the database anew, with its preset rows. */
    public static synchronized void reset() {
        connection();
        // DROP ALL OBJECTS is H2 syntax and also removes t_standin_coderule, so make() creates
        // that table again empty and every row it held is lost.
        update("DROP ALL OBJECTS");
        make();
    }

    private static void make() {
        update("CREATE TABLE IF NOT EXISTS t_standin_coderule (fentity VARCHAR(100) PRIMARY KEY, fnext BIGINT)");
        for (String number : MetaFiles.numbers()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(number);
            if (type.getAlias() != null) {
                createTable(type, "fid BIGINT PRIMARY KEY", "fid");
            }
        }
        for (JSONObject file : MetaFiles.presetData()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(file.getString("entity"));
            JSONArray rows = file.getJSONArray("rows");
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // A preset row is saved only when no object with its id exists, so a database kept
                // in a file through kd.db.url keeps the rows saved since instead of getting the
                // preset values back.
                if (Store.loadSingle(row.getLong("id"), type.getName()) == null) {
                    Store.save(Store.fromJson(type, row));
                }
            }
        }
    }

    private static void createTable(DynamicObjectType type, String keyColumns, String localeOwner) {
        update("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + keyColumns + ")");
        List<DynamicProperty> multilang = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                if (item instanceof EntryType) {
                    createTable(item, "fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT", "fentryid");
                } else {
                    update("CREATE TABLE IF NOT EXISTS " + item.getAlias()
                            + " (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT)");
                }
            } else if (!property.isDbIgnore() && !"id".equals(property.getName())) {
                update("ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS " + property.getAlias() + " "
                        + sqlType(property));
                if (property instanceof MuliLangTextProp) {
                    multilang.add(property);
                }
            }
        }
        if (!multilang.isEmpty()) {
            update("CREATE TABLE IF NOT EXISTS " + type.getAlias() + "_l (fpkid BIGINT PRIMARY KEY, " + localeOwner
                    + " BIGINT, flocaleid VARCHAR(20))");
            for (DynamicProperty property : multilang) {
                update("ALTER TABLE " + type.getAlias() + "_l ADD COLUMN IF NOT EXISTS " + property.getAlias() + " VARCHAR");
            }
        }
    }

    private static String sqlType(DynamicProperty property) {
        if (property instanceof DynamicComplexProperty || property instanceof LongProp) {
            return "BIGINT DEFAULT 0";
        }
        if (property instanceof IntegerProp) {
            return "INT DEFAULT 0";
        }
        if (property instanceof DecimalProp) {
            return "DECIMAL(38," + ((DecimalProp) property).getScale() + ") DEFAULT 0";
        }
        if (property instanceof BooleanProp) {
            return "CHAR(1) DEFAULT '0'";
        }
        if (property instanceof DateTimeProp) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    public static int update(String sql, Object... params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            statement.execute();
            return statement.getUpdateCount();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, Store.toDb(params[i]));
        }
    }
}
