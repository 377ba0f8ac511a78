package com.ez.graphs.viewer.callgraph.programcallgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ez.graphs.viewer.callgraph.SampleProject;
import com.ez.graphs.viewer.callgraph.example.RunAnalysis;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.workspace.analysis.graph.gui.ExportAsCSV;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;

/** The CSV export a one-direction program call graph offers to the graphs view. */
class ExportAsCSVTest {

	@BeforeAll
	static void start() throws Exception {
		SampleProject.start();
	}

	/**
	 * Each call runs the wizard afresh with one direction checkbox ticked and returns the graph
	 * manager of that run.
	 */
	private static TSEGraphManager graph(String direction) throws Exception {
		List<EZObjectType> inputs = RunAnalysis.inputs("DEMO", List.of("program:PAYROLL"));
		CallGraphJob job = (CallGraphJob) RunAnalysis.run(RunAnalysis.find("ProgramCallGraph", inputs), inputs,
				List.of("check:" + direction), System.out);
		return job.getGraphModel().getGraphManager();
	}

	@Test
	void forwardGraphIsExportedAndBothDirectionsOfferNoExport(@TempDir Path dir) throws Exception {
		TSEGraphManager gm = graph("Forward");
		// as the graphs view: the offered class, made with its no-arg constructor, given the manager and a path
		List<?> offered = (List<?>) gm.getAttributeValue("extraExportListImplementors");
		// The attribute holds a list of classes; the first one is created through its no-arg
		// constructor and cast to ExportAsCSV.
		ExportAsCSV export = (ExportAsCSV) ((Class<?>) offered.get(0)).getDeclaredConstructor().newInstance();
		Path csv = dir.resolve("payroll.csv");
		assertTrue(export.export(gm, csv.toString()));
		List<String> rows = Files.readAllLines(csv);
		// the wizard limits the levels to 3 unless told otherwise
		assertEquals(List.of("Project;DEMO", "Direction;Forward", "Level limit;3"), rows.subList(0, 3));
		// After three header rows each row reads caller;callee;type, so the drawn edge PAYROLL ->
		// CALCTAX 22 becomes PAYROLL;CALCTAX;22.
		assertTrue(rows.contains("PAYROLL;CALCTAX;22") && rows.contains("CALCTAX;DATEUTIL;22"), rows.toString());
		long drawn = RunAnalysis.describe(gm).lines().filter(l -> l.startsWith("edge ")).count();
		// One row per drawn edge: for example 10 edge lines must give 13 rows once the three
		// header rows are counted.
		assertEquals(drawn, rows.size() - 3);

		// A graph in both directions sets no such attribute, so nothing is offered for export.
		assertNull(graph("Both").getAttributeValue("extraExportListImplementors"));
	}
}
