// Stand-in for the host platform: SQL on a route's database (an in-memory H2 database).
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import kd.bos.stub.H2;

public class DB {

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection c = H2.connection(route.getRouteKey()); PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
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
