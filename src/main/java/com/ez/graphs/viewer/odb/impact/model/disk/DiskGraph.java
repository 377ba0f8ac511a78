package com.ez.graphs.viewer.odb.impact.model.disk;

import com.ez.graphs.viewer.odb.impact.model.Link;
import com.ez.graphs.viewer.odb.impact.model.Node;
import com.ez.graphs.viewer.odb.impact.model.Value;
import com.ez.graphs.viewer.odb.impact.model.mem.MemGraph;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Impact graph stored in a folder (file {@value #DATA_FILE}), so that it can be exported, reloaded and opened by
 * several models at once: each reader loads its own copy, so closing one does not affect the others. The writer
 * stores the graph on {@link #commit()}, which also writes the impact report.
 */
public class DiskGraph extends MemGraph {

	public static final String DATA_FILE = "graph.bin";

	private final File folder;
	private final boolean readOnly;
	private PrintWriter report;

	/**
	 * @param openExisting true to open the graph stored in folder (read only), false to create a new one there
	 * @param folder the graph folder
	 * @param report writer of the impact report (impact-results.imx), may be null; ignored when opening
	 */
	@SuppressWarnings("unchecked")
	public DiskGraph(boolean openExisting, File folder, PrintWriter report) {
		this.folder = folder;
		this.readOnly = openExisting;
		// The four collections are read in the order commit writes them; both orders must change
		// together.
		if (openExisting) {
			try (ObjectInputStream in = new ObjectInputStream(
					new BufferedInputStream(new FileInputStream(new File(folder, DATA_FILE))))) {
				nodes = (LinkedHashMap<Long, Node>) in.readObject();
				links = (LinkedHashMap<Long, Link>) in.readObject();
				starts = (LinkedHashSet<Long>) in.readObject();
				special = (HashMap<Integer, LinkedHashSet<Long>>) in.readObject();
			} catch (IOException | ClassNotFoundException e) {
				// A missing or unreadable file fails the constructor with an unchecked exception.
				throw new IllegalStateException("impact graph could not be read from " + folder, e);
			}
		} else {
			// The report is kept only for a graph being written.
			this.report = report;
			// The mkdirs result is not checked; an unusable folder shows up as a failure at
			// commit.
			folder.mkdirs();
		}
	}

	@Override
	public Node addNode(Value value) {
		// Writes are refused on a graph opened from disk.
		checkWritable();
		return super.addNode(value);
	}

	@Override
	public Link addLink(long from, long to, int kinds, Map<String, Object> info) {
		checkWritable();
		return super.addLink(from, to, kinds, info);
	}

	private void checkWritable() {
		if (readOnly) {
			throw new IllegalStateException("impact graph opened read only: " + folder);
		}
	}

	@Override
	public void commit() throws Exception {
		checkWritable();
		// The graph goes to a temporary file first; if writing fails, the stored graph.bin is left
		// as it was.
		File tmp = new File(folder, DATA_FILE + ".tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
			out.writeObject(nodes);
			out.writeObject(links);
			out.writeObject(starts);
			out.writeObject(special);
		}
		// The move happens only once the stream is closed and so flushed.
		Files.move(tmp.toPath(), new File(folder, DATA_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Each commit appends the report again, so committing twice writes its lines twice.
		if (report != null) {
			writeReport(report);
		}
	}

	/** One line per start node, then one per drawn link: from and to as "class name". */
	private void writeReport(PrintWriter pw) {
		// Lines are tab separated.
		for (Node n : getStartNodes()) {
			pw.println("start\t" + n.value().getVertexClass() + "\t" + n.value().getVertexName());
		}
		for (Link l : links.values()) {
			if ((l.kinds() & DRAWN_LINK) != 0) {
				// Both ends of each drawn link must exist in nodes.
				Value f = nodes.get(l.from()).value();
				Value t = nodes.get(l.to()).value();
				pw.println("impact\t" + f.getVertexClass() + "\t" + f.getVertexName() + "\t" + t.getVertexClass() + "\t"
						+ t.getVertexName());
			}
		}
		pw.flush();
	}

	@Override
	public void close() throws Exception {
		// Drops only this instance's copy; the file stays for other readers and later opens.
		nodes = new LinkedHashMap<>();
		links = new LinkedHashMap<>();
		starts = new LinkedHashSet<>();
		special = new HashMap<>();
	}
}
