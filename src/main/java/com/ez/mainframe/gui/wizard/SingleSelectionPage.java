package com.ez.mainframe.gui.wizard;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

import com.ez.report.application.ui.wizard.ResourcesPage;

/**
 * One list of the available resources; exactly one is selected. The selection is stored as a list of one.
 */
public class SingleSelectionPage<T> extends ResourcesPage<T> {

	protected List resourcesList;

	public SingleSelectionPage(String pageName, boolean useFilters) {
		super(pageName, useFilters);
	}

	@Override
	protected void createContent(Composite composite) {
		resourcesList = createList(composite, getLeftGroupLabel(), SWT.SINGLE);
		fill(resourcesList, available);
		resourcesList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				java.util.List<T> sel = new ArrayList<>();
				int i = resourcesList.getSelectionIndex();
				if (i >= 0) {
					sel.add(available.get(i));
				}
				setSelected(sel);
			}
		});
	}
}
