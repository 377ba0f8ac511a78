/*
 * Covers the "ProgramFlowGraph" analysis on the DEMO project. The run helper answers the wizard
 * for the given resources and returns the flow job, and the graph helper prints and returns the
 * description of its graph. One test checks the paragraphs, resources and calls of PAYROLL, and
 * that running every menu and toolbar action leaves the graph unchanged. Another picks IMSPGM from
 * the project wizard and then, in batch mode, writes one text file per program into a temporary
 * directory. The last checks that a file read and a call outside any paragraph are dropped while
 * the job still ends OK.
 */
package com.ez.graphs.viewer.callgraph.programflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ez.graphs.viewer.callgraph.SampleProject;
import com.ez.graphs.viewer.callgraph.example.RunAnalysis;
import com.ez.graphs.viewer.utils.ProgFlowEdgeLegendInfo;
import com.ez.internal.analysis.config.inputs.EZObjectType;

class ProgramFlowGraphTest {

	@BeforeAll
	static void start() throws Exception {
		SampleProject.start();
	}

	static ProgramFlowGraphJob run(List<String> res, String... actions) throws Exception {
		List<EZObjectType> inputs = RunAnalysis.inputs("DEMO", res);
		return (ProgramFlowGraphJob) RunAnalysis.run(RunAnalysis.find("ProgramFlowGraph", inputs), inputs, List.of(actions), System.out);
	}

	static String graph(ProgramFlowGraphJob job) {
		String g = RunAnalysis.describe(job.getGraphModel().getGraphManager());
		System.out.println("=== flow\n" + g);
		return g;
	}

	@Test
	void flowOfAProgramWithItsActions() throws Exception {
		ProgramFlowGraphJob job = run(List.of("program:PAYROLL"));
		String g = graph(job);
		// Paragraph-to-paragraph edges come with their codes, and the same pair READ-EMP to
		// END-PARA is expected twice with two different codes.
		for (String line : new String[] { "node Paragraph MAIN-PARA", "edge MAIN-PARA -> READ-EMP 27", "edge READ-EMP -> END-PARA 22",
				"edge READ-EMP -> END-PARA -12", "edge EMPLOYEE -> READ-EMP 691", "edge PAY.EMPLOYEE.KSDS:EMPFILE -> READ-EMP 10",
				"edge READ-EMP -> PAY.QUEUE 1401", "edge MAIN-PARA -> CALCTAX 22", "edge END-PARA -> EXTPGM -9" }) {
			assertTrue(g.contains(line + "\n"), line + " in\n" + g);
		}
		// the graphs view: layouts, edge and icon actions and the flow chart (no flow chart analysis here) run on the graph
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		job.buildComponents(shell);
		List<Object> items = new ArrayList<>(job.getMenuItems());
		items.addAll(job.getToolBarItems());
		for (Object i : items) {
			if (i instanceof ActionContributionItem) {
				((ActionContributionItem) i).getAction().run();
			}
		}
		// Layouts and the edge and icon actions may move or restyle things, but they must leave
		// the described nodes and edges as they were.
		assertEquals(g, graph(job));
		shell.dispose();
	}

	@Test
	void projectWizardDrawsTheChosenProgramOrWritesEveryProgram(@TempDir Path dir) throws Exception {
		// Picking IMSPGM draws only its flow, so PAYROLL's MAIN-PARA must not appear.
		String g = graph(run(List.of(), "pick:IMSPGM"));
		assertTrue(g.contains("edge EMPSEG -> IMS-MAIN 503") && g.contains("edge EMPSEG -> EMPSEGP -6") && !g.contains("MAIN-PARA"), g);
		// The batch property makes the same pick write text files into the directory given after
		// "next", and it is cleared in finally.
		System.setProperty("test", "batch");
		try {
			run(List.of(), "pick:IMSPGM", "next", "text:" + dir);
		} finally {
			System.clearProperty("test");
		}
		// PAYROLL.txt exists even though IMSPGM was picked, because the batch run writes every
		// program.
		String payroll = Files.readString(dir.resolve("PAYROLL.txt"));
		// The conditional edge to END-PARA has to be written with its direction and the color of
		// ProgFlowEdgeLegendInfo.COND_GOTO.
		assertTrue(payroll.startsWith("Program name : PAYROLL") && payroll.contains(
				"Statement Type: 22  with direction : RIGHT_TO_RIGHT to END-PARA with color " + ProgFlowEdgeLegendInfo.COND_GOTO.getTSEColor()), payroll);
		// a program without paragraphs shows nothing of the programs written before it
		assertEquals("Program name : PRTRPT\n\n\nNo paragraphs\n\nThe in edges : none\n\nThe out edges : none\n\n",
				Files.readString(dir.resolve("PRTRPT.txt")));
		// The IMS program's own file lists its segment EMPSEGP.
		assertTrue(Files.readString(dir.resolve("IMSPGM.txt")).contains("EMPSEGP"));
	}

	@Test
	void fileReadAndCallOutsideAnyParagraphAreLeftOut() throws Exception {
		ProgramFlowGraphJob job = run(List.of("program:IMSPGM"));
		String g = graph(job);
		// The job result is OK, so leaving out IMSLOG and MISSING does not count as a failure.
		assertTrue(job.getResult().isOK() && g.contains("edge EMPSEG -> IMS-MAIN 503") && !g.contains("IMSLOG")
				&& !g.contains("MISSING"), g);
	}
}
