/*
 * Runs the cross-project external call graph and the program call graph over the sample projects
 * and checks their text descriptions. It also checks the collapse and expand action of a project
 * node, that graph database connections are given back on close, and that a project without a
 * graph database is skipped. The run helper finds the analysis for the inputs, runs it with no
 * actions and builds its components into a new shell, so the canvas and its mouse tool exist
 * before they are used.
 */
package com.ez.graphs.viewer.callgraph.cross;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ez.graphs.viewer.callgraph.SampleProject;
import com.ez.graphs.viewer.callgraph.example.RunAnalysis;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;
import com.ez.workspace.analysis.graph.mouseHook.EZMouseTool;
import com.ez.workspace.preferences.WorkspacePrefUtils;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.interactive.swing.TSSwingCanvas;

/**
 * External calls across the sample projects DEMO and DEMO2, joined through their shared CICS region CICSA.
 */
class CrossExtGraphJobTest {

	/**
	 * The edges that link calls between the two projects; each is matched as a whole line, newline
	 * included.
	 */
	private static final String[] CROSS_EDGES = { "edge PAYROLL -> EXTPGM -9", "edge INQPGM -> EXTR -9",
			"edge EXTR -> EXTPGM -4", "edge EXTSUB -> INQPGM -9" };

	@BeforeAll
	static void start() throws Exception {
		SampleProject.start();
	}

	private static GraphAnalysisJob run(String analysis, String project, String... resources) throws Exception {
		List<EZObjectType> inputs = RunAnalysis.inputs(project, List.of(resources));
		GraphAnalysisJob job = (GraphAnalysisJob) RunAnalysis.run(RunAnalysis.find(analysis, inputs), inputs, List.of(),
				System.out);
		job.buildComponents(new Shell(Display.getDefault()));
		return job;
	}

	private static String graph(GraphAnalysisJob job) {
		return RunAnalysis.describe(job.getGraphModel().getGraphManager());
	}

	@Test
	void crossGraphJoinsBothProjectsExternalCallsAndItsProjectNodesCollapseAndExpand() throws Exception {
		// Both projects are passed as one comma-separated project argument, with no resources.
		GraphAnalysisJob job = run("CrossExtGraph", "DEMO,DEMO2");
		String g = graph(job);
		for (String edge : CROSS_EDGES) {
			assertTrue(g.contains(edge + "\n"), g);
		}
		TSENode prj = null;
		// The last main-graph node whose text is DEMO2 is kept; if there is none, prj stays null
		// and the test fails below.
		for (Object n : job.getGraphModel().getGraphManager().getMainDisplayGraph().nodes()) {
			prj = "DEMO2".equals(((TSENode) n).getText()) ? (TSENode) n : prj;
		}
		EZMouseTool tool = (EZMouseTool) ((TSSwingCanvas) job.getGraphModel().getGraphManager().getCurrentCanvas())
				.getToolManager().getTool("mouse");
		boolean expanded = prj.isExpanded();
		// The first right-click action is run twice: the first run flips the node's expanded state
		// and the second flips it back, each checked against the state expected.
		for (int i = 0; i < 2; i++) {
			((ActionContributionItem) tool.onRightClick(prj, null, null).get(0)).getAction().run();
			assertEquals(expanded = !expanded, prj.isExpanded());
		}
	}

	@Test
	void crossGraphClosedLeavesNoGraphDatabaseConnectionOpen() throws Exception {
		// The first run and close set the baseline, so connections kept open for the whole test
		// run are left out of the count; a second run and close must leave that count unchanged.
		run("CrossExtGraph", "DEMO,DEMO2").closing();
		int open = SampleProject.openGraphs();
		run("CrossExtGraph", "DEMO,DEMO2").closing();
		assertEquals(open, SampleProject.openGraphs());
	}

	@Test
	void programCallGraphShowsTheUserExitAndWithOtherProjectsItsTarget() throws Exception {
		String g = graph(run("ProgramCallGraph", "DEMO", "program:PAYROLL"));
		// Without other projects, PAYROLL's call to EXTPGM is drawn but nothing of EXTSUB appears.
		assertTrue(g.contains("edge PAYROLL -> EXTPGM -9\n") && !g.contains("EXTSUB"), g);
		IPreferenceStore store = WorkspacePrefUtils.getPreferenceStore();
		// The shared preference is turned on for this run only, and finally resets it even when
		// the run throws.
		store.setValue("showCgOtherPrj", true);
		try {
			g = graph(run("ProgramCallGraph", "DEMO", "program:PAYROLL"));
		} finally {
			store.setValue("showCgOtherPrj", false);
		}
		assertTrue(g.contains("node Program EXTPGM\n") && g.contains("edge PAYROLL -> EXTPGM -9\n")
				&& g.contains("edge EXTPGM -> EXTSUB 22\n") && g.contains("node Program EXTSUB\n"), g);
	}

	@Test
	void projectWithoutGraphDatabaseIsSkipped() throws Exception {
		IPreferenceStore store = WorkspacePrefUtils.getPreferenceStore();
		String projects = store.getString("projects");
		// NODB is appended to the project list for this run only, and finally puts the original
		// list back.
		store.setValue("projects", projects + ",NODB");
		GraphAnalysisJob job;
		try {
			job = run("CrossExtGraph", "DEMO,NODB");
		} finally {
			store.setValue("projects", projects);
		}
		assertTrue(job.getResult().isOK());
		String g = graph(job);
		for (String edge : CROSS_EDGES) {
			assertTrue(g.contains(edge + "\n"), g);
		}
		// The run still succeeds and keeps all the DEMO edges, while the project without a
		// database leaves no trace in the graph.
		assertFalse(g.contains("NODB"), g);
	}
}
