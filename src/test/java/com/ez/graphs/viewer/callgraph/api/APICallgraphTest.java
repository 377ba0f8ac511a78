/*
 * Runs the APICallgraph analysis on catalog inputs of the sample project DEMO and checks the text
 * description of the graph: APIs link to their services, services to the program or transaction
 * they target, and targets to their own calls. It also covers a service whose target is removed,
 * the shared preference that shows other projects, and the cases in which the analysis is offered.
 */
package com.ez.graphs.viewer.callgraph.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ez.graphs.viewer.callgraph.SampleProject;
import com.ez.graphs.viewer.callgraph.example.RunAnalysis;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;
import com.ez.workspace.preferences.WorkspacePrefUtils;
import com.ibm.ez.analysis.api.model.CatalogAPISg;
import com.ibm.ez.analysis.api.model.Node;

class APICallgraphTest {

	@BeforeAll
	static void start() throws Exception {
		SampleProject.start();
	}

	/**
	 * Returns null when no job comes back, otherwise the graph as text; the actions, such as
	 * pick:DEMO, are handed on to the run.
	 */
	static String run(List<String> apis, String... actions) throws Exception {
		List<EZObjectType> inputs = RunAnalysis.inputs("DEMO", apis);
		Job job = RunAnalysis.run(RunAnalysis.find("APICallgraph", inputs), inputs, List.of(actions), System.out);
		return job == null ? null : RunAnalysis.describe(((GraphAnalysisJob) job).getGraphModel().getGraphManager());
	}

	@Test
	void twoServicesWithTheirTargetsAndCallGraph() throws Exception {
		String g = run(List.of("api:runPayroll", "api:imsInquire"), "pick:DEMO");
		for (String line : List.of("node API PayrollAPI", "node API service runPayroll", "node API service imsInquire",
				"edge PayrollAPI -> runPayroll -1", "edge PayrollAPI -> imsInquire -1", "edge runPayroll -> PAYROLL -2",
				"edge imsInquire -> IMSTRN1 -2", "edge IMSTRN1 -> IMSPGM -4", "edge PAYROLL -> CALCTAX 22",
				"node IMS transaction IMSTRN1\n")) {
			assertTrue(g.contains(line), line + " in\n" + g);
		}
	}

	@Test
	void withOtherProjectsAServiceWithoutTargetIsPassedOver() throws Exception {
		// Removes the target from the service node held in the second input's entity id, so the
		// run meets a service that has nothing to call.
		List<EZObjectType> inputs = RunAnalysis.inputs("DEMO", List.of("api:runPayroll", "api:archive"));
		((Node) ((CatalogAPISg) inputs.get(1).getEntID().getSegment(CatalogAPISg.class)).getNode()).getInfo().remove("target");
		IPreferenceStore store = WorkspacePrefUtils.getPreferenceStore();
		// The preference store is shared by all tests, so the value is reset in finally even when
		// the run throws.
		store.setValue("showCgOtherPrj", true);
		Job job;
		try {
			job = RunAnalysis.run(RunAnalysis.find("APICallgraph", inputs), inputs, List.of("pick:DEMO"), System.out);
		} finally {
			store.setValue("showCgOtherPrj", false);
		}
		assertTrue(job.getResult().isOK(), job.getResult().toString());
		String g = RunAnalysis.describe(((GraphAnalysisJob) job).getGraphModel().getGraphManager());
		// The service with a target still leads to PAYROLL, and the other project's EXTPGM to
		// EXTSUB call shows up, so the service without a target did not stop the run.
		assertTrue(g.contains("edge runPayroll -> PAYROLL -2\n") && g.contains("edge EXTPGM -> EXTSUB 22\n"), g);
	}

	@Test
	void missingTargetNotReachableAndOfferedForApisOnly() throws Exception {
		assertTrue(run(List.of("api:archive"), "pick:DEMO").contains("node Program ARCHIVE (Not reachable API targets)"));
		// find returns null when the analysis is not offered for the inputs; the filter refuses an
		// API mixed with a program and refuses an empty selection.
		assertNull(RunAnalysis.find("APICallgraph", RunAnalysis.inputs("DEMO", List.of("program:PAYROLL"))));
		List<EZObjectType> mixed = RunAnalysis.inputs("DEMO", List.of("api:archive", "program:PAYROLL"));
		assertFalse(new APICallgraphFilter().checkAnalysisAvailability(mixed));
		assertFalse(new APICallgraphFilter().checkAnalysisAvailability(List.of()));
	}
}
