/*
 * Builds two lists: rows of available on the left and the page's selection on the right. Add, or a
 * double click, appends the highlighted available items. Remove drops the highlighted rows of the
 * right list. Both paths build a new list, redraw the right list from it and pass it to
 * setSelected, so row i of the right list always matches selected.get(i).
 */
package com.ez.report.application.ui.wizard;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 * Two lists: the available resources on the left, the selected ones on the right, moved with the Add and Remove
 * buttons (or a double click).
 */
public class SelectProgramsPage<T> extends ResourcesPage<T> {

	private String rightGroupLabel = "Selected resources";
	protected List availableList;
	protected List selectedList;

	/**
	 * @param selectionRequired false when the page may be left with nothing selected
	 */
	public SelectProgramsPage(String pageName, boolean useFilters, boolean selectionRequired) {
		super(pageName, useFilters);
		// Replaces the base default of true.
		this.selectionRequired = selectionRequired;
	}

	public void setRightGroupLabel(String label) {
		this.rightGroupLabel = label;
	}

	@Override
	protected void createContent(Composite composite) {
		Composite lists = new Composite(composite, SWT.NONE);
		// Three columns, in creation order: the available list, the button column and the selected
		// list.
		lists.setLayout(new GridLayout(3, false));
		lists.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		availableList = createList(lists, getLeftGroupLabel(), SWT.MULTI);
		Composite buttons = new Composite(lists, SWT.NONE);
		buttons.setLayout(new GridLayout(1, true));
		Button add = new Button(buttons, SWT.PUSH);
		add.setText("Add >");
		add.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button remove = new Button(buttons, SWT.PUSH);
		remove.setText("< Remove");
		remove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		selectedList = createList(lists, rightGroupLabel, SWT.MULTI);
		// Only the left list is filled here; the wizard holds no selected value until the first
		// Add or Remove.
		fill(availableList, available);

		add.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addSelected();
			}
		});
		availableList.addSelectionListener(new SelectionAdapter() {
			// SWT sends a default selection on a double click (or Enter) in the list.
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				addSelected();
			}
		});
		remove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				java.util.List<T> sel = new ArrayList<>(selected);
				int[] idx = selectedList.getSelectionIndices();
				// Walks back from the last index, so that for ascending indices each removal
				// leaves the ones still to go in place: selected [A,B,C] with rows 0 and 2 gives
				// [A,B], then [B].
				for (int i = idx.length - 1; i >= 0; i--) {
					sel.remove(idx[i]);
				}
				showSelected(sel);
			}
		});
	}

	/**
	 * Appends the highlighted items in available order and skips any already selected (by equals).
	 * With [B] selected, adding A and B gives [B,A].
	 */
	private void addSelected() {
		java.util.List<T> sel = new ArrayList<>(selected);
		for (int i : availableList.getSelectionIndices()) {
			T item = available.get(i);
			if (!sel.contains(item)) {
				sel.add(item);
			}
		}
		showSelected(sel);
	}

	/**
	 * The right list is redrawn from the same list that is stored, which keeps row indices valid
	 * for Remove.
	 */
	private void showSelected(java.util.List<T> sel) {
		fill(selectedList, sel);
		setSelected(sel);
	}
}
