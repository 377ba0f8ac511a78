/*
 * Runs the impact graph analysis on the DEMO sample project and checks each result as the text
 * that RunAnalysis.describe gives for its graph manager. The impact helper resolves one resource
 * into inputs, finds the "ImpactGraph" analysis, answers its wizard with the given actions, prints
 * the graph and returns the model. The text helper turns a model into the node and edge lines that
 * the assertions search. The first test covers the forward and backward graphs, path marking, and
 * an exported model read back in two projects. The second covers level limits, an exclusion file
 * and the impactOnDisk property, on the sample project started once in @BeforeAll.
 */
package com.ez.graphs.viewer.callgraph.impact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ez.graphs.viewer.callgraph.SampleProject;
import com.ez.graphs.viewer.callgraph.example.RunAnalysis;
import com.ez.graphs.viewer.odb.impact.model.ExportImpactModel;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSENode;

class ImpactGraphTest {

	/**
	 * Resource key in type:name form; only the name part shows up in the described node and edge
	 * lines.
	 */
	static final String KSDS = "dataset:PAY.EMPLOYEE.KSDS";

	@BeforeAll
	static void start() throws Exception {
		SampleProject.start();
	}

	/** @return the model of the impact graph of the resource, its wizard answered with the actions */
	static ImpactGraphModel impact(String res, String... actions) throws Exception {
		List<EZObjectType> inputs = RunAnalysis.inputs("DEMO", List.of(res));
		// The job is cast to GraphAnalysisJob so that its graph model can be read after the run.
		GraphAnalysisJob job = (GraphAnalysisJob) RunAnalysis.run(RunAnalysis.find("ImpactGraph", inputs), inputs,
				List.of(actions), System.out);
		System.out.println("=== " + res + " " + List.of(actions) + "\n" + text(job.getGraphModel()));
		return (ImpactGraphModel) job.getGraphModel();
	}

	/**
	 * Takes Object so it can be handed any getGraphModel result; the cast fails with
	 * ClassCastException for a model that is not an ImpactGraphModel.
	 */
	static String text(Object model) {
		return RunAnalysis.describe(((ImpactGraphModel) model).getGraphManager());
	}

	@Test
	void impactOfADatasetAndOfAProgramsVariables() throws Exception {
		// Unchecking the level limit lets the forward graph reach as far as the data leads, so
		// both PAY.REPORT and the self edge of the dataset appear.
		ImpactGraphModel fwd = impact(KSDS, "check:Forward", "uncheck:Limit the number of levels");
		String g = text(fwd);
		assertTrue(g.contains("edge PAY.EMPLOYEE.KSDS -> PAY.REPORT"), g);
		assertTrue(g.contains("edge PAY.EMPLOYEE.KSDS -> PAY.EMPLOYEE.KSDS"), g); // PAYROLL rewrites what it reads
		// The backward graph from the same dataset has the variable EMP_ID-EMPLOYEE as one of its
		// sources.
		String back = text(impact(KSDS, "check:Backward", "uncheck:Limit the number of levels"));
		assertTrue(back.contains("edge EMP_ID-EMPLOYEE -> PAY.EMPLOYEE.KSDS"), back);
		// The level limit is left as the wizard sets it, and the first level already holds the
		// CALCTAX variable edge.
		assertTrue(text(impact("program:CALCTAX", "check:Forward")).contains("edge CALCTAX -> TAX_EMP_ID-TAXRATE"));

		// marking a path (selecting its nodes) enables the process level action
		assertFalse(fwd.createCustomAction().isEnabled());
		for (Object n : fwd.getGraphManager().getMainDisplayGraph().nodes()) {
			((TSENode) n).setSelected(true);
		}
		// Every node is selected, so the marked path comes from the selection and not from which
		// node selectPath starts at.
		TSENode any = (TSENode) fwd.getGraphManager().getMainDisplayGraph().nodes().get(0);
		fwd.selectPath(any, new NullProgressMonitor());
		assertTrue(fwd.createCustomAction().isEnabled());

		// the stored model loads back to the same graph
		File zip = File.createTempFile("impact", ".zip");
		// The export reads its input from the properties map that the graph manager keeps under
		// exportImpactProperties.
		new ExportImpactModel().export((Map<?, ?>) fwd.getGraphManager().getAttributeValue("exportImpactProperties"),
				zip.getPath());
		// Answering "next" and filling the third text field with the zip path opens the stored
		// model, and its description must equal g exactly.
		assertEquals(g, text(impact(KSDS, "next", "text:3:" + zip.getPath())));
		// opened where the database does not hold its vertices, a node has no input, an edge selected or not
		List<EZObjectType> demo2 = RunAnalysis.inputs("DEMO2", List.of("program:EXTPGM"));
		ImpactGraphModel elsewhere = (ImpactGraphModel) ((GraphAnalysisJob) RunAnalysis.run(RunAnalysis.find("ImpactGraph",
				demo2), demo2, List.of("next", "text:3:" + zip.getPath()), System.out)).getGraphModel();
		((TSEEdge) elsewhere.getGraph().edges().get(0)).setSelected(true);
		assertNull(elsewhere.getApplicableInputType((TSNode) elsewhere.getGraph().nodes().get(0)));
	}

	@Test
	void maxCyclesExclusionsAndMemory() throws Exception {
		String from = "dataset:PAY.EMPLOYEE.KSDS";
		// Kept so that the in-memory run at the end can be compared with it.
		String all = text(impact(from, "check:Backward", "uncheck:Limit the number of levels"));
		// one data source level: the start's own data sources only
		String one = text(impact("program:PRTRPT", "check:Backward", "text:1"));
		assertFalse(one.contains("EMP_ID-EMPLOYEE"), one);
		// With two levels the variable EMP_ID-EMPLOYEE, which is one level past the program's own
		// data sources, appears.
		assertTrue(text(impact("program:PRTRPT", "check:Backward", "text:2")).contains("EMP_ID-EMPLOYEE"));
		File excl = File.createTempFile("excluded", ".txt");
		// The file has one line starting with # and one type=name entry that names the EMPLOYEE
		// SQL table.
		Files.writeString(excl.toPath(), "# not entered\nsqlTable=EMPLOYEE\n");
		// The exclusion file path goes into the second text field of the page after "next", and no
		// EMP_ID node may be left in the graph.
		String ex = text(impact(from, "check:Backward", "uncheck:Limit the number of levels", "next",
				"text:2:" + excl.getPath()));
		assertFalse(ex.contains("EMP_ID"), ex);
		// With impactOnDisk set to false the backward graph must come out the same as the one
		// built before the property was set.
		System.setProperty("impactOnDisk", "false");
		try {
			assertEquals(all, text(impact(from, "check:Backward", "uncheck:Limit the number of levels")));
		} finally {
			// Cleared in finally so that the property is gone for later tests even when the
			// assertion fails.
			System.clearProperty("impactOnDisk");
		}
	}
}
