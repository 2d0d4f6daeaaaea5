/*
 * Stand-in for the host platform: runs raw SQL on one embedded H2 database, whatever the route.
 * The tables come from the schema file kd/bos/db/schema.sql on the classpath, run on first use.
 * Inside an open transaction (see TX) statements run on its connection; otherwise each call
 * commits on its own. Column names come back in lower case.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;

public class DB {
    /** The JDBC address; the system property kd.bos.db.url may point it elsewhere. */
    private static final String URL = System.getProperty("kd.bos.db.url",
            "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE");
    private static boolean schemaLoaded;

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return query(sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sqlBuilder) {
        return query(sqlBuilder.getSql(), sqlBuilder.getParams());
    }

    /** Runs the statement once for each parameter array; returns the update counts. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(statement, params);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    /** A new connection to the database; the first one runs the schema file. */
    public static synchronized Connection open() throws SQLException {
        Connection connection = DriverManager.getConnection(URL, "sa", "");
        if (!schemaLoaded) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("RUNSCRIPT FROM 'classpath:/kd/bos/db/schema.sql'");
            }
            schemaLoaded = true;
        }
        return connection;
    }

    private static DataSet query(String sql, Object[] params) {
        List<Row> rows = run(connection -> {
            List<Row> result = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                try (ResultSet resultSet = statement.executeQuery()) {
                    ResultSetMetaData meta = resultSet.getMetaData();
                    while (resultSet.next()) {
                        Map<String, Object> values = new LinkedHashMap<>();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            values.put(meta.getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
                        }
                        result.add(Row.of(values));
                    }
                }
            }
            return result;
        });
        return DataSet.of(rows);
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    private interface Work<T> {
        T apply(Connection connection) throws SQLException;
    }

    private static <T> T run(Work<T> work) {
        try {
            Connection current = TX.connection();
            if (current != null) {
                return work.apply(current);
            }
            try (Connection connection = open()) {
                return work.apply(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
