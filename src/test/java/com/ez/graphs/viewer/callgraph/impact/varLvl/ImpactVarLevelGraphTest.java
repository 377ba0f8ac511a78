/*
 * Chains three analyses. First comes a forward impact graph from PAY.EMPLOYEE.KSDS, then the
 * program level graph of its marked path to PAY.REPORT, and last the variable level graph produced
 * by that model's custom action. varLevel builds this chain, act runs one action and prints its
 * graph, and text describes the graph of any job. One test checks the variables, statements and
 * program on the path. The other builds the right-click menu of a variable level mouse hook for
 * the dataset's edge, runs its single-path action, and expects a graph without the program node.
 */
package com.ez.graphs.viewer.callgraph.impact.varLvl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ez.graphs.viewer.callgraph.SampleProject;
import com.ez.graphs.viewer.callgraph.example.RunAnalysis;
import com.ez.graphs.viewer.callgraph.impact.ImpactGraphModel;
import com.ez.graphs.viewer.callgraph.impact.prgLvl.ImpactPrgLevelGraphAnalysis;
import com.ez.graphs.viewer.callgraph.impact.prgLvl.ImpactPrgLevelGraphModel;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;
import com.ez.workspace.model.EZWorkspace;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSENode;

class ImpactVarLevelGraphTest {

	@BeforeAll
	static void start() throws Exception {
		SampleProject.start();
	}

	/** runs a graph action as the user would and waits for the analysis job it starts */
	static GraphAnalysisJob act(IAction action) {
		GraphAnalysisJob job = (GraphAnalysisJob) RunAnalysis.run(action::run, List.of(), System.out);
		System.out.println("=== " + action.getText() + "\n" + text(job));
		return job;
	}

	/**
	 * Takes a plain Job so that results from both act and RunAnalysis.run can be passed, and casts
	 * it to reach the graph model.
	 */
	static String text(Job job) {
		return RunAnalysis.describe(((GraphAnalysisJob) job).getGraphModel().getGraphManager());
	}

	/** the variable level of the program level graph of the marked path PAY.EMPLOYEE.KSDS - PAY.REPORT */
	static GraphAnalysisJob varLevel() throws Exception {
		List<EZObjectType> inputs = RunAnalysis.inputs("DEMO", List.of("dataset:PAY.EMPLOYEE.KSDS"));
		ImpactGraphModel model = (ImpactGraphModel) ((GraphAnalysisJob) RunAnalysis.run(RunAnalysis.find("ImpactGraph",
				inputs), inputs, List.of("check:Forward", "uncheck:Limit the number of levels"), System.out)).getGraphModel();
		// Only called; the action it returns is not kept, and the path is marked after the call.
		model.createCustomAction();
		for (Object n : model.getGraph().nodes()) {
			((TSENode) n).setSelected(List.of("PAY.EMPLOYEE.KSDS", "PAY.REPORT").contains(((TSENode) n).getText()));
		}
		// The start node is whichever node comes first in the graph, because the selection already
		// fixes the path.
		model.selectPath((TSENode) model.getGraph().nodes().get(0), new NullProgressMonitor());
		// The null is cast to pick the List<TSNode> overload, which returns the input the program
		// level analysis is then run with.
		EZObjectType in = model.getApplicableInputType((List<TSNode>) null);
		// The program level analysis is looked up in the workspace by class for that input, and
		// its implementor is run with no wizard answers.
		GraphAnalysisJob prg = (GraphAnalysisJob) RunAnalysis.run(EZWorkspace.getInstance()
				.getSpecificAnalysisType(in, ImpactPrgLevelGraphAnalysis.class).getImplementorInstance(), List.of(in),
				List.of(), System.out);
		return act(((ImpactPrgLevelGraphModel) prg.getGraphModel()).createCustomAction());
	}

	@Test
	void variablesAndStatementsOnTheProgramLevelPaths() throws Exception {
		String g = text(varLevel());
		// The expected chain runs from the dataset to the file EMPFILE, is read into RPT-REC,
		// moved to RPT-LINE, written through RPTOUT and ends at PAY.REPORT, with the statement in
		// brackets; RPT-REC -> PRTRPT ties the record to its program.
		assertTrue(g.contains("edge PAY.EMPLOYEE.KSDS -> EMPFILE") && g.contains("edge EMPFILE -> RPT-REC [READ]")
				&& g.contains("edge RPT-REC -> RPT-LINE [MOVE]") && g.contains("edge RPT-LINE -> RPTOUT [WRITE]")
				&& g.contains("edge RPTOUT -> PAY.REPORT") && g.contains("edge RPT-REC -> PRTRPT"), g);
	}

	@Test
	void singlePathFromTheRightClickOnAPathEdge() throws Exception {
		GraphAnalysisJob var = varLevel();
		// The hook is built with a null argument and receives the graph model directly, as no view
		// is involved.
		ImpactVarLevelMouseActionHook hook = new ImpactVarLevelMouseActionHook(null);
		hook.setGraphModel(var.getGraphModel());
		TSENode ksds = null;
		// Keeps the last node with that text; if there is none, ksds stays null and the outEdges
		// call fails.
		for (Object n : var.getGraphModel().getGraph().nodes()) {
			ksds = ((TSENode) n).getText().equals("PAY.EMPLOYEE.KSDS") ? (TSENode) n : ksds;
		}
		IAction single = null;
		// Uses the dataset's first out edge and picks the action by its contribution id, not by
		// its text.
		for (Object i : hook.getRightClickContributions((TSEEdge) ksds.outEdges().get(0), null)) {
			if (i instanceof ActionContributionItem && ((ActionContributionItem) i).getId().equals("ImpactVarLevelSingleGraph")) {
				single = ((ActionContributionItem) i).getAction();
			}
		}
		String g = text(act(single));
		// In the single path graph the statement follows the edge without brackets, as in
		// "RPT-LINE MOVE", and PRTRPT is not drawn at all.
		assertTrue(g.contains("edge PAY.EMPLOYEE.KSDS -> EMPFILE") && g.contains("edge RPT-REC -> RPT-LINE MOVE")
				&& g.contains("edge RPTOUT -> PAY.REPORT"), g);
		assertFalse(g.contains("PRTRPT"), g);
	}
}
