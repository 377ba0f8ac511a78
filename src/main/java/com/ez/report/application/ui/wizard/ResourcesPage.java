/*
 * Loads the collector's items once, when the page's control is built, and lets subclasses build
 * widgets over them. Each selection change goes through setSelected, which stores a copy in the
 * shared wizard map and refreshes the page status. A load error replaces the "nothing selected"
 * message and keeps the page incomplete.
 */
package com.ez.report.application.ui.wizard;

import java.util.ArrayList;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Control;

import com.ez.report.application.ui.collectors.ResourcesCollector;

/**
 * Base of the wizard pages that offer the resources of a collector for selection. The offered items are stored in
 * the wizard under the available property name, the selected ones (a list) under the selected property name. When a
 * selection is required and nothing is selected the page shows its error message and is not complete.
 */
public abstract class ResourcesPage<T> extends WizardPage {

	/**
	 * Set only through setWizard; loadResources and setSelected use it, so the page must be added
	 * to a PrepareReportWizard first.
	 */
	protected PrepareReportWizard wizard;
	protected final boolean useFilters;
	protected boolean selectionRequired = true;
	private ResourcesCollector collector;
	private String leftGroupLabel = "Available resources";
	private String errMsgNoResource = "Select at least one resource.";
	private String selectedPropName = "selected resources";
	private String availablePropName = "available resources";
	protected java.util.List<T> available = new ArrayList<>();
	protected java.util.List<T> selected = new ArrayList<>();
	private String loadError;

	protected ResourcesPage(String pageName, boolean useFilters) {
		super(pageName);
		this.useFilters = useFilters;
	}

	@Override
	public void setWizard(IWizard newWizard) {
		super.setWizard(newWizard);
		// The cast fails with ClassCastException for any other wizard type.
		wizard = (PrepareReportWizard) newWizard;
	}

	public void setResourcesCollector(ResourcesCollector collector) {
		this.collector = collector;
	}

	public void setLeftGroupLabel(String label) {
		this.leftGroupLabel = label;
	}

	protected String getLeftGroupLabel() {
		return leftGroupLabel;
	}

	public void setErrMsgNoResource(String msg) {
		this.errMsgNoResource = msg;
	}

	public void setSelectedPropName(String name) {
		this.selectedPropName = name;
	}

	public void setAvailablePropName(String name) {
		this.availablePropName = name;
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		// Must run before createContent, which fills its lists from available; updateStatus comes
		// after setControl, because it only sets completion once a control exists.
		loadResources();
		createContent(composite);
		setControl(composite);
		updateStatus();
	}

	/**
	 * Builds the page's controls.
	 */
	protected abstract void createContent(Composite composite);

	@SuppressWarnings("unchecked")
	private void loadResources() {
		// With no collector, available stays empty and nothing is stored under the available
		// property.
		if (collector == null) {
			return;
		}
		try {
			// No application set is passed (null). The result is copied so the page owns a mutable
			// list.
			available = new ArrayList<>(collector.collect(useFilters, null, wizard.getProjectName(), new NullProgressMonitor()));
		} catch (Exception e) {
			available = new ArrayList<>();
			// The load error is kept for updateStatus; the page then offers an empty list.
			loadError = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		wizard.set(availablePropName, available);
	}

	/**
	 * @return a list control in a labelled group
	 */
	protected List createList(Composite parent, String label, int style) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(label);
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		List list = new List(group, style | SWT.BORDER | SWT.V_SCROLL);
		list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return list;
	}

	protected static <X> void fill(List list, java.util.List<X> items) {
		// Rows are added in list order, so row i shows items.get(i); a null item shows as "null".
		list.removeAll();
		for (X item : items) {
			list.add(String.valueOf(item));
		}
	}

	protected void setSelected(java.util.List<T> sel) {
		selected = new ArrayList<>(sel);
		// The wizard gets its own copy, so later changes to selected do not alter the stored
		// value.
		wizard.set(selectedPropName, new ArrayList<>(selected));
		updateStatus();
	}

	/**
	 * Shows or clears the "nothing selected" error and updates the page's completion.
	 */
	protected void updateStatus() {
		if (loadError != null) {
			// Returns before setPageComplete; isPageComplete still gives false, since an error
			// message is set.
			setErrorMessage(loadError);
			return;
		}
		boolean missing = selectionRequired && selected.isEmpty();
		if (missing) {
			setErrorMessage(errMsgNoResource);
		} else if (errMsgNoResource != null && errMsgNoResource.equals(getErrorMessage())) {
			setErrorMessage(null);
		}
		Control c = getControl();
		if (c != null && !c.isDisposed()) {
			setPageComplete(isPageComplete());
		}
	}

	@Override
	public boolean isPageComplete() {
		// For example, with selectionRequired false, nothing selected and no error, the page is
		// complete.
		return (!selectionRequired || !selected.isEmpty()) && getErrorMessage() == null;
	}
}
