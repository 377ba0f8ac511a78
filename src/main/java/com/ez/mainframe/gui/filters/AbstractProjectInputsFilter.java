package com.ez.mainframe.gui.filters;

import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ez.mainframe.filters.InputsFilter;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.report.application.model.BaseMainframeResource4GUI;
import com.ez.report.application.model.ProgramInput;
import com.ez.report.application.ui.wizard.PrepareReportWizard;
import com.ez.report.application.ui.wizard.ReportWizardDialog;
import com.ez.workspace.analysis.AbstractAnalysis;
import com.ez.workspace.model.segments.EZSourceProgramIDSg;

/**
 * An inputs filter that asks the user through a wizard: the wizard is built for the analysis' project, opened on the
 * UI thread, and on Finish its data (and the graph settings of its pages) is written into the analysis context.
 */
public abstract class AbstractProjectInputsFilter extends InputsFilter {

	private static final Logger L = LoggerFactory.getLogger(AbstractProjectInputsFilter.class);

	/** the graph settings the pages store under the context key names */
	private static final String[] SETTINGS_KEYS = { "graph direction: forward or backward or both", "graph without resources",
			"graph resources checked or not", "is graph limited", "limit number for graph levels" };

	protected abstract PrepareReportWizard getWizard();

	protected ReportWizardDialog getWizardDialog(PrepareReportWizard wiz, Shell shell) {
		return new ReportWizardDialog(shell, wiz);
	}

	protected abstract void processWizardData(PrepareReportWizard wizard, AbstractAnalysis analysis) throws Exception;

	@Override
	public boolean execute(AbstractAnalysis analysis) {
		PrepareReportWizard wizard = getWizard();
		// The project name comes from PROJECT_INFO; failing that, from input_project_names only
		// when it is one String; otherwise null.
		ProjectInfo pi = (ProjectInfo) analysis.getContextValue("PROJECT_INFO");
		Object names = analysis.getContextValue("input_project_names");
		wizard.setProjectName(pi != null ? pi.getName() : names instanceof String ? (String) names : null);

		Display display = Display.getDefault();
		// A one-element array lets the UI-thread lambda hand the result back, since it cannot
		// assign a local.
		boolean[] finished = { false };
		// syncExec blocks this thread until the dialog closes, so the result is known on the next
		// line.
		display.syncExec(() -> {
			ReportWizardDialog dialog = getWizardDialog(wizard, display.getActiveShell());
			finished[0] = dialog.open() == Window.OK;
		});
		if (!finished[0]) {
			return false;
		}
		try {
			// If this throws, keys it already wrote stay in the context and false is returned.
			processWizardData(wizard, analysis);
		} catch (Exception e) {
			L.error("cannot read the wizard data", e);
			return false;
		}
		// Only keys the wizard holds are copied, so an absent setting leaves any earlier context
		// value in place. These names must match the keys the settings pages use.
		for (String key : SETTINGS_KEYS) {
			if (wizard.hasValue(key)) {
				analysis.addContextValue(key, wizard.getValue(key));
			}
		}
		// a wizard without the resources option draws the graph without resources
		if (analysis.getContextValue("graph without resources") == null) {
			analysis.addContextValue("graph without resources", Boolean.TRUE);
		}
		return true;
	}

	/**
	 * @return the segment of the selected program, or null when the program is an assembler program (type 8 or 13)
	 *         of which only the selected children are analysed
	 */
	protected EZSourceProgramIDSg checkAndAdd(ProgramInput pi, List<BaseMainframeResource4GUI> selectedChildren,
			List<BaseMainframeResource4GUI> allChildren) {
		Integer type = pi.getTypeCode();
		// Only assembler programs (type 8 or 13) are dropped, and only when a selected child names
		// this program as its ancestor. Each child must wrap a ProgramInput.
		if (type != null && (type == 8 || type == 13) && selectedChildren != null) {
			for (BaseMainframeResource4GUI child : selectedChildren) {
				if (pi.getName().equals(((ProgramInput) child.getObject()).getAncestorName())) {
					return null;
				}
			}
		}
		EZSourceProgramIDSg sg = new EZSourceProgramIDSg(pi.getName(), pi.getProgramID(), pi.getTypeCode());
		sg.setOdbRID(pi.getOdbRID());
		return sg;
	}
}
