/*
 * When built, this filter sorts the selected resources into one impact resource type. On execute
 * it shows a two page wizard on the display thread and turns the answers into analysis context
 * values. The resource type comes from the first input that matches, and later inputs of other
 * types are dropped. When the user gives a stored model, execute writes only that value. A
 * cancelled wizard writes nothing.
 */
package com.ez.graphs.viewer.odb.analysis.wizard;

import com.ez.graphs.ImpactMainPage;
import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.filters.InputsFilter;
import com.ez.mainframe.gui.wizard.InputsWithSettingsPage;
import com.ez.mainframe.model.Direction;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.report.application.ui.wizard.PrepareReportWizard;
import com.ez.report.application.ui.wizard.ReportWizardDialog;
import com.ez.workspace.analysis.AbstractAnalysis;
import com.ez.workspace.model.segments.EZSourceDALIDSg;
import com.ez.workspace.model.segments.EZSourceDatasetIDSg;
import com.ez.workspace.model.segments.EZSourceIncludeIDSg;
import com.ez.workspace.model.segments.EZSourceProgramIDSg;
import com.ez.workspace.model.segments.EZSourceSQLFieldTableIDSg;
import com.ez.workspace.model.segments.EZSourceSQLTableIDSg;
import com.ez.workspace.model.segments.EZSourceScreenIDSg;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The impact wizard: direction and number of data source levels ({@link ImpactMainPage}), then the program, the
 * excluded resources file and a stored model to load. On Finish it writes the context keys
 * ImpactGraphAnalysis.prepareInputs reads: inputEntities, res_type, forward_key, max cycles (0 = unlimited),
 * program, excludeResFromFile, loadModelFile.
 */
public class ImpactInputsFilter extends InputsFilter {

	/** segment class of each impact resource type; the inputs of the first type found are analysed */
	private static final Map<Class<? extends com.ez.internal.id.EZSegment>, String> RES_TYPES = new LinkedHashMap<>();
	static {
		// Insertion order decides the type of an input that carries several segments: an input
		// with both a data set and a program segment counts as dataset while no type is fixed yet.
		// The values are the same type names the excluded resources file uses.
		RES_TYPES.put(EZSourceDatasetIDSg.class, "dataset");
		RES_TYPES.put(EZSourceSQLFieldTableIDSg.class, "sqlField");
		RES_TYPES.put(EZSourceSQLTableIDSg.class, "sqlTable");
		RES_TYPES.put(EZSourceDALIDSg.class, "dalFile");
		RES_TYPES.put(EZSourceScreenIDSg.class, "screen");
		RES_TYPES.put(EZSourceProgramIDSg.class, "cobolprogram");
		RES_TYPES.put(EZSourceIncludeIDSg.class, "include");
	}

	private final ProjectInfo projectInfo;
	private final List<EZEntityID> entities = new ArrayList<>();
	/**
	 * Null until the first matching input; after that, inputs are kept only under this type.
	 */
	private String resType;

	@SuppressWarnings("rawtypes")
	public ImpactInputsFilter(List inputs, ProjectInfo projectInfo) {
		this.projectInfo = projectInfo;
		for (Object o : inputs) {
			if (!(o instanceof EZEntityID)) {
				continue;
			}
			EZEntityID id = (EZEntityID) o;
			for (Map.Entry<Class<? extends com.ez.internal.id.EZSegment>, String> e : RES_TYPES.entrySet()) {
				// An input is taken under the first type, in map order, that it carries and that
				// agrees with the fixed type. For example, after a dataset input, an input with
				// only a screen segment matches nothing and is skipped.
				if (id.getSegment(e.getKey()) != null && (resType == null || resType.equals(e.getValue()))) {
					resType = e.getValue();
					entities.add(id);
					break;
				}
			}
		}
	}

	@Override
	public boolean execute(AbstractAnalysis analysis) {
		PrepareReportWizard wizard = new PrepareReportWizard();
		wizard.setWindowTitle("Impact graph");
		if (projectInfo != null) {
			wizard.setProjectName(projectInfo.getName());
		}
		ImpactMainPage main = new ImpactMainPage("impact_main", true, true, false);
		main.setTitle("Impact graph settings");
		main.setDescription("Choose the direction (forward unless backward) and the number of data source levels.");
		wizard.addPage(main);
		wizard.addPage(new SettingsPage(wizard, !entities.isEmpty()));

		Display display = Display.getDefault();
		// The one-element array lets the lambda, which runs on the UI thread, hand back whether
		// the dialog ended with OK; syncExec blocks until then.
		boolean[] finished = { false };
		display.syncExec(() -> finished[0] = new ReportWizardDialog(display.getActiveShell(), wizard).open() == Window.OK);
		if (!finished[0]) {
			return false;
		}
		Object model = wizard.getValue("loadModelFile");
		// A stored model replaces a new analysis, so only its path goes into the context, as a
		// File, and the settings from the first page are ignored.
		if (model != null) {
			analysis.addContextValue("loadModelFile", new File((String) model));
			return true;
		}
		// A copy, so the context list does not share this filter's list.
		analysis.addContextValue("inputEntities", new ArrayList<>(entities));
		analysis.addContextValue("res_type", resType);
		Object dir = wizard.getValue(InputsWithSettingsPage.DIRECTION_KEY);
		// Anything other than BACKWARD, including no value at all, means forward.
		analysis.addContextValue("forward_key", dir != Direction.BACKWARD);
		Integer limit = (Integer) wizard.getValue(InputsWithSettingsPage.LIMIT_KEY);
		// Example: limited checked with limit 3 gives 3; unchecked, or checked with no limit
		// value, gives 0.
		boolean limited = Boolean.TRUE.equals(wizard.getValue(InputsWithSettingsPage.LIMITED_KEY)) && limit != null;
		analysis.addContextValue("max cycles", limited ? limit : 0);
		// Both values may be null, because a blank text field stores null.
		analysis.addContextValue("program", wizard.getValue("program"));
		analysis.addContextValue("excludeResFromFile", wizard.getValue("excludeResFromFile"));
		return true;
	}

	/** Program, excluded resources file and stored model; without resource inputs a stored model is required. */
	private static final class SettingsPage extends WizardPage {

		private final PrepareReportWizard wizard;
		private final boolean hasResources;

		SettingsPage(PrepareReportWizard wizard, boolean hasResources) {
			super("impact_settings");
			this.wizard = wizard;
			this.hasResources = hasResources;
			setTitle("Impact graph options");
			setDescription(hasResources ? "Optional: program, excluded resources file, or a stored impact model to load."
					: "Give a stored impact model (zip) to load.");
			// Example: with no resource inputs, Finish stays unavailable until text is typed in
			// the stored model field.
			setPageComplete(hasResources);
		}

		@Override
		public void createControl(Composite parent) {
			Composite c = new Composite(parent, SWT.NONE);
			// Two columns, so each field call adds one row: a label and its text box.
			c.setLayout(new GridLayout(2, false));
			field(c, "Program:", "program");
			field(c, "Excluded resources file:", "excludeResFromFile");
			field(c, "Stored impact model:", "loadModelFile");
			setControl(c);
		}

		private void field(Composite c, String label, String key) {
			new Label(c, SWT.NONE).setText(label);
			Text t = new Text(c, SWT.BORDER);
			t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			t.addModifyListener(e -> {
				String v = t.getText().trim();
				// Stores the trimmed text, or null when it is blank, so clearing a field removes
				// the value instead of storing an empty path.
				wizard.set(key, v.isEmpty() ? null : v);
				// Recomputed on every change in any of the three fields.
				setPageComplete(hasResources || wizard.getValue("loadModelFile") != null);
			});
		}
	}
}
