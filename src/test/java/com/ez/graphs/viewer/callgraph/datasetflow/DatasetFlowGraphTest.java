/*
 * Runs the DatasetFlowGraph analysis on datasets of the sample project DEMO and checks the graph
 * through its text description. The tests cover the tree of the built view, forward, backward and
 * both directions, the level limit, excluding a dataset, the messages shown when no job is made,
 * and batch output to one text file per input. The job helper finds the analysis for the inputs
 * and runs it with the given actions, writing what it says to the given stream.
 */
package com.ez.graphs.viewer.callgraph.datasetflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ez.graphs.viewer.callgraph.SampleProject;
import com.ez.graphs.viewer.callgraph.example.RunAnalysis;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;
import com.tomsawyer.graph.TSNode;

class DatasetFlowGraphTest {

	/**
	 * Edge lines shared by several tests; each ends in a newline, so contains matches whole lines
	 * and a longer string can show the order of adjacent edges.
	 */
	static final String KSDS_READS = "edge PAY.EMPLOYEE.KSDS -> PAYJOB.STEP2 (PRTRPT) Read EMPFILE\n";
	static final String GDG_WRITTEN = "edge PAYJOB.STEP2 (PRTRPT) -> PAY.REPORT Write RPTOUT(+1)\n";
	static final String GDG_READ = "edge PAY.REPORT -> RPTJOB.STEP1 (IEBGENER) Read SYSUT1(0)\n";

	@BeforeAll
	static void start() throws Exception {
		SampleProject.start();
	}

	/**
	 * The result may be null when no job is made, in which case the reason is written to out.
	 */
	static Job job(String prj, List<String> res, PrintStream out, String... actions) throws Exception {
		List<EZObjectType> inputs = RunAnalysis.inputs(prj, res);
		return RunAnalysis.run(RunAnalysis.find("DatasetFlowGraph", inputs), inputs, List.of(actions), out);
	}

	static String graph(Job job) {
		return RunAnalysis.describe(((GraphAnalysisJob) job).getGraphModel().getGraphManager());
	}

	@Test
	void flowOfADataset() throws Exception {
		Job job = job("DEMO", List.of("dataset:PAY.EMPLOYEE.KSDS"), System.out);
		Shell shell = new Shell(Display.getDefault());
		((GraphAnalysisJob) job).buildComponents(shell);
		// The view's trees group the nodes by kind, one line per kind, in name order.
		assertEquals("tree Dataset: PAY.REPORT.COPY\ntree GDG: PAY.REPORT\n"
				+ "tree JCL step: PAYJOB.STEP1 (PAYROLL) PAYJOB.STEP2 (PRTRPT) RPTJOB.STEP1 (IEBGENER)\n"
				+ "tree VSAM cluster: PAY.EMPLOYEE.KSDS\n", RunAnalysis.structure(shell));
		shell.dispose();
		String g = graph(job);
		// The whole description is compared, so every edge and node of the forward flow from the
		// KSDS is pinned, in the order in which describe writes them.
		assertEquals("edge PAY.EMPLOYEE.KSDS -> PAYJOB.STEP1 (PAYROLL) Read EMPFILE\n" + KSDS_READS + GDG_READ + GDG_WRITTEN
				+ "edge RPTJOB.STEP1 (IEBGENER) -> PAY.REPORT.COPY Write SYSUT2\nnode Dataset PAY.REPORT.COPY\nnode GDG PAY.REPORT\n"
				+ "node JCL step PAYJOB.STEP1 (PAYROLL)\nnode JCL step PAYJOB.STEP2 (PRTRPT)\nnode JCL step RPTJOB.STEP1 (IEBGENER)\n"
				+ "node VSAM cluster PAY.EMPLOYEE.KSDS\n", g);
	}

	@Test
	void directionThresholdAndExclusion() throws Exception {
		// Backward from the GDG reaches the steps that write it and the KSDS they read, but not
		// RPTJOB, which only reads the GDG.
		String back = graph(job("DEMO", List.of("dataset:PAY.REPORT"), System.out, "check:Backward"));
		assertTrue(back.contains(KSDS_READS + GDG_WRITTEN) && !back.contains("RPTJOB"), back);
		String both = graph(job("DEMO", List.of("dataset:PAY.REPORT"), System.out, "check:Both"));
		assertTrue(both.contains(KSDS_READS + GDG_READ + GDG_WRITTEN) && both.contains("PAY.REPORT.COPY"), both);

		// With the level limit, the flow stops at the GDG written by PRTRPT before RPTJOB is
		// reached.
		Job limited = job("DEMO", List.of("dataset:PAY.EMPLOYEE.KSDS"), System.out, "check:Limit the levels to:");
		assertTrue(graph(limited).contains(GDG_WRITTEN) && !graph(limited).contains("RPTJOB"), graph(limited));
		for (Object n : ((GraphAnalysisJob) limited).getGraphModel().getGraphManager().getMainDisplayGraph().nodes()) {
			TSNode node = (TSNode) n;
			// Only PAY.REPORT, the node where the limit cut the flow, carries the not-expanded
			// attribute; every other node must not have it.
			assertEquals(node.getText().equals("PAY.REPORT"), node.getAttributeValue("node is not expanded in callgraph") != null);
		}

		// Picking PAY.REPORT leaves the GDG out, and with it everything reached only through it.
		String excl = graph(job("DEMO", List.of("dataset:PAY.EMPLOYEE.KSDS"), System.out, "pick:PAY.REPORT"));
		assertTrue(excl.contains(KSDS_READS) && !excl.contains("PAY.REPORT\n") && !excl.contains("RPTJOB"), excl);
	}

	@Test
	void nothingSelectedOrNoDatabase() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// No input and a project without a database each give a null job, and both messages go to
		// the shared stream.
		assertNull(job("DEMO", List.of(), new PrintStream(out, true)));
		assertNull(job("NODB", List.of(), new PrintStream(out, true)));
		String said = out.toString();
		assertTrue(said.contains("Finish is not possible: Select at least one data set.")
				&& said.contains("The data sets of the project cannot be read."), said);
	}

	@Test
	void batchWritesOneFilePerInput(@TempDir Path dir) throws Exception {
		// The text action writes each input's flow to a file named after that input in the given
		// folder.
		job("DEMO", List.of("dataset:PAY.EMPLOYEE.KSDS", "dataset:PAY.REPORT"), System.out, "text:" + dir);
		String ksds = Files.readString(dir.resolve("PAY.EMPLOYEE.KSDS.txt"));
		String gdg = Files.readString(dir.resolve("PAY.REPORT.txt"));
		assertTrue(ksds.contains("Statement Type: Write RPTOUT(+1) to PAY.REPORT with color"), ksds);
		assertTrue(gdg.contains("RPTJOB.STEP1 (IEBGENER)") && gdg.contains("PAY.REPORT.COPY"), gdg);
		// The GDG's file holds only its own flow onward, so no step of the KSDS run leaks into it.
		assertFalse(gdg.contains("PAYJOB"), gdg);
	}
}
