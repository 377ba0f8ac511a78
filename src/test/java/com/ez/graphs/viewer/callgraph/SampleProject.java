package com.ez.graphs.viewer.callgraph;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import com.orientechnologies.orient.client.remote.OStorageRemote;
import com.orientechnologies.orient.console.OConsoleDatabaseApp;
import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.server.OServer;
import com.orientechnologies.orient.server.OServerMain;

/**
 * The sample project of the tests: one in-process OrientDB server per test run on a free port of this machine, the
 * databases DEMO and DEMO2 loaded from the sample scripts with the OrientDB console, in-memory SQL repositories, and
 * a preferences file pointing at them (system property ez.preferences).
 */
public final class SampleProject {

	public static final String[] PROJECTS = { "DEMO", "DEMO2" };

	private static OServer server;

	private SampleProject() {
	}

	/**
	 * Starts the sample project once per test run; call it before anything reads the preferences.
	 */
	public static synchronized void start() throws Exception {
		// Every test class calls this; only the first call starts the server, so all share one
		// server and one preferences file.
		if (server != null) {
			return;
		}
		int port;
		// Port 0 lets the system pick a free port; the socket is closed so the server can bind it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		Path sample = Path.of("sample").toAbsolutePath();
		Path home = Files.createTempDirectory("ez-sample");
		// The server home is a fresh temporary folder per run; the preferences file goes there as
		// well.
		System.setProperty("ORIENTDB_HOME", home.toString());
		// Pins the server to the chosen port: port 51234 gives port-range="51234-51234".
		String xml = Files.readString(sample.resolve("orientdb/config/orientdb-server-config.xml"))
				.replaceFirst("port-range=\"[^\"]*\"", "port-range=\"" + port + "-" + port + "\"");
		server = OServerMain.create(false);
		server.startup(xml);
		server.activate();

		Properties prefs = new Properties();
		try (Reader r = Files.newBufferedReader(sample.resolve("preferences.properties"))) {
			prefs.load(r);
		}
		// The graph database port must be the one the server listens on.
		prefs.setProperty("graphdb.port", String.valueOf(port));
		prefs.setProperty("api.catalog", sample.resolve("api-catalog.csv").toString());
		// The console connects with "user password"; the stored password is Base64, as
		// PasswordUtils reads it.
		String login = prefs.getProperty("graphdb.username") + " "
				+ new String(Base64.getDecoder().decode(prefs.getProperty("graphdb.password")), StandardCharsets.UTF_8);
		for (String prj : PROJECTS) {
			load(sample, "remote:127.0.0.1:" + port + "/" + prj + " " + login, prj);
			// Each project gets its own in-memory HSQLDB repository, filled from its
			// repository.sql.
			prefs.setProperty("repository." + prj + ".url", "jdbc:hsqldb:mem:" + prj);
			prefs.setProperty("repository." + prj + ".data", sample.resolve(prj + "/repository.sql").toString());
		}
		Path file = home.resolve("preferences.properties");
		try (Writer w = Files.newBufferedWriter(file)) {
			prefs.store(w, "sample project of the tests");
		}
		// Set only after the file is written, so readers never see a partial file.
		System.setProperty("ez.preferences", file.toString());
	}

	/**
	 * Creates the project's database and loads schema.osql, the project's scripts in name order and derived.osql.
	 */
	private static void load(Path sample, String database, String prj) throws Exception {
		// One console argument holds all commands, separated by ";"; the database lives in memory.
		StringBuilder cmds = new StringBuilder("create database " + database + " memory graph");
		List<Path> scripts = new ArrayList<>();
		scripts.add(sample.resolve("schema.osql"));
		try (Stream<Path> files = Files.list(sample.resolve(prj))) {
			// Name order makes loading repeatable; schema.osql comes before these and derived.osql
			// after them.
			files.filter(p -> p.toString().endsWith(".osql")).sorted().forEach(scripts::add);
		}
		scripts.add(sample.resolve("derived.osql"));
		for (Path script : scripts) {
			cmds.append(";load script ").append(script);
		}
		List<Object> errors = new ArrayList<>();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The console reports errors without throwing, so they are collected here and turned into
		// an exception with its output.
		OConsoleDatabaseApp console = new OConsoleDatabaseApp(new String[] { cmds.toString() }) {
			@Override
			protected void onException(Throwable t) {
				errors.add(t);
				super.onException(t);
			}

			@Override
			public void error(String message, Object... args) {
				errors.add(message);
				super.error(message, args);
			}
		};
		console.setOutput(new PrintStream(out, true, StandardCharsets.UTF_8));
		console.run();
		if (!errors.isEmpty()) {
			throw new IllegalStateException("the sample scripts of " + prj + " do not load: " + errors + "\n" + out);
		}
	}

	/**
	 * @return the users of the client's remote storages: each graph opened and not yet released is one
	 */
	public static int openGraphs() {
		// Summed over all remote storages of the client, whichever project they belong to.
		return Orient.instance().getStorages().stream().filter(s -> s instanceof OStorageRemote)
				.mapToInt(s -> ((OStorageRemote) s).getUsers()).sum();
	}
}
