/*
 * Shows the page's available items in one SWT list and turns each change of that list's selection
 * into the page's selected items. The list is filled from available in the same order, so each
 * list index is also an index into available. The listener maps the selected indices back to items
 * and hands them to setSelected.
 */
package com.ez.mainframe.gui.wizard;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

import com.ez.report.application.ui.wizard.ResourcesPage;

/**
 * One list of the available resources; one or more are selected.
 */
public class MultiSelectionPage<T> extends ResourcesPage<T> {

	protected List resourcesList;
	/**
	 * SWT style bits given to createList: SWT.MULTI from the public constructor; a subclass passes
	 * its own, as SingleSelectionPage passes SWT.SINGLE.
	 */
	private final int listStyle;

	public MultiSelectionPage(String pageName, boolean useFilters) {
		this(pageName, useFilters, SWT.MULTI);
	}

	protected MultiSelectionPage(String pageName, boolean useFilters, int listStyle) {
		super(pageName, useFilters);
		this.listStyle = listStyle;
	}

	@Override
	protected void createContent(Composite composite) {
		resourcesList = createList(composite, getLeftGroupLabel(), listStyle);
		fill(resourcesList, available);
		resourcesList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The whole selection is rebuilt on every event, so a deselected row simply drops
				// out of the new list.
				java.util.List<T> sel = new ArrayList<>();
				for (int i : resourcesList.getSelectionIndices()) {
					sel.add(available.get(i));
				}
				setSelected(sel);
			}
		});
	}
}
