/*
 * Collects dataset flow settings through a JFace wizard. execute reads the distinct data set names
 * from the project's graph database and, when that read succeeds, opens a wizard whose settings
 * page offers those names for exclusion. The static open helper can also take a dataset selection
 * page, which it shows before the settings page. On Finish, each page that was added writes its
 * values into the analysis context.
 */
package com.ez.graphs.viewer.odb.datasetflow;

import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.graphs.viewer.callgraph.Activator;
import com.ez.internal.utils.LogUtil;
import com.ez.mainframe.filters.InputsFilter;
import com.ez.mainframe.model.Direction;
import com.ez.mainframe.model.dataset.MultipleVSAMInput;
import com.ez.mainframe.model.dataset.VSAMInput;
import com.ez.workspace.analysis.AbstractAnalysis;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard of the dataset flow for data set inputs: direction, threshold and excluded data sets.
 */
public class DatasetFlowSettingsFilter extends InputsFilter {

	@Override
	public boolean execute(AbstractAnalysis analysis) {
		// The "env" context value supplies the connection settings. A null list means the read
		// failed and the user was already told, so no wizard opens and false is returned.
		List<String> names = loadDatasetNames((Properties) analysis.getContextValue("env"));
		return names != null && open(analysis, null, new SettingsPage(names));
	}

	/**
	 * Opens the wizard on the UI thread; Finish writes the pages' values into the analysis context.
	 */
	static boolean open(final AbstractAnalysis analysis, final DatasetFlowInputsFilter.SelectDatasetsPage select, final SettingsPage settings) {
		// A one-element array lets the lambda hand the dialog result back, since a captured local
		// must be effectively final.
		final boolean[] ok = { false };
		final Display display = Display.getDefault();
		// syncExec builds and runs the dialog on the UI thread and blocks until it closes, so
		// ok[0] is set before it is read below.
		display.syncExec(() -> {
			Wizard wizard = new Wizard() {
				@Override
				public boolean performFinish() {
					// select is null when the wizard is opened from execute. The selection page
					// stores before the settings page.
					if (select != null) {
						select.store(analysis);
					}
					settings.store(analysis);
					return true;
				}
			};
			wizard.setWindowTitle("Dataset flow");
			// Pages appear in the order they are added, so the selection page, when given, comes
			// first.
			if (select != null) {
				wizard.addPage(select);
			}
			wizard.addPage(settings);
			// Only Finish gives Window.OK. Cancel or closing the dialog leaves ok false with
			// nothing stored.
			ok[0] = new WizardDialog(display.getActiveShell(), wizard).open() == Window.OK;
		});
		return ok[0];
	}

	/**
	 * @return the names of the project's data sets (DSName vertices), sorted; null, after telling the user, when the
	 *         project's graph database cannot be read
	 */
	static List<String> loadDatasetNames(Properties env) {
		List<String> names = new ArrayList<>();
		OrientBaseGraph dbg = null;
		try {
			dbg = ConnectionUtils.getNoTxGraph(env);
			// The query orders by name, so the list is already sorted. The contains check keeps
			// the first of duplicate names and skips vertices without a name.
			Iterable<Vertex> it = dbg.command(new OCommandSQL("select from DSName order by name")).execute();
			for (Vertex v : it) {
				String name = v.getProperty("name");
				if (name != null && !names.contains(name)) {
					names.add(name);
				}
			}
		} catch (RuntimeException e) {
			// A RuntimeException from connecting or querying is shown to the user, and the method
			// returns null.
			LogUtil.displayErrorMessage(e, "The data sets of the project cannot be read.", e.getMessage(), Activator.getDefault(), true);
			return null;
		} finally {
			// dbg stays null when getNoTxGraph throws, so only a graph that was obtained is
			// released. This also runs on the null return.
			if (dbg != null) {
				ConnectionUtils.releaseGraph(dbg, env);
			}
		}
		return names;
	}

	/**
	 * Keeps the collection's order and wraps each name in a MultipleVSAMInput whose other three
	 * arguments are null.
	 */
	static List<VSAMInput> toInputs(Collection<String> names) {
		List<VSAMInput> inputs = new ArrayList<>();
		for (String name : names) {
			inputs.add(new MultipleVSAMInput(name, null, null, null));
		}
		return inputs;
	}

	/**
	 * Direction, threshold (levels of steps), excluded data sets and, optionally, the folder where one graph file per
	 * input is written instead of showing the graph (batch mode).
	 */
	static class SettingsPage extends WizardPage {
		/**
		 * The widget fields stay null until createControl runs, and store guards against that.
		 */
		private final List<String> datasets;
		private Button forward;
		private Button backward;
		private Button limited;
		private Spinner threshold;
		private org.eclipse.swt.widgets.List excluded;
		private Text path;

		SettingsPage(List<String> datasets) {
			super("dataset flow settings");
			this.datasets = datasets;
			setTitle("Dataset flow settings");
			setDescription("Choose the direction, the number of levels and the data sets to leave out.");
		}

		@Override
		public void createControl(Composite parent) {
			Composite c = new Composite(parent, SWT.NONE);
			c.setLayout(new GridLayout(2, false));
			new Label(c, SWT.NONE).setText("Direction:");
			Composite dir = new Composite(c, SWT.NONE);
			dir.setLayout(new GridLayout(3, false));
			forward = new Button(dir, SWT.RADIO);
			forward.setText("Forward");
			// Forward is preselected. The Both button keeps no field because store infers it when
			// neither forward nor backward is selected.
			forward.setSelection(true);
			backward = new Button(dir, SWT.RADIO);
			backward.setText("Backward");
			new Button(dir, SWT.RADIO).setText("Both");
			limited = new Button(c, SWT.CHECK);
			limited.setText("Limit the levels to:");
			threshold = new Spinner(c, SWT.BORDER);
			// Arguments are selection, minimum, maximum, digits, increment and page increment: the
			// spinner starts at 1, ranges over 0 to 1000 in whole numbers, and steps by 1 or 10.
			threshold.setValues(1, 0, 1000, 0, 1, 10);
			Label l = new Label(c, SWT.NONE);
			l.setText("Excluded data sets:");
			l.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
			excluded = new org.eclipse.swt.widgets.List(c, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
			// Every loaded data set is listed, and the ones the user selects become the excluded
			// data sets.
			excluded.setItems(datasets.toArray(new String[0]));
			excluded.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			new Label(c, SWT.NONE).setText("Export folder:");
			path = new Text(c, SWT.BORDER);
			path.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			setControl(c);
		}

		void store(AbstractAnalysis analysis) {
			// If the page was never created, store writes defaults: forward, not limited,
			// threshold -1, no excluded data sets and no "selected path" entry.
			boolean isLimited = limited != null && limited.getSelection();
			Direction direction = Direction.FORWARD;
			List<String> excludedNames = new ArrayList<>();
			if (forward != null) {
				// Neither forward nor backward selected means Both was chosen.
				direction = forward.getSelection() ? Direction.FORWARD : backward.getSelection() ? Direction.BACKWARD : Direction.BOTH;
				for (String name : excluded.getSelection()) {
					excludedNames.add(name);
				}
			}
			analysis.addContextValue("directed", direction);
			analysis.addContextValue("datesetflow is limited", isLimited);
			// The spinner value is stored only when the box is checked. For example, a spinner at
			// 5 with the box unchecked stores -1.
			analysis.addContextValue("datasetflow threshold", isLimited ? Integer.valueOf(threshold.getSelection()) : Integer.valueOf(-1));
			analysis.addContextValue("excluded datasets", toInputs(excludedNames));
			if (path != null) {
				analysis.addContextValue("selected path", path.getText());
			}
		}
	}
}
