/*
 * Lets the user pick starting data sets from the names loaded from the environment properties. It
 * passes that page, with a settings page built on the same names, to
 * DatasetFlowSettingsFilter.open. The selection page turns the chosen names into project-scoped
 * data set entity ids and writes them into the context.
 */
package com.ez.graphs.viewer.odb.datasetflow;

import com.ez.graphs.viewer.odb.datasetflow.DatasetFlowSettingsFilter.SettingsPage;
import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.filters.InputsFilter;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.AbstractAnalysis;
import com.ez.workspace.model.segments.EZSourceDatasetIDSg;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard of the dataset flow for a project input: the data sets to start from, then the settings.
 */
public class DatasetFlowInputsFilter extends InputsFilter {

	@Override
	public boolean execute(AbstractAnalysis analysis) {
		List<String> names = DatasetFlowSettingsFilter.loadDatasetNames((Properties) analysis.getContextValue("env"));
		// When no names could be loaded, the wizard is not opened and false is returned.
		return names != null && DatasetFlowSettingsFilter.open(analysis, new SelectDatasetsPage(names), new SettingsPage(names));
	}

	/**
	 * Selection of the input data sets; they replace the project input in "input_list" and "selected resources".
	 */
	static class SelectDatasetsPage extends WizardPage {
		private final List<String> datasets;
		private org.eclipse.swt.widgets.List list;

		SelectDatasetsPage(List<String> datasets) {
			super("dataset flow inputs");
			this.datasets = datasets;
			setTitle("Dataset flow");
			setDescription("Select the data sets to start from.");
			// Incomplete until at least one data set is chosen.
			setPageComplete(false);
		}

		@Override
		public void createControl(Composite parent) {
			Composite c = new Composite(parent, SWT.NONE);
			c.setLayout(new FillLayout());
			list = new org.eclipse.swt.widgets.List(c, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
			list.setItems(datasets.toArray(new String[0]));
			list.addListener(SWT.Selection, e -> update());
			setControl(c);
			// Run once after the list is built, so the error shows before any click.
			update();
		}

		private void update() {
			boolean selected = list.getSelectionCount() > 0;
			setErrorMessage(selected ? null : "Select at least one data set.");
			setPageComplete(selected);
		}

		/**
		 * Reads the list widget, so createControl must have run first.
		 */
		void store(AbstractAnalysis analysis) {
			ProjectInfo prj = (ProjectInfo) analysis.getContextValue("PROJECT_INFO");
			List<String> names = Arrays.asList(list.getSelection());
			List<EZEntityID> ids = new ArrayList<>();
			for (String name : names) {
				EZEntityID id = new EZEntityID();
				id.addSegment(new EZSourceProjectIDSg(prj));
				// Each id holds the project segment and a data set segment with only the name set.
				id.addSegment(new EZSourceDatasetIDSg(name, null, null, null));
				ids.add(id);
			}
			// Both keys get the same selection: this one as entity ids, the next one as converted
			// inputs.
			analysis.addContextValue("input_list", ids);
			analysis.addContextValue("selected resources", DatasetFlowSettingsFilter.toInputs(names));
		}
	}
}
