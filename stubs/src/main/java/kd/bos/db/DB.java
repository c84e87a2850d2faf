// Stand-in for the platform's raw SQL access: runs the statement on the H2 database with its parameters.
package kd.bos.db;

import kd.bos.id.ID;
import kd.bos.standin.Db;

public class DB {

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Db.update(sql, params);
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Db.update(sql, params);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return Db.query(sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Db.query(sql, params, handler);
    }

    public static long genLongId(String tableName) {
        return ID.genLongId();
    }
}
