package com.ez.mainframe.gui.wizard;

import org.eclipse.swt.SWT;

/**
 * One list of the available resources; exactly one is selected. The selection is stored as a list of one.
 */
public class SingleSelectionPage<T> extends MultiSelectionPage<T> {

	public SingleSelectionPage(String pageName, boolean useFilters) {
		// With SWT.SINGLE the list reports at most one index, so the stored list holds zero or one
		// item.
		super(pageName, useFilters, SWT.SINGLE);
	}
}
