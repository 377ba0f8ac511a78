package com.ez.gdb.core.utils;

import java.util.Properties;

import org.eclipse.jface.preference.IPreferenceStore;

import com.ez.workspace.preferences.WorkspacePrefUtils;
import com.ibm.ad.internal.PasswordUtils;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;
import com.tinkerpop.blueprints.impls.orient.OrientGraphNoTx;

/**
 * Connections to the graph databases: one database per project, named by the project, on the OrientDB server the
 * preferences name (graphdb.host, graphdb.port, graphdb.username, graphdb.password).
 */
public final class ConnectionUtils {

	private ConnectionUtils() {
	}

	/**
	 * @return the connection settings of the project's graph database: gdb.connection (missing when no server is
	 *         set), db, gdb.user, gdb.pass
	 */
	public static Properties getODBSettings(String projectName) {
		IPreferenceStore store = WorkspacePrefUtils.getPreferenceStore();
		Properties env = new Properties();
		String host = store.getString("graphdb.host");
		// Without a graphdb.port value the port is 2424.
		String port = store.contains("graphdb.port") ? store.getString("graphdb.port") : "2424";
		// A blank host leaves gdb.connection unset, and getNoTxGraph then throws
		// IllegalStateException. Host "h", port "2424" and project "P" give "remote:h:2424/P".
		if (!host.isBlank()) {
			env.setProperty("gdb.connection", "remote:" + host + ":" + port + "/" + projectName);
		}
		// Within this class, db is read only for the message of getNoTxGraph.
		env.setProperty("db", "EZ_" + projectName);
		env.setProperty("gdb.user", store.getString("graphdb.username"));
		// The preference holds the password encrypted; the returned Properties hold it decrypted.
		env.setProperty("gdb.pass", PasswordUtils.decrypt(store.getString("graphdb.password")));
		return env;
	}

	/**
	 * Opens the graph database of the settings; each call opens a new graph.
	 *
	 * @throws IllegalStateException when the settings name no database
	 * @throws RuntimeException from OrientDB when the database does not exist or cannot be reached
	 */
	public static OrientGraphNoTx getNoTxGraph(Properties env) {
		// A null env counts as settings without a database.
		String url = env == null ? null : env.getProperty("gdb.connection");
		if (url == null) {
			throw new IllegalStateException("no graph database is set for " + (env == null ? null : env.get("db")));
		}
		// A missing user or password is passed as an empty string.
		return new OrientGraphNoTx(url, env.getProperty("gdb.user", ""), env.getProperty("gdb.pass", ""));
	}

	/**
	 * Closes a graph opened by {@link #getNoTxGraph(Properties)}; does nothing for null.
	 */
	public static void releaseGraph(OrientBaseGraph graph, Properties env) {
		// The isClosed check makes a second release of the same graph do nothing.
		if (graph != null && !graph.isClosed()) {
			graph.shutdown();
		}
	}
}
