package com.ez.workspace.analysis.graph.gui;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import com.ez.mainframe.model.Direction;
import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.complexity.TSENestingManager;

/**
 * Export of a one-direction program call graph as CSV, offered by the graphs view (graph manager attribute
 * "extraExportListImplementors"); it reads the attributes "mainframe project name", "graph direction" and
 * "graph limitation" that the call graph job sets along with it. Fields are joined with semicolons, as in the
 * call graph's ExportAction: the project, the direction, the level limit when there is one, then one row per
 * drawn call (caller, called, statement type).
 */
public class ExportAsCSV {

	/**
	 * @param manager the graph manager of the graph shown
	 * @param csvPath the file to write
	 * @return false when the graph is not a one-direction call graph or draws no call
	 */
	public boolean export(TSEGraphManager manager, String csvPath) throws IOException {
		Object direction = manager.getAttributeValue("graph direction");
		// A graph without an Integer direction is not a one-direction call graph, and nothing is
		// written.
		if (!(direction instanceof Integer)) {
			return false;
		}
		List<TSEGraph> graphs = new ArrayList<>();
		graphs.add(manager.getMainDisplayGraph());
		// Nested graphs are appended after the main graph, so calls drawn inside nodes are
		// exported too.
		TSENestingManager.buildAllNestedGraphList(manager.getMainDisplayGraph(), graphs, true);
		List<String> calls = new ArrayList<>();
		for (TSEGraph graph : graphs) {
			for (Object node : graph.nodes()) {
				// Each edge is visited once, from its source node, so each drawn call gives
				// exactly one row.
				for (Object e : ((TSNode) node).outEdges()) {
					TSEdge edge = (TSEdge) e;
					Object type = edge.getAttributeValue("STMT_TYPE");
					// A missing statement type leaves the third field empty. For example, caller A
					// and called B give "A;B;".
					calls.add(String.join(";", edge.getSourceNode().getText(), edge.getTargetNode().getText(),
							type == null ? "" : type.toString()));
				}
			}
		}
		// Checked before the file is opened, so a graph without calls creates or truncates no
		// file.
		if (calls.isEmpty()) {
			return false;
		}
		// The Integer is read as a Direction ordinal. An out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		String name = Direction.values()[(Integer) direction].name();
		// Opening truncates an existing file, and only opening can throw. PrintWriter swallows
		// write errors.
		try (PrintWriter pw = new PrintWriter(csvPath)) {
			pw.println("Project;" + manager.getAttributeValue("mainframe project name"));
			// Keeps the first letter and lowercases the rest, so a constant named ABC is written
			// as Abc.
			pw.println("Direction;" + name.charAt(0) + name.substring(1).toLowerCase());
			if (manager.getAttributeValue("graph limitation") != null) {
				pw.println("Level limit;" + manager.getAttributeValue("graph limitation"));
			}
			calls.forEach(pw::println);
		}
		return true;
	}
}
