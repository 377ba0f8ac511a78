package com.ez.workspace.analysis.graph.gui;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;

/**
 * Export of a one-direction program call graph as CSV: the project, direction and limit (graph manager
 * attributes "mainframe project name", "graph direction", "graph limitation"), then one line per call.
 */
@SuppressWarnings("unchecked")
public class ExportAsCSV {

	private final TSEGraphManager graphManager;

	public ExportAsCSV(TSEGraphManager graphManager) {
		this.graphManager = graphManager;
	}

	public void export(Writer out) {
		PrintWriter w = new PrintWriter(out);
		w.println("PROJECT;" + graphManager.getAttributeValue("mainframe project name"));
		w.println("DIRECTION;" + graphManager.getAttributeValue("graph direction"));
		Object limit = graphManager.getAttributeValue("graph limitation");
		if (limit != null) {
			w.println("LIMIT;" + limit);
		}
		w.println("CALLER;CALLED");
		TSEGraph graph = graphManager.getMainDisplayGraph();
		List<TSENode> nodes = graph.nodes();
		for (TSENode node : nodes) {
			List<TSEdge> edges = node.outEdges();
			for (TSEdge edge : edges) {
				w.println(node.getText() + ";" + edge.getTargetNode().getText());
			}
		}
		w.flush();
	}
}
