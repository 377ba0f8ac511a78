package com.ez.graphs.viewer.callgraph.example;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.ez.common.model.BaseResourceInput;
import com.ez.cobol.callgraph.utils.TSGraphUtils;
import com.ez.common.ui.BaseResourceInput4GUI;
import com.ez.gdb.core.collectors.ODBProgramCollector;
import com.ez.graphs.viewer.odb.analysis.collectors.ODBJobCollector;
import com.ez.graphs.viewer.odb.analysis.collectors.ODBScreenCollector;
import com.ez.graphs.viewer.odb.analysis.collectors.ODBTransactionCollector;
import com.ez.graphs.viewer.odb.ui.ResolutionBasedGraphModel;
import com.ez.internal.analysis.config.inputs.CatalogAPIInputType;
import com.ez.internal.analysis.config.inputs.EZJobInputType;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.analysis.config.inputs.EZSourceDataset;
import com.ez.internal.analysis.config.inputs.EZSourceProgram;
import com.ez.internal.analysis.config.inputs.EZSourceProjectInputType;
import com.ez.internal.analysis.config.inputs.EZSourceScreen;
import com.ez.internal.analysis.config.inputs.EZSourceTransaction;
import com.ez.internal.id.EZEntityID;
import com.ez.internal.id.EZSegment;
import com.ez.mainframe.gui.properties.GenericProgramRelatedNode;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.report.application.model.JobInput;
import com.ez.report.application.model.ProgramInput;
import com.ez.report.application.model.ScreenInput;
import com.ez.report.application.ui.collectors.ResourcesCollector;
import com.ez.workspace.analysis.EZAnalysis;
import com.ez.workspace.analysis.EZAnalysisType;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;
import com.ez.workspace.model.EZWorkspace;
import com.ez.workspace.model.segments.EZSourceDatasetIDSg;
import com.ez.workspace.model.segments.EZSourceJobIDSg;
import com.ez.workspace.model.segments.EZSourceProgramIDSg;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.ez.workspace.model.segments.EZSourceScreenIDSg;
import com.ez.workspace.model.segments.EZSourceTransactionIDSg;
import com.ibm.ez.analysis.api.model.APIFillerService;
import com.ibm.ez.analysis.api.model.CatalogAPISg;
import com.ibm.ez.analysis.api.model.Node;
import com.tomsawyer.drawing.TSEdgeLabel;
import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.complexity.TSENestingManager;

/**
 * The start: does the workbench's part for one analysis. It builds the inputs as the project explorer would, finds the
 * analysis in the registry, runs it (its wizard opens and is answered as a user would), waits for its job, shows the
 * result in a shell as the graphs view would, and prints the graph and its structure tree.
 * <p>
 * Usage: {@code RunAnalysis <analysis> <project> [<kind>:<name> ...] [--do <action> ...]} where the analysis is a
 * registry name (e.g. ProgramCallGraph), no resource means the project itself (projects: comma separated), kinds are program, job, transaction,
 * screen and api (an API or service of the API catalog), and the wizard actions are done in order on its current page: {@code pick:<item>},
 * {@code check:<button text>}, {@code uncheck:<button text>}, {@code text:<value>}, {@code next}, then Finish.
 */
public class RunAnalysis {

	public static void main(String[] args) throws Exception {
		// Exit codes: 2 for bad usage, 1 when the analysis is not offered, 0 otherwise, even when
		// the job failed.
		if (args.length < 2) {
			System.err.println("usage: RunAnalysis <analysis> <project> [<kind>:<name> ...] [--do <action> ...]");
			System.exit(2);
		}
		// The first "--do" splits the rest: "A P program:X --do next" gives the resources
		// [program:X] and the actions [next].
		List<String> rest = new ArrayList<>(Arrays.asList(args).subList(2, args.length));
		int doAt = rest.indexOf("--do");
		List<String> actions = doAt < 0 ? new ArrayList<>() : new ArrayList<>(rest.subList(doAt + 1, rest.size()));
		List<String> resources = doAt < 0 ? rest : rest.subList(0, doAt);

		// Display.getDefault makes this thread the UI thread, which run relies on to dispatch
		// events.
		Display display = Display.getDefault();
		List<EZObjectType> inputs = inputs(args[1], resources);
		// find uses the first input; inputs is never empty, since splitting even an empty project
		// name yields one element.
		EZAnalysis analysis = find(args[0], inputs);
		if (analysis == null) {
			System.out.println("The analysis " + args[0] + " is not offered for these inputs.");
			System.exit(1);
		}
		Job job = run(analysis, inputs, actions, System.out);
		if (job == null) {
			System.out.println("Nothing was started.");
		} else {
			System.out.println("Job " + job.getName() + ": " + job.getResult());
			if (job instanceof GraphAnalysisJob) {
				GraphAnalysisJob graphJob = (GraphAnalysisJob) job;
				Shell shell = new Shell(display);
				shell.setLayout(new FillLayout());
				// The view is built into the shell as the graphs view would hold it; describe and
				// structure read it before the shell is disposed.
				graphJob.buildComponents(shell);
				shell.open();
				System.out.print(describe(graphJob.getGraphModel().getGraphManager()));
				System.out.print(structure(shell));
				shell.dispose();
			}
		}
		display.dispose();
		System.exit(0);
	}

	/**
	 * @return the inputs the project explorer would hand over: the project, or its resources named
	 *         {@code <kind>:<name>}, read from the project's graph database
	 */
	public static List<EZObjectType> inputs(String project, List<String> resources) throws Exception {
		ProjectInfo prj = new ProjectInfo(project);
		List<EZObjectType> inputs = new ArrayList<>();
		// Without resources, each comma-separated name becomes one project input.
		if (resources.isEmpty()) {
			for (String name : project.split(",")) {
				inputs.add(new EZSourceProjectInputType(new ProjectInfo(name)));
			}
			return inputs;
		}
		for (String resource : resources) {
			// Only the first colon splits, so "program:A:1" names "A:1"; a resource without a
			// colon makes substring throw.
			int colon = resource.indexOf(':');
			String kind = resource.substring(0, colon);
			String name = resource.substring(colon + 1);
			EZObjectType in;
			EZSegment sg;
			switch (kind) {
			case "program":
				ODBProgramCollector programs = new ODBProgramCollector();
				programs.setQuery(ODBProgramCollector.PROGRAM_EXISTENT_QUERY);
				ProgramInput p = (ProgramInput) collected(programs, project, name);
				in = new EZSourceProgram();
				EZSourceProgramIDSg prgSg = new EZSourceProgramIDSg(p.getName(), p.getProgramID(), p.getTypeCode());
				prgSg.setOdbRID(p.getOdbRID());
				sg = prgSg;
				break;
			case "job":
				JobInput j = (JobInput) collected(new ODBJobCollector(), project, name);
				in = new EZJobInputType();
				sg = new EZSourceJobIDSg(j.getJobName(), j.getJobID(), 22, j.getMemberName());
				break;
			case "transaction":
				in = new EZSourceTransaction();
				sg = new EZSourceTransactionIDSg(collected(new ODBTransactionCollector(), project, name).getName());
				break;
			case "screen":
				ScreenInput s = (ScreenInput) collected(new ODBScreenCollector(), project, name);
				in = new EZSourceScreen();
				sg = new EZSourceScreenIDSg(s.getScreenName(), s.getMapSet(), null, s.getType(), s.getOdbRID());
				break;
			case "dataset":
				in = new EZSourceDataset();
				// Datasets are not looked up, so any name is accepted.
				sg = new EZSourceDatasetIDSg(name, null, null, null);
				break;
			case "api":
				// as the catalog view: an API or a service of the catalog, its id holding only the catalog segment
				in = new CatalogAPIInputType();
				EZEntityID apiId = new EZEntityID();
				apiId.addSegment(new CatalogAPISg(catalogNode(name)));
				in.setEntID(apiId);
				// The catalog id holds no project segment and gets no PROJECT_INFO.
				inputs.add(in);
				continue;
			default:
				throw new IllegalArgumentException("unknown resource kind: " + kind);
			}
			// Every other id holds the project segment first, then the resource segment.
			EZEntityID id = new EZEntityID();
			id.addSegment(new EZSourceProjectIDSg(prj));
			id.addSegment(sg);
			in.setEntID(id);
			in.addProperty("PROJECT_INFO", prj);
			inputs.add(in);
		}
		return inputs;
	}

	/**
	 * The first match wins, with an API checked before its services; only one level of children is
	 * searched.
	 */
	private static Node catalogNode(String name) {
		for (Node api : new APIFillerService().getCatalog()) {
			if (api.getName().equals(name)) {
				return api;
			}
			for (Node service : api.getChildren()) {
				if (service.getName().equals(name)) {
					return service;
				}
			}
		}
		throw new IllegalArgumentException(name + " is not in the API catalog");
	}

	/**
	 * Each call collects every resource of the project again. GUI wrappers are unwrapped, and
	 * names must match exactly, case included.
	 */
	private static BaseResourceInput collected(ResourcesCollector collector, String project, String name) throws Exception {
		for (Object o : collector.collect(false, null, project, new NullProgressMonitor())) {
			BaseResourceInput r = (BaseResourceInput) (o instanceof BaseResourceInput4GUI ? ((BaseResourceInput4GUI) o).getObject() : o);
			if (r.getName().equals(name)) {
				return r;
			}
		}
		throw new IllegalArgumentException(name + " is not in the project " + project);
	}

	/**
	 * @return a new instance of the named analysis when the registry offers it for the inputs, else null
	 */
	public static EZAnalysis find(String analysisName, List<EZObjectType> inputs) {
		// The registry is asked with the first input only; applicability is then checked against
		// the whole list.
		List<EZAnalysisType> types = EZWorkspace.getInstance().getSpecificAnalysisType(inputs.get(0));
		if (types != null) {
			for (EZAnalysisType t : types) {
				if (t.getName().equals(analysisName) && t.isApplicable(inputs)) {
					return t.getImplementorInstance();
				}
			}
		}
		return null;
	}

	/**
	 * Runs the analysis on the UI thread: its wizard, if it opens one, is answered with the actions and then Finish
	 * (or shows why it cannot finish and is cancelled). Waits for the analysis job.
	 *
	 * @return the finished job, or null when none was started
	 */
	public static Job run(EZAnalysis analysis, List<EZObjectType> inputs, List<String> actions, PrintStream out) {
		return run(() -> {
			// The inputs are copied, so the analysis cannot change the caller's list.
			analysis.setInputs(new ArrayList<>(inputs));
			analysis.execute();
		}, actions, out);
	}

	/**
	 * Starts an analysis on the UI thread as {@code start} does it (e.g. the run of a graph's action) and waits for
	 * its job, answering its wizard as {@link #run(EZAnalysis, List, List, PrintStream)} does.
	 *
	 * @return the finished job, or null when none was started
	 */
	public static Job run(Runnable start, List<String> actions, PrintStream out) {
		Display display = Display.getDefault();
		// One-element arrays let the listener and the timer runnables write state that this method
		// reads back.
		Job[] started = { null };
		boolean[] done = { false };
		boolean[] returned = { false };
		JobChangeAdapter listener = new JobChangeAdapter() {
			@Override
			public void scheduled(IJobChangeEvent event) {
				// The first job scheduled is taken as the analysis job; later jobs are ignored.
				// SelectJob runs are passed over so they cannot be taken for it.
				if (started[0] == null && !(event.getJob() instanceof GraphAnalysisJob.SelectJob)) {
					started[0] = event.getJob();
				}
			}

			@Override
			public void done(IJobChangeEvent event) {
				if (event.getJob() == started[0]) {
					done[0] = true;
					// Wakes the sleep in the wait loop so it sees done.
					display.wake();
				}
			}
		};
		// Registered before start runs, so the scheduling of the job cannot be missed.
		Job.getJobManager().addJobChangeListener(listener);
		Runnable answer = () -> answerWizard(display, new ArrayList<>(actions), out);
		try {
			// Timers fire only while events are dispatched; a wizard opened by start runs its own
			// modal loop, so the answer fires while the wizard is open, inside start.run().
			display.timerExec(200, answer);
			// Re-arms itself every 300 ms until run returns, so message dialogs opened at any
			// point are closed.
			display.timerExec(300, new Runnable() {
				@Override
				public void run() {
					closeMessages(display, out);
					if (!returned[0]) {
						display.timerExec(300, this);
					}
				}
			});
			start.run();
			// When start returns without having scheduled a job, this loop is skipped and null is
			// returned.
			while (started[0] != null && !done[0]) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
			// Drains pending events without sleeping.
			while (display.readAndDispatch()) {
				// let the job's last UI updates run
			}
		} finally {
			// Stops the message timer from re-arming.
			returned[0] = true;
			display.timerExec(-1, answer); // a run without a wizard leaves its answer unused
			Job.getJobManager().removeJobChangeListener(listener);
		}
		return started[0];
	}

	/**
	 * Prints and closes the message dialogs shown to the user, as a user reading them and pressing OK.
	 */
	private static void closeMessages(Display display, PrintStream out) {
		// A JFace window keeps itself as its shell's data, which is how the dialogs are found.
		for (Shell s : display.getShells()) {
			if (!s.isDisposed() && s.getData() instanceof IconAndMessageDialog) {
				IconAndMessageDialog dialog = (IconAndMessageDialog) s.getData();
				try {
					// The message field is not public, so it is read by reflection; if it is
					// absent, an IllegalStateException is thrown.
					Field message = IconAndMessageDialog.class.getDeclaredField("message");
					message.setAccessible(true);
					out.println(s.getText() + ": " + message.get(dialog));
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				dialog.close();
			}
		}
	}

	private static void answerWizard(Display display, List<String> actions, PrintStream out) {
		WizardDialog dialog = null;
		// If several wizards are open, the last shell found wins.
		for (Shell s : display.getShells()) {
			if (!s.isDisposed() && s.getData() instanceof WizardDialog) {
				dialog = (WizardDialog) s.getData();
			}
		}
		// Without a wizard nothing is done; the actions list is a fresh copy on each call, so
		// removing from it is fine.
		if (dialog == null) {
			return;
		}
		IWizardPage page = dialog.getCurrentPage();
		while (!actions.isEmpty()) {
			String action = actions.remove(0);
			if (action.equals("next")) {
				press(dialog, IDialogConstants.NEXT_ID);
				// The following actions apply to the page reached.
				page = dialog.getCurrentPage();
				continue;
			}
			int colon = action.indexOf(':');
			// n counts from 1 over the page's text fields in tree order: "text:2:ABC" sets the
			// second to ABC. An n out of range throws.
			if (action.matches("text:\\d+:.*")) { // text:<n>:<value> fills the n-th text field of the page
				int at = action.indexOf(':', colon + 1);
				List<Text> texts = new ArrayList<>();
				texts((Composite) page.getControl(), texts);
				texts.get(Integer.parseInt(action.substring(colon + 1, at)) - 1).setText(action.substring(at + 1));
				continue;
			}
			// An action other than next without a colon makes substring throw.
			act((Composite) page.getControl(), action.substring(0, colon), action.substring(colon + 1));
		}
		// Finish is pressed only when enabled; otherwise the wizard is cancelled, so start can
		// return.
		if (!press(dialog, IDialogConstants.FINISH_ID)) {
			out.println("Finish is not possible: " + dialog.getCurrentPage().getErrorMessage());
			press(dialog, IDialogConstants.CANCEL_ID);
		}
	}

	/**
	 * Children are searched depth-first, nested composites before the control itself is matched.
	 */
	private static void act(Composite parent, String what, String value) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Composite) {
				act((Composite) c, what, value);
			}
			// Every enabled list holding the value is picked; both events are sent, as a
			// double-click would.
			if (what.equals("pick") && c instanceof org.eclipse.swt.widgets.List) {
				org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) c;
				int i = list.indexOf(value);
				if (i >= 0 && list.isEnabled()) {
					list.select(i);
					list.notifyListeners(SWT.Selection, null);
					list.notifyListeners(SWT.DefaultSelection, null);
				}
			} else if ((what.equals("check") || what.equals("uncheck")) && c instanceof Button
					&& value.equals(((Button) c).getText())) {
				Button b = (Button) c;
				// Setting a radio button programmatically leaves its siblings selected, so they
				// are cleared first.
				if ((b.getStyle() & SWT.RADIO) != 0) {
					for (Control sibling : b.getParent().getChildren()) {
						if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0) {
							((Button) sibling).setSelection(false);
						}
					}
				}
				b.setSelection(what.equals("check"));
				b.notifyListeners(SWT.Selection, null);
			} else if (what.equals("text") && c instanceof Text && c.isEnabled() && value != null) {
				((Text) c).setText(value);
				// Clearing value keeps later texts among these children from being filled; texts
				// inside nested composites are handled by their own calls.
				value = null;
			}
		}
	}

	/**
	 * The depth-first, child-order traversal defines the n of text:<n>:<value>.
	 */
	private static void texts(Composite parent, List<Text> texts) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Text) {
				texts.add((Text) c);
			} else if (c instanceof Composite) {
				texts((Composite) c, texts);
			}
		}
	}

	private static boolean press(WizardDialog dialog, int buttonId) {
		try {
			// getButton is protected in Dialog, so it is called by reflection.
			Method getButton = org.eclipse.jface.dialogs.Dialog.class.getDeclaredMethod("getButton", int.class);
			getButton.setAccessible(true);
			Button b = (Button) getButton.invoke(dialog, buttonId);
			if (b == null || !b.isEnabled()) {
				return false;
			}
			// Sending Selection acts as a click on the button.
			b.notifyListeners(SWT.Selection, null);
			return true;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the graph as text: each graph of the manager with its nodes (type and text) and edges (source → target
	 *         with their type), sorted
	 */
	public static String describe(TSEGraphManager manager) {
		// The TreeSet sorts lines and drops duplicates, so the output does not depend on the order
		// of nodes or edges.
		Set<String> lines = new TreeSet<>();
		List<TSEGraph> graphs = new ArrayList<>();
		graphs.add(manager.getMainDisplayGraph());
		// true also collects graphs nested inside nested graphs.
		TSENestingManager.buildAllNestedGraphList(manager.getMainDisplayGraph(), graphs, true);
		for (TSEGraph graph : graphs) {
			for (Object n : graph.nodes()) {
				TSNode node = (TSNode) n;
				Object inventory = node.getAttributeValue("API_CG");
				lines.add("node " + nodeType(node) + " " + node.getText()
						+ (ResolutionBasedGraphModel.NOT_REACHABLE_APITARGETS_INVENTORY_LBL.equals(inventory) ? " (" + inventory + ")" : ""));
				for (Object e : node.outEdges()) {
					TSEdge edge = (TSEdge) e;
					Object type = edge.getAttributeValue("STMT_TYPE");
					// Edges without STMT_TYPE take the name of their first label.
					if (type == null && edge instanceof TSEEdge && !((TSEEdge) edge).getLabels().isEmpty()) { // statements
						type = ((TSEdgeLabel) ((TSEEdge) edge).getLabels().get(0)).getName();
					}
					lines.add("edge " + node.getText() + " -> " + edge.getTargetNode().getText() + (type == null ? "" : " " + type));
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		lines.forEach(l -> sb.append(l).append('\n'));
		return sb.toString();
	}

	/**
	 * @return the structure tree of a graph's view, built into the composite: each top-level group with its items
	 */
	public static String structure(Composite view) {
		StringBuilder sb = new StringBuilder();
		for (Control c : view.getChildren()) {
			if (c instanceof Tree) {
				for (TreeItem group : ((Tree) c).getItems()) {
					Event expand = new Event();
					expand.item = group;
					c.notifyListeners(SWT.Expand, expand); // the viewer makes the items of a group when it opens
					sb.append("tree ").append(group.getText()).append(':');
					for (TreeItem item : group.getItems()) {
						sb.append(' ').append(item.getText());
					}
					sb.append('\n');
				}
			} else if (c instanceof Composite) {
				sb.append(structure((Composite) c));
			}
		}
		return sb.toString();
	}

	private static String nodeType(TSNode node) {
		Object type = node.getAttributeValue("Node_Mainframe");
		// Precedence: mainframe display name, NODE_TYPE, "TS MEMBER TYPE", project marker, tooltip
		// prefix, else "?".
		if (type instanceof GenericProgramRelatedNode) {
			return ((GenericProgramRelatedNode) type).getTypeDisplayName();
		}
		type = node.getAttributeValue(ResolutionBasedGraphModel.NODE_TYPE);
		if (type == null) {
			type = node.getAttributeValue("TS MEMBER TYPE");
		}
		if (type == null && node.hasAttribute(TSGraphUtils.PRJ_NODE_ATTR)) {
			type = "Project";
		}
		// else the type the tooltip names ("<type>: <text>")
		String tip = node instanceof TSENode ? ((TSENode) node).getTooltipText() : null;
		// Tooltip "Program: PAY" with text "PAY" gives "Program", the 12 characters minus 3 minus
		// 2.
		if (type == null && tip != null && tip.endsWith(": " + node.getText())) {
			type = tip.substring(0, tip.length() - node.getText().length() - 2);
		}
		return type != null ? type.toString() : "?";
	}
}
