/*
 * Extends the single-project selection page with a group for limiting call graph depth: a checkbox
 * and a text field, both seeded from workspace preferences. The page writes "is graph limited" and
 * "limit number for graph levels" into the wizard's values when it is built, and again whenever
 * the checkbox or the text changes. APICallgraphInputsFilter later copies both values into the
 * analysis. The limit number is null whenever limiting is off or the text is not an integer.
 */
package com.ez.graphs.viewer.callgraph.api;

import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.mainframe.gui.wizard.SingleSelectionPage;
import com.ez.workspace.preferences.WorkspacePrefUtils;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class SelectProjectPage extends
		SingleSelectionPage<ProjectInputGUI> {

	/** legal text */
	public static final String COPYRIGHT =
		"Licensed Materials - Property of IBM\n" + //$NON-NLS-1$
			"5737-B16\n" + //$NON-NLS-1$
			"© Copyright IBM Corp. 2003, 2018.\n" + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
			"restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	/**
	 * Both widgets exist only after createContent has run, and the listeners below rely on them.
	 */
	private Button limitCgButton;
	private Text thresholdLimit;
	private final static String errorMsg = Messages.getString(SelectProjectPage.class, "level.thresold.error");

	public SelectProjectPage(String pageName, boolean useFilters) {
		super(pageName, useFilters);
	}

	/**
	 * When these are null, the group and checkbox use localized default texts.
	 */
	private String limitGroupButtonText = null;
	private String limitGraphLblText = null;

	@Override
	protected void createContent(Composite composite) {
		super.createContent(composite);
		// The limit group is added after the base content, so it appears below the selection
		// lists.
		createLimitGroup(composite);
	}

	private void createLimitGroup(Composite parent) {
		Group limitGroup = new Group(parent, parent.getStyle());
		
		if (limitGroupButtonText != null) {
			limitGroup.setText(limitGroupButtonText);
		}
		else {
		limitGroup.setText(Messages.getString(SelectProjectPage.class, "limit.group.txt")); //$NON-NLS-1$
		}
		GridData data = new GridData();
		data.horizontalAlignment = SWT.FILL;
		data.verticalAlignment = SWT.FILL;
		data.horizontalIndent = 50;
		data.minimumWidth = 80;
		limitGroup.setLayoutData(data);

		// create form layout for detail group
		FormLayout fl = new FormLayout();
		fl.marginWidth = 10;
		fl.marginHeight = 10;
		limitGroup.setLayout(fl);
		
		IPreferenceStore store = WorkspacePrefUtils.getPreferenceStore();
		// With the preference off, the field still shows this number but is disabled, and the
		// wizard gets null.
		int levelLimit = store.getInt("callgraphLimitExceed"); //$NON-NLS-1$
		
		boolean isLimited = store.getBoolean("callgraphLevelsLimitedPreference"); //$NON-NLS-1$
		limitCgButton = new Button(limitGroup, SWT.CHECK);
		if (limitGraphLblText != null) {
			limitCgButton.setText(limitGraphLblText);
		}
		else {
			limitCgButton.setText(Messages.getString(SelectProjectPage.class, "limit.cg.btn.txt"));
		}
		FormData fdata = new FormData();
		fdata.left = new FormAttachment(5, 0);
		fdata.bottom = new FormAttachment(100, -5);
		limitCgButton.setLayoutData(fdata);
		limitCgButton.addSelectionListener(new ChoiceSelection());
		limitCgButton.setSelection(isLimited);
		
		wizard.set("is graph limited", isLimited); //$NON-NLS-1$
		
		thresholdLimit = new Text(limitGroup, SWT.BORDER);
		thresholdLimit.setText(levelLimit + ""); //$NON-NLS-1$
		
		// For example, a preference limit of 10 with limiting on stores 10; with limiting off it
		// stores null even though the field shows 10.
		wizard.set("limit number for graph levels", isLimited ? levelLimit : null); //$NON-NLS-1$
		
		fdata = new FormData();
		fdata.left = new FormAttachment(limitCgButton, 5);
		fdata.bottom = new FormAttachment(100, -5);
		fdata.right = new FormAttachment(100, -5);
		fdata.width = 120;
		thresholdLimit.setLayoutData(fdata);
		thresholdLimit.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {

				// Storing the value before setPageComplete lets the completeness check see the
				// current number and error message.
				catchThresholdLimit();
				setPageComplete(isPageComplete());
			}
		});
		
		thresholdLimit.setEnabled(isLimited);	
	}

	/**
	 * Parses the field and stores the result: "7" stores 7 and clears the error, "-3" stores -3
	 * but shows the error, and "abc" shows the error and stores null.
	 */
	private void catchThresholdLimit() {

		String text = thresholdLimit.getText();
		Integer threshold = null;

		try {
			threshold = Integer.valueOf(text);
			if (threshold < 0) {
				setErrorMessage(errorMsg);
			} else {
				setErrorMessage(null);
			}
		} catch (NumberFormatException e) {
			setErrorMessage(errorMsg);
			return;
		} finally {
			// The finally block runs even after the return in the catch, so a parse failure still
			// writes null.
			wizard.set("limit number for graph levels", threshold); //$NON-NLS-1$
		}
	}

	/**
	 * Reacts to the limit checkbox by updating the wizard values, the field's enabled state and
	 * the error message.
	 */
	class ChoiceSelection implements SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			// not relevant
		}

		@Override
		public void widgetSelected(SelectionEvent e) {

			boolean isCgLimited = limitCgButton.getSelection();
	
			wizard.set("is graph limited", isCgLimited); //$NON-NLS-1$
			
			thresholdLimit.setEnabled(isCgLimited);
			// Turning limiting on parses the current text again, so the stored number and the
			// error reflect it; turning it off clears both.
			if (isCgLimited) {
				catchThresholdLimit(); 
			}
			else {
				wizard.set("limit number for graph levels", null); //$NON-NLS-1$
				setErrorMessage(null);
			}
			
			setPageComplete(isPageComplete());
		}
	}

}
