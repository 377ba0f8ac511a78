package com.ez.ezsource.connection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * An open connection to a project's SQL repository.
 */
public class EZSourceConnection {

	private final Connection connection;

	public EZSourceConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * @return the JDBC connection, for stored procedure calls
	 */
	public Connection getConnection() {
		return connection;
	}

	/**
	 * Runs a query.
	 *
	 * @return the rows, each column as a String (null for SQL NULL)
	 * @throws IllegalStateException when the query fails
	 */
	public String[][] executeSQL(String sql) {
		// Both the statement and the result set are closed. The SQLException is wrapped, so
		// callers get an unchecked exception that names the SQL.
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return toRows(rs);
		} catch (SQLException e) {
			throw new IllegalStateException("query failed: " + sql, e);
		}
	}

	/**
	 * @return the remaining rows of the result set, each column as a String (null for SQL NULL)
	 */
	public static String[][] toRows(ResultSet rs) throws SQLException {
		// JDBC columns start at 1, hence i + 1. An empty result gives a zero-length array, never
		// null.
		int n = rs.getMetaData().getColumnCount();
		List<String[]> rows = new ArrayList<>();
		// Reading starts at the cursor's current position, so rows already consumed are not
		// returned.
		while (rs.next()) {
			String[] row = new String[n];
			for (int i = 0; i < n; i++) {
				row[i] = rs.getString(i + 1);
			}
			rows.add(row);
		}
		return rows.toArray(new String[0][]);
	}
}
