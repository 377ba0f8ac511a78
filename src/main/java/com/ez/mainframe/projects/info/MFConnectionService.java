package com.ez.mainframe.projects.info;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ez.ezsource.connection.EZSourceConnection;
import com.ez.ezsource.connection.LockType;
import com.ez.workspace.preferences.WorkspacePrefUtils;

/**
 * The SQL repository of a project is an HSQLDB database whose JDBC URL is the preference repository.&lt;PROJECT&gt;.url.
 * An empty repository first gets the schema (schema.sql beside {@link EZSourceConnection}), then the rows of the
 * SQL file named by the preference repository.&lt;PROJECT&gt;.data, when set.
 */
public class MFConnectionService implements IMFConnectionService {

	private static final Logger L = LoggerFactory.getLogger(MFConnectionService.class);

	private static final String SCHEMA = "schema.sql";

	@Override
	public IMFProjectHandler getProjectHandler(String projectName, Object context) {
		return new ProjectHandler(projectName);
	}

	/**
	 * A new handler is made on each request; it stores only the project name and reads the
	 * preferences on each execution.
	 */
	private static class ProjectHandler implements IMFProjectHandler {

		private final String projectName;

		ProjectHandler(String projectName) {
			this.projectName = projectName;
		}

		/**
		 * Runs the task at once in the calling thread; readers (the only lock type) need no lock.
		 */
		@Override
		public void executeWithLock(IMFProjectHandler handler, IMFRunnable runnable, LockType lock,
				IProgressMonitor monitor) throws SQLException, IOException {
			IPreferenceStore store = WorkspacePrefUtils.getPreferenceStore();
			// An unset preference reads as an empty string, which is rejected below before any
			// connection is tried.
			String url = store.getString("repository." + projectName + ".url");
			if (url.isBlank()) {
				throw new IllegalStateException("no SQL repository is set for project " + projectName);
			}
			// The connection lives only for this call: it is closed after the task returns or
			// throws.
			try (Connection conn = DriverManager.getConnection(url)) {
				// The empty check runs on every execution, so a repository cleared outside this
				// class is set up again.
				initIfEmpty(conn, store.getString("repository." + projectName + ".data"));
				runnable.run(new EZSourceConnection(conn), monitor);
			}
		}

		/**
		 * Static and synchronized so that two threads cannot both see an empty repository and
		 * create the schema twice.
		 */
		private static synchronized void initIfEmpty(Connection conn, String dataFile) throws SQLException, IOException {
			// Any user table in schema PUBLIC counts as initialised, even if the schema or the
			// data load was left incomplete.
			try (ResultSet rs = conn.getMetaData().getTables(null, "PUBLIC", null, new String[] { "TABLE" })) {
				if (rs.next()) {
					return;
				}
			}
			L.info("creating the SQL repository schema");
			try (InputStream in = EZSourceConnection.class.getResourceAsStream(SCHEMA)) {
				runScript(conn, new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			// The rows are loaded only right after the schema is created; an unset data file
			// leaves the tables empty.
			if (!dataFile.isBlank()) {
				L.info("loading the SQL repository rows of {}", dataFile);
				runScript(conn, Files.readString(Path.of(dataFile), StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * Runs the statements of a script: statements are separated by a line holding only "/", lines starting with
	 * "--" are comments.
	 */
	static void runScript(Connection conn, String script) throws SQLException {
		StringBuilder sql = new StringBuilder();
		try (Statement st = conn.createStatement()) {
			// The added "/" runs a last statement that has no closing "/"; "\R" also splits "\r\n"
			// files.
			for (String line : (script + "\n/").split("\\R")) {
				if (line.trim().equals("/")) {
					// Consecutive "/" lines or comment-only blocks give blank text and are
					// skipped.
					if (!sql.toString().isBlank()) {
						st.execute(sql.toString());
					}
					sql.setLength(0);
				} else if (!line.trim().startsWith("--")) {
					sql.append(line).append('\n');
				}
			}
		}
	}
}
