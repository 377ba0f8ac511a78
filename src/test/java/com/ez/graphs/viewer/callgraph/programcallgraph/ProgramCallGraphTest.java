/*
 * Covers the "ProgramCallGraph" analysis on the DEMO project. The run helper resolves resources,
 * finds the analysis and answers its wizard, writing wizard messages to the given stream; it
 * returns null when the wizard cannot finish. The graph helper runs the analysis and describes the
 * result. The tests check the drawn graph for the two programs in TWO and the graphs view built in
 * a shell: its structure tree, the properties selection, the right-click menu and every menu and
 * toolbar action. They also check how direction, resources and level limits change the graph, how
 * the showCgOtherPrj setting pulls in other projects, and how the project wizard handles assembler
 * children and missing selections or databases.
 */
package com.ez.graphs.viewer.callgraph.programcallgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ez.graphs.viewer.callgraph.SampleProject;
import com.ez.graphs.viewer.callgraph.example.RunAnalysis;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;
import com.ez.workspace.analysis.graph.mouseHook.EZMouseTool;
import com.ez.workspace.preferences.WorkspacePrefUtils;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.interactive.swing.TSSwingCanvas;

/** Program call graph: registry, analysis, wizard answered in-process, job, graph. */
class ProgramCallGraphTest {

	/**
	 * The two programs used as inputs by several tests.
	 */
	private static final List<String> TWO = List.of("program:PAYROLL", "program:CALCTAX");

	@BeforeAll
	static void start() throws Exception {
		SampleProject.start();
	}

	private static Job run(String prj, List<String> resources, List<String> actions, PrintStream out) throws Exception {
		List<EZObjectType> inputs = RunAnalysis.inputs(prj, resources);
		return RunAnalysis.run(RunAnalysis.find("ProgramCallGraph", inputs), inputs, actions, out);
	}

	private static String graph(List<String> resources, String... actions) throws Exception {
		Job job = run("DEMO", resources, List.of(actions), System.out);
		return RunAnalysis.describe(((CallGraphJob) job).getGraphModel().getGraphManager());
	}

	@Test
	void callsCallersAndResourcesOfTwoProgramsWithTheirMenus() throws Exception {
		CallGraphJob job = (CallGraphJob) run("DEMO", TWO, List.of(), System.out);
		TSEGraphManager gm = job.getGraphModel().getGraphManager();
		String g = RunAnalysis.describe(gm);
		// Each line ends with a newline in the check, so "edge ... 22" cannot match a longer edge
		// code; the list mixes callees, callers, resources and a transaction.
		for (String line : new String[] { "edge PAYROLL -> CALCTAX 22", "edge CALCTAX -> DATEUTIL 22", "edge PRTRPT -> ASMENTRY 22",
				"edge INQPGM -> CALCTAX 22", "edge PAYJOB -> PAYROLL -7", "edge CALCTAX -> TAXRATE 692", "edge TRN1 -> INQPGM -4",
				"edge INQPGM -> INQMAP 302", "node IMS transaction IMSTRN1" }) {
			assertTrue(g.contains(line + "\n"), line + " in\n" + g);
		}
		// the graphs view: the job's mouse tool gives a node's menu, the job's actions run on the built graph
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		job.buildComponents(shell);
		// The widget tree is described as text, and the sorted lists of names per type must appear
		// exactly as written.
		String tree = RunAnalysis.structure(shell);
		assertTrue(tree.contains("tree Program: ASMENTRY CALCTAX DATEUTIL EXTPGM INQPGM MISSING PAYROLL PRTRPT\n")
				&& tree.contains("tree JCL job: PAYJOB TAXJOB\n") && tree.contains("tree SQL table: EMPLOYEE TAXRATE\n"), tree);
		// selecting a program in the tree shows its entity in the properties view
		ISelection[] shown = { null };
		JobChangeAdapter properties = new JobChangeAdapter() {
			@Override
			public void scheduled(IJobChangeEvent event) {
				// Only SelectJob instances are recorded, and the listener keeps the selection of
				// the last one scheduled.
				if (event.getJob() instanceof GraphAnalysisJob.SelectJob) {
					shown[0] = ((GraphAnalysisJob.SelectJob) event.getJob()).getSelection();
				}
			}
		};
		// Added only around the tree selection and removed right after, so later jobs in the test
		// cannot overwrite shown[0].
		Job.getJobManager().addJobChangeListener(properties);
		// The tree is taken as the first child of the shell's first composite, and the cast fails
		// if the layout differs.
		Tree structure = (Tree) ((Composite) shell.getChildren()[0]).getChildren()[0];
		TreeItem programs = Arrays.stream(structure.getItems()).filter(i -> i.getText().equals("Program")).findFirst().get();
		TreeItem payrollItem = Arrays.stream(programs.getItems()).filter(i -> i.getText().equals("PAYROLL")).findFirst().get();
		structure.setSelection(payrollItem);
		Event select = new Event();
		select.item = payrollItem;
		// Tree.setSelection does not send a selection event, so SWT.Selection is fired by hand
		// with the item set.
		structure.notifyListeners(SWT.Selection, select);
		Job.getJobManager().removeJobChangeListener(properties);
		EZMouseTool tool = (EZMouseTool) ((TSSwingCanvas) gm.getCurrentCanvas()).getToolManager().getTool("mouse");
		TSENode payroll = (TSENode) gm.getMainDisplayGraph().nodes().stream().filter(n -> "PAYROLL".equals(((TSENode) n).getText()))
				.findFirst().get();
		// The properties view must receive the entity id held in the APPLICABLE_INPUT attribute of
		// the PAYROLL node.
		assertEquals(((EZObjectType) payroll.getAttributeValue("APPLICABLE_INPUT")).getEntID(),
				((IStructuredSelection) shown[0]).getFirstElement());
		assertTrue(tool.onRightClick(payroll, null, null).stream()
				.anyMatch(i -> "exportAction".equals(((org.eclipse.jface.action.IContributionItem) i).getId())));
		// Every menu and toolbar action runs once, followed by collapse all, and the description
		// must still equal g afterwards.
		List<Object> items = new ArrayList<>(job.getMenuItems());
		items.addAll(job.getToolBarItems());
		for (Object i : items) {
			if (i instanceof ActionContributionItem) {
				((ActionContributionItem) i).getAction().run();
			}
		}
		job.new CollapseAllAction().run();
		assertEquals(g, RunAnalysis.describe(gm));
		shell.dispose();
	}

	@Test
	void directionResourcesAndLevelLimitChangeTheGraph() throws Exception {
		String fw = graph(TWO, "check:Forward");
		assertTrue(fw.contains("edge CALCTAX -> DATEUTIL 22") && !fw.contains("PAYJOB") && !fw.contains("INQPGM"), fw);
		// a DD name read in two steps: each program gets the data sets of its own steps' DD cards
		assertTrue(fw.contains("edge PAY.TAX.RATES:TAXIN -> PAYROLL 10") && !fw.contains("edge PAY.TAX.HIST:TAXIN -> PAYROLL")
				&& fw.contains("edge PAY.TAX.HIST:TAXIN -> PRTRPT 10") && !fw.contains("edge PAY.TAX.RATES:TAXIN -> PRTRPT"), fw);
		String bw = graph(TWO, "check:Backward");
		assertTrue(bw.contains("edge INQPGM -> CALCTAX 22") && bw.contains("PAYJOB") && !bw.contains("DATEUTIL"), bw);
		String nores = graph(TWO, "check:Graph without resources");
		assertTrue(nores.contains("edge CALCTAX -> DATEUTIL 22") && !nores.contains("TAXRATE") && !nores.contains("EMPLOYEE"), nores);
		// Level 1 keeps PRTRPT, which PAYROLL calls directly, but drops ASMENTRY, which is one
		// call further through PRTRPT.
		String one = graph(TWO, "check:Limit the number of levels", "text:1");
		assertTrue(one.contains("node Program PRTRPT") && !one.contains("ASMENTRY"), one);
		// At level 0 neither DATEUTIL, called by CALCTAX, nor INQPGM, a caller of CALCTAX, is
		// drawn.
		String zero = graph(TWO, "check:Limit the number of levels", "text:0");
		assertFalse(zero.contains("DATEUTIL") || zero.contains("INQPGM"), zero);
		// at level 0, marked as expandable are only the programs that call others, when so set
		IPreferenceStore store = WorkspacePrefUtils.getPreferenceStore();
		// Reset in finally so that later tests run with the preference off even if the run throws.
		store.setValue("graphHighlightedOnlyExpandableAtLimit", true);
		Job job;
		try {
			job = run("DEMO", List.of("program:PAYROLL", "program:DATEUTIL"),
					List.of("check:Forward", "check:Limit the number of levels", "text:0"), System.out);
		} finally {
			store.setValue("graphHighlightedOnlyExpandableAtLimit", false);
		}
		// Of the two inputs, only PAYROLL carries the expandable-at-limit attribute, and DATEUTIL
		// does not.
		assertEquals(List.of("PAYROLL"), ((CallGraphJob) job).getGraphModel().getGraphManager().getMainDisplayGraph().nodes().stream()
				.filter(n -> ((TSENode) n).hasAttribute("node is not expanded, but can be expanded, in callgraph"))
				.map(n -> ((TSENode) n).getText()).toList());
	}

	@Test
	void withOtherProjectsExternalCallersOfADollarNameAreFoundAndEachProjectsConnectionClosed() throws Exception {
		IPreferenceStore store = WorkspacePrefUtils.getPreferenceStore();
		store.setValue("showCgOtherPrj", true);
		// The count is taken before the run so the next assertion can compare against it.
		int open = SampleProject.openGraphs();
		String back;
		try {
			// EXTPGM calling EXTSUB is found only with the other-projects setting on.
			assertTrue(graph(List.of("program:PAYROLL")).contains("edge EXTPGM -> EXTSUB 22\n"));
			assertEquals(open, SampleProject.openGraphs()); // each project's is closed when the next opens
			// The backward graph starts from a program whose name contains a dollar sign.
			back = graph(List.of("program:INQPGM", "program:PAY$1"), "check:Backward");
		} finally {
			store.setValue("showCgOtherPrj", false);
		}
		assertTrue(back.contains("edge EXTSUB -> INQPGM -9\n") && back.contains("node Program PAY$1\n"), back);
	}

	@Test
	void projectWizardListsProgramsAndAssemblerChildrenAndNeedsASelection() throws Exception {
		// the selected child of an assembler program stands for it
		String g = graph(List.of(), "pick:ASMMAIN", "next", "pick:ASMENTRY");
		assertTrue(g.contains("edge PAYROLL -> PRTRPT 22") && g.contains("edge PRTRPT -> ASMENTRY 22"), g);
		assertFalse(g.contains("ASMMAIN") || g.contains("ASMCSECT"), g);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With no resources and no answers the wizard cannot finish, so run returns null and the
		// reason goes to out.
		assertNull(run("DEMO", List.of(), List.of(), new PrintStream(out, true)));
		assertTrue(out.toString().contains("Finish is not possible: There is no resource to select."), out.toString());
		// a project without a graph database: the page shows why and nothing starts
		out.reset();
		// The NODB project has no graph database, so even with PAYROLL picked nothing starts and
		// the message names the database.
		assertNull(run("NODB", List.of(), List.of("pick:PAYROLL"), new PrintStream(out, true)));
		assertTrue(out.toString().contains("Finish is not possible: Database 'NODB'"), out.toString());
	}
}
