// Stand-in for the host platform: the in-memory H2 databases behind DB routes, with tables made from the stored records.
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

public class H2 {
    private static final Set<String> ROUTES = new LinkedHashSet<>();

    private static synchronized Connection connection(String route) throws SQLException {
        ROUTES.add(route);
        return DriverManager.getConnection("jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1");
    }

    /**
     * Runs the statement once per parameter set on tables made from the stored records of the entities whose
     * metadata alias it names (the main table, and alias_tablegroup for a table group's fields; columns fid,
     * f&lt;field&gt; and f&lt;field&gt;id for basedata, those the statement names), then writes the values it
     * changed back into the stored records.
     */
    public static synchronized int[] executeBatch(String route, String sql, List<Object[]> paramsList) throws SQLException {
        Set<String> words = new HashSet<>(Arrays.asList(sql.toLowerCase().split("[^a-z0-9_]+")));
        Map<String, Map<String, List<FieldProp>>> tables = new LinkedHashMap<>();
        for (String number : Metadata.numbers()) {
            String alias = Metadata.typeOf(number).getAlias();
            if (alias == null) {
                continue;
            }
            alias = alias.toLowerCase();
            if (words.contains(alias)) {
                fields(tables, alias, number);
            }
            for (IDataEntityProperty property : Metadata.typeOf(number).getProperties()) {
                String table = property.getTableGroup() == null ? alias : alias + "_" + property.getTableGroup().toLowerCase();
                if (property instanceof FieldProp && words.contains(table) && words.contains(column((FieldProp) property))) {
                    fields(tables, table, number).add((FieldProp) property);
                }
            }
        }
        // Unlike a real database route, each call drops and rebuilds the tables from the stored
        // records. The tables hold only the columns the statement names. Afterwards, only changed
        // values of rows that existed before are written back, so rows the statement inserts or
        // deletes leave the store as it was.
        try (Connection c = connection(route); Statement st = c.createStatement()) {
            Map<String, Map<Long, Map<String, Object>>> before = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, List<FieldProp>>> table : tables.entrySet()) {
                create(c, st, table.getKey(), table.getValue());
                before.put(table.getKey(), rows(st, table.getKey()));
            }
            int[] counts;
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    for (int i = 0; i < params.length; i++) {
                        ps.setObject(i + 1, params[i]);
                    }
                    ps.addBatch();
                }
                counts = ps.executeBatch();
            }
            for (Map.Entry<String, Map<String, List<FieldProp>>> table : tables.entrySet()) {
                writeBack(table.getValue(), before.get(table.getKey()), rows(st, table.getKey()));
            }
            return counts;
        }
    }

    private static List<FieldProp> fields(Map<String, Map<String, List<FieldProp>>> tables, String table, String number) {
        return tables.computeIfAbsent(table, t -> new LinkedHashMap<>()).computeIfAbsent(number, n -> new ArrayList<>());
    }

    private static String column(FieldProp field) {
        return "f" + field.getName().toLowerCase() + (field instanceof BasedataProp ? "id" : "");
    }

    private static void create(Connection c, Statement st, String table, Map<String, List<FieldProp>> entities) throws SQLException {
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("fid", "bigint primary key");
        for (List<FieldProp> fields : entities.values()) {
            for (FieldProp field : fields) {
                String kind = field.getKind();
                columns.put(column(field), field instanceof BasedataProp || "long".equals(kind) ? "bigint"
                        : "boolean".equals(kind) ? "boolean" : "decimal".equals(kind) || "amount".equals(kind) ? "decimal(38,10)" : "varchar");
            }
        }
        List<String> definitions = new ArrayList<>();
        columns.forEach((name, type) -> definitions.add(name + " " + type));
        st.execute("drop table if exists " + table);
        st.execute("create table " + table + " (" + String.join(", ", definitions) + ")");
        String insert = "insert into " + table + " (" + String.join(", ", columns.keySet()) + ") values ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        try (PreparedStatement ps = c.prepareStatement(insert)) {
            for (Map.Entry<String, List<FieldProp>> entity : entities.entrySet()) {
                Map<String, FieldProp> byColumn = new LinkedHashMap<>();
                entity.getValue().forEach(field -> byColumn.put(column(field), field));
                for (DynamicObject record : Store.table(entity.getKey()).values()) {
                    int i = 0;
                    for (String name : columns.keySet()) {
                        FieldProp field = byColumn.get(name);
                        Object value = field == null ? null : record.values().get(field.getName());
                        ps.setObject(++i, "fid".equals(name) ? Store.key(record) : field instanceof BasedataProp ? Store.key(value)
                                : value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value);
                    }
                    ps.addBatch();
                }
            }
            ps.executeBatch();
        }
    }

    private static Map<Long, Map<String, Object>> rows(Statement st, String table) throws SQLException {
        Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();
        try (ResultSet rs = st.executeQuery("select * from " + table)) {
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.put(rs.getLong("fid"), row);
            }
        }
        return rows;
    }

    private static void writeBack(Map<String, List<FieldProp>> entities, Map<Long, Map<String, Object>> before,
            Map<Long, Map<String, Object>> after) {
        for (Map.Entry<Long, Map<String, Object>> row : after.entrySet()) {
            for (Map.Entry<String, List<FieldProp>> entity : entities.entrySet()) {
                DynamicObject record = Store.table(entity.getKey()).get(row.getKey());
                if (record == null || !before.containsKey(row.getKey())) {
                    continue;
                }
                for (FieldProp field : entity.getValue()) {
                    Object value = row.getValue().get(column(field));
                    if (!Objects.equals(before.get(row.getKey()).get(column(field)), value)) {
                        record.set(field.getName(), value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros() : value);
                    }
                }
            }
        }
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
