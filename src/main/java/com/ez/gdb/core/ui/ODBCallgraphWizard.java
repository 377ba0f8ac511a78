package com.ez.gdb.core.ui;

import com.ez.report.application.ui.wizard.PrepareReportWizard;

/**
 * The wizard choosing the inputs and settings of a call graph.
 */
public class ODBCallgraphWizard extends PrepareReportWizard {

	/**
	 * All behaviour comes from PrepareReportWizard.
	 */
	public ODBCallgraphWizard() {
		super();
	}
}
