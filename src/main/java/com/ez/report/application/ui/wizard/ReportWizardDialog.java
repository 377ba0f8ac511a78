/*
 * Opens a wizard dialog for a PrepareReportWizard. Its only change is an initial size fixed at 720
 * by 600 pixels.
 */
package com.ez.report.application.ui.wizard;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog of an inputs wizard.
 */
public class ReportWizardDialog extends WizardDialog {

	public ReportWizardDialog(Shell parentShell, PrepareReportWizard wizard) {
		super(parentShell, wizard);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(720, 600);
	}
}
