/*
 * Checks the job, transaction and screen call-graph analyses on the sample project DEMO. It tests
 * which inputs make each analysis available, and which edges its graph gets once the wizard's pick
 * action chooses a start resource. Every test goes through graph() or RunAnalysis.find. start()
 * first creates the SWT display and the sample project once for the whole class.
 */
package com.ez.graphs.viewer.callgraph.wizard;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ez.graphs.viewer.callgraph.SampleProject;
import com.ez.graphs.viewer.callgraph.example.RunAnalysis;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;

/**
 * The job, transaction and screen call graphs: offered by their filters, started from the wizard's pick.
 */
class EntryCallGraphsTest {

	@BeforeAll
	static void start() throws Exception {
		// Display.getDefault creates the default display on this thread when none exists, so
		// wizard and graph code run later in the tests finds one.
		Display.getDefault();
		// Runs once for the class, as @BeforeAll requires a static method, and only after the
		// display exists; every test then reads the same project.
		SampleProject.start();
	}

	/** Runs the analysis on project DEMO with the wizard actions; the printed graph, or what the run printed. */
	private static String graph(String analysis, String... actions) throws Exception {
		var inputs = RunAnalysis.inputs("DEMO", List.of());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The PrintStream flushes automatically, so whatever the run prints is in the buffer when
		// the job comes back null.
		var job = RunAnalysis.run(RunAnalysis.find(analysis, inputs), inputs, List.of(actions), new PrintStream(out, true));
		// A non-null job is cast to GraphAnalysisJob, so each analysis used here must produce one;
		// a null job yields the printed text, so the message checks below read the same string.
		return job == null ? out.toString() : RunAnalysis.describe(((GraphAnalysisJob) job).getGraphModel().getGraphManager());
	}

	@Test
	void jobCallGraphGoesForwardFromTheJobStepsPrograms() throws Exception {
		String g = graph("JobCallGraph", "pick:PAYJOB");
		// One contains call over three lines checks that these edges are printed one after another
		// in this order, not only that each one exists.
		assertTrue(g.contains("edge PAYJOB -> PAYROLL -7\nedge PAYJOB -> PRTRPT -7\nedge PAYJOB -> RPTJOB -8\n"), g);
		// The graph reaches past the job's own programs into what they call.
		assertTrue(g.contains("edge PAYROLL -> CALCTAX 22"), g);
		// Without a pick action nothing is chosen, the run gives no job, and the refusal text
		// comes back through the printed output.
		assertTrue(graph("JobCallGraph").contains("Finish is not possible: There is no resource to select."));
	}

	@Test
	void transactionCallGraphHasItsCallersAndMappedProgram() throws Exception {
		String g = graph("TransactionCallGraph", "pick:TRN1");
		// Both directions are needed: an incoming edge from a calling program and an outgoing edge
		// to the mapped program.
		assertTrue(g.contains("edge PAYROLL -> TRN1 301") && g.contains("edge TRN1 -> INQPGM -4"), g);
	}

	@Test
	void screenCallGraphHasTheProgramsSendingTheMap() throws Exception {
		String g = graph("ScreenCallGraph", "pick:INQMAP");
		// The second edge shows the graph continues from the sending program into its own calls.
		assertTrue(g.contains("edge INQPGM -> INQMAP 302") && g.contains("edge INQPGM -> CALCTAX 22"), g);
	}

	@Test
	void eachIsOfferedForAProjectWithADatabaseOrItsOwnInputKind() throws Exception {
		// With no inputs, each analysis is offered for DEMO but not for NODB, and a program input
		// stops all three.
		for (String a : new String[] { "JobCallGraph", "TransactionCallGraph", "ScreenCallGraph" }) {
			assertNotNull(RunAnalysis.find(a, RunAnalysis.inputs("DEMO", List.of())), a);
			assertNull(RunAnalysis.find(a, RunAnalysis.inputs("NODB", List.of())), a);
			assertNull(RunAnalysis.find(a, RunAnalysis.inputs("DEMO", List.of("program:PAYROLL"))), a);
		}
		// Each resource kind is accepted only by its own analysis: a job for JobCallGraph, a
		// transaction for TransactionCallGraph but not ScreenCallGraph, and a screen for
		// ScreenCallGraph but not JobCallGraph.
		assertNotNull(RunAnalysis.find("JobCallGraph", RunAnalysis.inputs("DEMO", List.of("job:PAYJOB"))));
		assertNull(RunAnalysis.find("TransactionCallGraph", RunAnalysis.inputs("DEMO", List.of("job:PAYJOB"))));
		assertNotNull(RunAnalysis.find("TransactionCallGraph", RunAnalysis.inputs("DEMO", List.of("transaction:IMSTRN1"))));
		assertNull(RunAnalysis.find("ScreenCallGraph", RunAnalysis.inputs("DEMO", List.of("transaction:IMSTRN1"))));
		assertNull(RunAnalysis.find("JobCallGraph", RunAnalysis.inputs("DEMO", List.of("screen:GSCR1"))));
		assertNotNull(RunAnalysis.find("ScreenCallGraph", RunAnalysis.inputs("DEMO", List.of("screen:GSCR1"))));
	}
}
