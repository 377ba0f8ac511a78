package com.ez.workspace.analysis.graph;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports a finished export; run on the UI thread (Display.syncExec).
 */
public class ExecExportStatus implements Runnable {

	private static final Logger L = LoggerFactory.getLogger(ExecExportStatus.class);

	public boolean exportStatus;
	public String exportFile;

	@Override
	public void run() {
		// Both fields are public and must be set before the runnable is posted. The default false
		// logs a failure.
		if (exportStatus) {
			L.info("Exported to {}", exportFile);
		} else {
			L.warn("Export to {} failed", exportFile);
		}
	}
}
