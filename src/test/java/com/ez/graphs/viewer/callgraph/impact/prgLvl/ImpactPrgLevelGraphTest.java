/*
 * Checks the "Program Level Impact" action, which expands a marked path of an impact graph into
 * the programs that link its datasets. The first test builds a forward impact graph from
 * PAY.EMPLOYEE.KSDS inside a real shell and marks the path to PAY.REPORT twice. The first time it
 * selects both end nodes, and the second time it clicks the edge between them through the view's
 * mouse tool. The second test marks a backward path of two links and expects a program inside each
 * link. The node helper finds a node by its text, and assertProgramLevel runs the action and
 * checks the edges of the graph it produces.
 */
package com.ez.graphs.viewer.callgraph.impact.prgLvl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ez.graphs.viewer.callgraph.SampleProject;
import com.ez.graphs.viewer.callgraph.example.RunAnalysis;
import com.ez.graphs.viewer.callgraph.impact.ImpactGraphModel;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;
import com.ez.workspace.analysis.graph.mouseHook.EZMouseTool;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.interactive.swing.TSSwingCanvas;

class ImpactPrgLevelGraphTest {

	@BeforeAll
	static void start() throws Exception {
		SampleProject.start();
	}

	@Test
	void programsOnThePathMarkedByItsNodesOrByOneClickedEdge() throws Exception {
		List<EZObjectType> inputs = RunAnalysis.inputs("DEMO", List.of("dataset:PAY.EMPLOYEE.KSDS"));
		GraphAnalysisJob job = (GraphAnalysisJob) RunAnalysis.run(RunAnalysis.find("ImpactGraph", inputs), inputs,
				List.of("check:Forward", "uncheck:Limit the number of levels"), System.out);
		ImpactGraphModel model = (ImpactGraphModel) job.getGraphModel();
		// the graphs view: the job's components, its toolbar's process level action and its mouse tool
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		job.buildComponents(shell);
		// Stays null if no toolbar item has that text, and assertProgramLevel then fails on
		// action.isEnabled() with a NullPointerException.
		IAction action = null;
		for (Object i : job.getToolBarItems()) {
			// Matched by the action's display text, and the last match wins.
			if (i instanceof ActionContributionItem && "Program Level Impact".equals(((ActionContributionItem) i).getAction().getText())) {
				action = ((ActionContributionItem) i).getAction();
			}
		}
		TSEGraph graph = model.getGraphManager().getMainDisplayGraph();
		TSENode ksds = node(graph, "PAY.EMPLOYEE.KSDS");
		TSENode report = node(graph, "PAY.REPORT");
		ksds.setSelected(true);
		report.setSelected(true);
		// With both end nodes selected, the marking yields PRTRPT between the two datasets, so one
		// link becomes two edges.
		model.selectPath(ksds, new NullProgressMonitor());
		assertProgramLevel(action, "edge PAY.EMPLOYEE.KSDS -> PRTRPT", "edge PRTRPT -> PAY.REPORT");

		// Both nodes are deselected so that the second marking comes only from the clicked edge.
		ksds.setSelected(false);
		report.setSelected(false);
		// The edge is selected first and then given to onClick as its second argument, with null
		// for the others.
		graph.getEdge(ksds, report).setSelected(true);
		((EZMouseTool) ((TSSwingCanvas) model.getGraphManager().getCurrentCanvas()).getToolManager().getTool("mouse"))
				.onClick(null, graph.getEdge(ksds, report), null);
		assertProgramLevel(action, "edge PAY.EMPLOYEE.KSDS -> PRTRPT", "edge PRTRPT -> PAY.REPORT");
		shell.dispose();
	}

	@Test
	void programsOnAPathOfSeveralLinksMarkedInABackwardGraph() throws Exception {
		List<EZObjectType> inputs = RunAnalysis.inputs("DEMO", List.of("dataset:PAY.REPORT"));
		ImpactGraphModel model = (ImpactGraphModel) ((GraphAnalysisJob) RunAnalysis.run(RunAnalysis.find("ImpactGraph",
				inputs), inputs, List.of("check:Backward", "uncheck:Limit the number of levels"), System.out)).getGraphModel();
		// Here the action comes from createCustomAction and not from the toolbar, and no shell is
		// built.
		IAction action = model.createCustomAction();
		TSEGraph graph = model.getGraph();
		for (Object n : graph.nodes()) { // EMP_ID-EMPLOYEE -> PAY.EMPLOYEE.KSDS -> PAY.REPORT
			((TSENode) n).setSelected(true);
		}
		// The marking starts at PAY.REPORT, the far end of the backward chain, and each of the two
		// links is expected to expand into two edges through its program.
		model.selectPath(node(graph, "PAY.REPORT"), new NullProgressMonitor());
		assertProgramLevel(action, "edge PAY.EMPLOYEE.KSDS -> PRTRPT", "edge PRTRPT -> PAY.REPORT",
				"edge EMP_ID-EMPLOYEE -> PAYROLL", "edge PAYROLL -> PAY.EMPLOYEE.KSDS");
	}

	/**
	 * get() throws NoSuchElementException when no node has that text, so a missing node fails the
	 * test at lookup.
	 */
	private static TSENode node(TSEGraph graph, String text) {
		return (TSENode) graph.nodes().stream().filter(n -> text.equals(((TSENode) n).getText())).findFirst().get();
	}

	private static void assertProgramLevel(IAction action, String... edges) {
		assertTrue(action.isEnabled());
		// The action's run method is handed over as the thing to execute, and the resulting job is
		// cast to read its graph.
		GraphAnalysisJob prg = (GraphAnalysisJob) RunAnalysis.run(action::run, List.of(), System.out);
		String g = RunAnalysis.describe(prg.getGraphModel().getGraphManager());
		System.out.println("=== prg level\n" + g);
		// Each expected edge only needs to appear as a substring of the description, so other
		// edges may be present as well.
		for (String edge : edges) {
			assertTrue(g.contains(edge), g);
		}
	}
}
