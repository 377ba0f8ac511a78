package com.ez.report.application.ui.wizard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * An inputs wizard: its pages store their values here, under the context key names; the filter reads them back
 * once the user pressed Finish.
 */
public class PrepareReportWizard extends Wizard {

	/**
	 * Absent keys and keys stored with null both read as null; hasValue tells them apart.
	 */
	private final Map<String, Object> values = new HashMap<>();
	private String projectName;
	private String selectedPath;

	public PrepareReportWizard() {
		setNeedsProgressMonitor(false);
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}

	public Object getValue(String key) {
		return values.get(key);
	}

	@SuppressWarnings("rawtypes")
	public List getList(String key) {
		return (List) values.get(key);
	}

	public boolean hasValue(String key) {
		return values.containsKey(key);
	}

	/**
	 * @return the project whose resources the pages offer
	 */
	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	/**
	 * @return the path entered on the {@link SelectPathPage}, or null
	 */
	public String getSelectedPath() {
		return selectedPath;
	}

	public void setSelectedPath(String selectedPath) {
		this.selectedPath = selectedPath;
	}

	/**
	 * Finishes only when every page is complete; an incomplete page shows why.
	 */
	@Override
	public boolean performFinish() {
		// Pages are checked in wizard order, so the first incomplete one is shown.
		for (IWizardPage page : getPages()) {
			if (!page.isPageComplete()) {
				// Refreshes the page message so the reason for stopping appears, also on a page
				// that was never shown.
				if (page instanceof ResourcesPage) {
					((ResourcesPage<?>) page).updateStatus();
				}
				getContainer().showPage(page);
				return false;
			}
		}
		return true;
	}
}
