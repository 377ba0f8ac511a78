/*
 * Builds the program call graph of PAYROLL and INQPGM, selects four of its nodes and runs the
 * export action's ProgressJob directly into a temporary CSV. The CSV must hold a header and one
 * source row per selected node. The private exportStatus flag, read by reflection, must then
 * follow each later export: false for an empty path, true for a file path and false for a
 * directory path.
 */
package com.ez.graphs.viewer.callgraph.programcallgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;

import com.ez.graphs.viewer.callgraph.SampleProject;
import com.ez.graphs.viewer.callgraph.example.RunAnalysis;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;
import com.tomsawyer.graphicaldrawing.TSENode;

class ExportActionTest {

	@Test
	void exportsTheSelectedNodesSources() throws Exception {
		SampleProject.start();
		List<EZObjectType> inputs = RunAnalysis.inputs("DEMO", List.of("program:PAYROLL", "program:INQPGM"));
		Job job = RunAnalysis.run(RunAnalysis.find("ProgramCallGraph", inputs), inputs, List.of(), System.out);
		CallGraphModel model = (CallGraphModel) ((GraphAnalysisJob) job).getGraphModel();
		for (Object n : model.getGraphManager().getMainDisplayGraph().nodes()) {
			TSENode node = (TSENode) n;
			// Each node is set to selected or not, so exactly these four names are selected; the
			// INQMAP node is expected to export as the BMS file INQSET.
			node.setSelected(Set.of("CALCTAX", "INQPGM", "PAYJOB", "INQMAP").contains(node.getText()));
		}
		ExportAction action = (ExportAction) model.createExportAction();
		File csv = File.createTempFile("export", ".csv");
		// The file is read as soon as execute returns, so the rows must already be written by
		// then.
		action.new ProgressJob().execute(csv.getPath(), new NullProgressMonitor());
		assertEquals(List.of("SOURCE_TYPE;SOURCE_NAME;SOURCE_PATH", "COBOL;CALCTAX;DEMO/cobol/CALCTAX.cbl",
				"COBOL;INQPGM;DEMO/cobol/INQPGM.cbl", "JCL_JOB;PAYJOB;DEMO/jcl/PAYJOB.jcl",
				"BMS_FILE;INQSET;DEMO/bms/INQSET.bms"), Files.readAllLines(csv.toPath()));

		action.new ProgressJob().execute("", new NullProgressMonitor());
		// Reflection is used because exportStatus is private and has no accessor in the shown
		// code.
		Field status = ExportAction.class.getDeclaredField("exportStatus");
		status.setAccessible(true);
		assertFalse((Boolean) status.get(action));
		// a later export reports its own result: success, then a file that cannot be opened
		action.new ProgressJob().execute(csv.getPath(), new NullProgressMonitor());
		assertTrue((Boolean) status.get(action));
		// The parent of the CSV is a directory, which cannot be opened as a file, so the status
		// turns back to false.
		action.new ProgressJob().execute(csv.getParent(), new NullProgressMonitor());
		assertFalse((Boolean) status.get(action));
	}
}
