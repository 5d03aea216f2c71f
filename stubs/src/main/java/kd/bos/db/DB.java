// Stand-in for the host platform: SQL on a route's database (an in-memory H2 database holding the stored records).
package kd.bos.db;

import java.sql.SQLException;
import java.util.List;

import kd.bos.stub.H2;

public class DB {

    /** Runs the statement once per parameter set on tables made from the stored records (see H2.executeBatch). */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try {
            return H2.executeBatch(route.getRouteKey(), sql, paramsList);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static void reset() {
        try {
            H2.reset();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
