/*
 * Asks for one free-text path and copies it into the wizard's selectedPath on each edit. The page
 * never marks itself incomplete, so the JFace default lets Finish go on with no path entered.
 */
package com.ez.report.application.ui.wizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for a path; a non-blank path runs the analysis in batch (export) mode.
 */
public class SelectPathPage extends WizardPage {

	private PrepareReportWizard wizard;

	public SelectPathPage(String pageName) {
		super(pageName);
		setTitle("Output path");
	}

	@Override
	public void setWizard(IWizard newWizard) {
		super.setWizard(newWizard);
		// The cast requires the page to be added to a PrepareReportWizard; the modify listener
		// writes through this field.
		wizard = (PrepareReportWizard) newWizard;
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		new Label(composite, SWT.NONE).setText("Path:");
		Text path = new Text(composite, SWT.BORDER);
		path.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Fires on every keystroke with the full text; until the first edit the wizard's path
		// stays null, and clearing the field stores an empty string.
		path.addModifyListener(e -> wizard.setSelectedPath(path.getText()));
		setControl(composite);
	}
}
