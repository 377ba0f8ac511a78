/*
 * Calls MainframeGraphBuilder directly, doing what a caller would otherwise do: it puts
 * PROJECT_INFO into an analysis context, loads the builder's data for integer-keyed sets of names,
 * builds the graph, then loads a forward CallGraphModel and adds the builder's annotations. The
 * test checks the nodes and edges for programs with one IMS transaction, and for a CICS and an IMS
 * transaction together.
 */
package com.ez.graphs.viewer.callgraph.programcallgraph;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.junit.jupiter.api.Test;

import com.ez.graphs.viewer.callgraph.SampleProject;
import com.ez.graphs.viewer.callgraph.example.RunAnalysis;
import com.ez.mainframe.model.Direction;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.AbstractSharedAnalysis;
import com.ez.workspace.analysis.graph.AnalysisGraphManager;

class MainframeGraphBuilderTest {

	/** Does a caller's part: the analysis context, the builder's data and graph, then the call graph model. */
	static String graph(Map<Integer, Set<String>> inputs) {
		// An empty anonymous subclass is enough to get an instance of the abstract analysis that
		// holds the context value.
		AbstractSharedAnalysis analysis = new AbstractSharedAnalysis() {
		};
		analysis.addContextValue("PROJECT_INFO", new ProjectInfo("DEMO"));
		MainframeGraphBuilder builder = new MainframeGraphBuilder(analysis);
		// The keys and name sets of inputs are passed on unchanged together with an empty map.
		builder.getData("DEMO", new HashMap<>(), inputs);
		builder.buildGraph(SubMonitor.convert(new NullProgressMonitor()));
		CallGraphModel model = new CallGraphModel(new AnalysisGraphManager(), Direction.FORWARD, analysis);
		model.loadGraph(new NullProgressMonitor());
		// Annotations are added only after loadGraph has filled the model from the built graph.
		builder.addAnnotations(model);
		return RunAnalysis.describe(model.getGraphManager());
	}

	@Test
	void buildsTheCallGraphOfProgramsAndATransaction() throws Exception {
		SampleProject.start();
		String g = graph(Map.of(5, Set.of("PAYROLL", "INQPGM"), 20, Set.of("IMSTRN1")));
		for (String line : List.of("node Program PAYROLL", "node Program INQPGM", "node IMS transaction IMSTRN1",
				"edge PAYROLL -> IMSTRN1 501", "edge IMSTRN1 -> IMSPGM -4", "edge PAYROLL -> CALCTAX 22",
				"edge INQPGM -> CALCTAX 22", "edge INQPGM -> INQMAP 302")) {
			// The trailing newline keeps an expected line such as "... 22" from matching a longer
			// one such as "... 221".
			assertTrue(g.contains(line + "\n"), line + " in\n" + g);
		}
		// CICS and IMS transactions together: each keeps its mapped program
		g = graph(Map.of(14, Set.of("TRN2"), 20, Set.of("IMSTRN1")));
		assertTrue(g.contains("edge TRN2 -> DATEUTIL -4\n") && g.contains("edge IMSTRN1 -> IMSPGM -4\n"), g);
	}
}
