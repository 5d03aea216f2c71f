// Stand-in for the host platform: the in-memory H2 databases behind DB routes.
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

public class H2 {
    private static final Set<String> ROUTES = new LinkedHashSet<>();

    public static synchronized Connection connection(String route) throws SQLException {
        ROUTES.add(route);
        return DriverManager.getConnection("jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1");
    }

    /** Drops every database opened so far. */
    public static synchronized void reset() throws SQLException {
        for (String route : ROUTES) {
            try (Connection c = DriverManager.getConnection("jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1")) {
                c.createStatement().execute("SHUTDOWN");
            }
        }
        ROUTES.clear();
    }
}
