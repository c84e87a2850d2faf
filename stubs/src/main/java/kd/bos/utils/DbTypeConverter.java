// Stand-in for the platform's database type converter.
package kd.bos.utils;

import java.sql.Types;

public class DbTypeConverter {

    public static Object safeConvert(int dbType, Object value) {
        if (value == null) {
            return null;
        }
        switch (dbType) {
            case Types.BIGINT:
                return Long.valueOf(value.toString());
            case Types.INTEGER:
                return Integer.valueOf(value.toString());
            default:
                return value.toString();
        }
    }
}
