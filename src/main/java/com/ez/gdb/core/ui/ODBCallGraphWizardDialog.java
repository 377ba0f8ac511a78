/*
 * Hosts the call graph wizard in the report wizard dialog, passing the shell and wizard unchanged
 * to the parent constructor.
 */
package com.ez.gdb.core.ui;

import org.eclipse.swt.widgets.Shell;

import com.ez.report.application.ui.wizard.PrepareReportWizard;
import com.ez.report.application.ui.wizard.ReportWizardDialog;

/**
 * The dialog of the call graph wizard.
 */
public class ODBCallGraphWizardDialog extends ReportWizardDialog {

	public ODBCallGraphWizardDialog(Shell shell, PrepareReportWizard wizard) {
		super(shell, wizard);
	}
}
