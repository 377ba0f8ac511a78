/*
 * Checks the legend check boxes of three graphs of the sample project DEMO: a program call graph,
 * a backward impact graph and a program flow graph. Each graph is run and built into one shared
 * shell, which is first cleared of the previous view, and its boxes are found by tooltip. A click
 * is simulated by setting the selection and sending a Selection event. The hidden nodes are those
 * that carry the hide-by-filter attribute, gathered from the main display graph and all its nested
 * graphs.
 */
package com.ez.graphs.viewer.callgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ez.graphs.viewer.callgraph.example.RunAnalysis;
import com.ez.graphs.viewer.odb.ui.ResolutionBasedGraphModel;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;
import com.ez.workspace.analysis.graph.model.GraphFilterInfo;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.complexity.TSENestingManager;

/** The legend's show/hide boxes, built into a shell as the graphs view does, hide exactly the nodes of their entry. */
class LegendFiltersTest {

	/** the external call target EXTPGM has the entry of its program type, as the others */
	private static final Set<String> PROGRAM_BOXES = Set.of("Assembler entry", "COBOL program", "PL/I program");

	/**
	 * The sample server and preferences must exist before any analysis reads them; start returns
	 * at once after its first call in the test run.
	 */
	@BeforeAll
	static void start() throws Exception {
		SampleProject.start();
	}

	@Test
	void boxesHideAndShowTheNodesOfTheirEntry() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		TSEGraphManager gm = view(shell, "ProgramCallGraph", List.of("program:PAYROLL", "program:CALCTAX"));
		Map<String, Button> boxes = boxes(shell, new HashMap<>());
		// The three program names are asserted first, so the graph holds programs of all three
		// program-type boxes before they are unchecked.
		Set<String> programs = nodes(gm, n -> "Program".equals(n.getAttributeValue(ResolutionBasedGraphModel.NODE_TYPE)));
		assertTrue(programs.contains("PRTRPT") && programs.contains("ASMENTRY") && programs.contains("PAYROLL"), programs.toString());
		// Unchecking all three program boxes must hide exactly the nodes whose type is Program;
		// checking them again must leave nothing hidden.
		PROGRAM_BOXES.forEach(label -> click(boxes.get(label), false));
		assertEquals(programs, hidden(gm));
		PROGRAM_BOXES.forEach(label -> click(boxes.get(label), true));
		assertEquals(Set.of(), hidden(gm));
		click(boxes.get("PL/I program"), false); // a program's entry is that of its program type
		// Only PRTRPT disappears, so the PL/I box hides that one program and leaves the other
		// program nodes shown.
		assertEquals(Set.of("PRTRPT"), hidden(gm));
		click(boxes.get("PL/I program"), true);
		// assertBoxHides rechecks the box at the end, so each following assertion starts with no
		// node hidden.
		assertBoxHides(boxes, "Dataset", gm,
				Set.of("PAY.EMPLOYEE.KSDS:EMPFILE", "PAY.REPORT:RPTOUT", "PAY.TAX.HIST:TAXIN", "PAY.TAX.RATES:TAXIN"));
		assertBoxHides(boxes, "MQ queue", gm, Set.of("PAY.QUEUE"));
		assertBoxHides(boxes, "Screen", gm, Set.of("GSCR1", "INQMAP"));

		// view disposes the previous controls, so the box map is built again for the new graph;
		// this impact graph runs backward with no level limit.
		gm = view(shell, "ImpactGraph", List.of("dataset:PAY.EMPLOYEE.KSDS"), "check:Backward", "uncheck:Limit the number of levels");
		click(boxes(shell, new HashMap<>()).get("Dataset"), false);
		assertEquals(Set.of("PAY.EMPLOYEE.KSDS"), hidden(gm));

		gm = view(shell, "ProgramFlowGraph", List.of("program:PAYROLL"));
		Map<String, Button> flowBoxes = boxes(shell, new HashMap<>());
		assertBoxHides(flowBoxes, "Dataset", gm, Set.of("PAY.EMPLOYEE.KSDS:EMPFILE", "PAY.TAX.RATES:TAXIN"));
		assertBoxHides(flowBoxes, "MQ queue", gm, Set.of("PAY.QUEUE"));
		// Paragraph is a box of the flow graph; it stays unchecked because the shell is disposed
		// right after.
		click(flowBoxes.get("Paragraph"), false);
		assertEquals(Set.of("END-PARA", "MAIN-PARA", "READ-EMP"), hidden(gm));
		shell.dispose();
	}

	/** Builds the view of the graph in the shell, in place of the one shown before. */
	private static TSEGraphManager view(Shell shell, String analysis, List<String> resources, String... actions) throws Exception {
		// Without this, the boxes of an earlier graph would still be in the shell and could
		// replace the new ones of the same tooltip in the map.
		for (Control c : shell.getChildren()) {
			c.dispose();
		}
		List<EZObjectType> inputs = RunAnalysis.inputs("DEMO", resources);
		GraphAnalysisJob job = (GraphAnalysisJob) RunAnalysis.run(RunAnalysis.find(analysis, inputs), inputs, List.of(actions),
				System.out);
		// The legend boxes exist only after the components are built into the shell; the graph
		// manager is then taken from the job's model.
		job.buildComponents(shell);
		return job.getGraphModel().getGraphManager();
	}

	/** Unchecking the box hides exactly these nodes; checking it again shows them. */
	private static void assertBoxHides(Map<String, Button> boxes, String label, TSEGraphManager gm, Set<String> nodes) {
		click(boxes.get(label), false);
		assertEquals(nodes, hidden(gm), label);
		click(boxes.get(label), true);
	}

	/**
	 * Walks the control tree depth first and keys each check-style button by its tooltip, so a
	 * later box with the same tooltip replaces an earlier one; the map passed in is filled and
	 * returned.
	 */
	private static Map<String, Button> boxes(Composite parent, Map<String, Button> boxes) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && (c.getStyle() & SWT.CHECK) != 0) {
				boxes.put(c.getToolTipText(), (Button) c);
			} else if (c instanceof Composite) {
				boxes(((Composite) c), boxes);
			}
		}
		return boxes;
	}

	private static void click(Button box, boolean checked) {
		box.setSelection(checked);
		// In SWT, setSelection alone fires no event, so the Selection listeners are notified by
		// hand, as a user's click would notify them.
		box.notifyListeners(SWT.Selection, new Event());
	}

	private static Set<String> hidden(TSEGraphManager gm) {
		return nodes(gm, n -> n.hasAttribute(GraphFilterInfo.HIDDEN_BY_FILTER));
	}

	private static Set<String> nodes(TSEGraphManager gm, Predicate<TSNode> which) {
		// The main graph is listed first and buildAllNestedGraphList appends the nested graphs, so
		// nodes inside group nodes are tested too.
		List<TSEGraph> graphs = new ArrayList<>(List.of(gm.getMainDisplayGraph()));
		TSENestingManager.buildAllNestedGraphList(gm.getMainDisplayGraph(), graphs, true);
		// A TreeSet sorts the names and drops repeats, so the sets compare equal whatever the node
		// order, and two nodes with the same text count once.
		Set<String> names = new TreeSet<>();
		for (TSEGraph g : graphs) {
			for (Object n : g.nodes()) {
				if (which.test((TSNode) n)) {
					names.add(((TSNode) n).getText());
				}
			}
		}
		return names;
	}
}
