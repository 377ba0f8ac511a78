/*
 * Builds and configures a screen call graph analysis. setInputs writes the preference, marker and
 * database settings into the analysis context, and getInputsFilter uses that context to pick the
 * filter page for the chosen inputs. getJob hands back a single CallGraphJob bound to this
 * analysis. The context values written here and by the settings pages are what equals compares.
 * Two analyses match only when the inherited equality holds and their direction, resource choices
 * and level limit agree, and also the other-project flag for forward graphs.
 */
package com.ez.graphs.viewer.callgraph.screencg;

import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.graphs.MainframeGraphAnalysis;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.callgraph.programcallgraph.CallGraphJob;
import com.ez.graphs.viewer.callgraph.programcallgraph.ProgramCallGraphInputsFilter;
import com.ez.graphs.viewer.callgraph.programcallgraph.ProgramCallGraphSettingsFilter;
import com.ez.internal.analysis.AnalysisType;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.analysis.config.inputs.EZSourceProjectInputType;
import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.filters.InputsFilter;
import com.ez.mainframe.model.Direction;
import com.ez.workspace.analysis.AbstractAnalysis;
import com.ez.workspace.analysis.job.AbstractAnalysisJob;
import com.ez.workspace.model.EZWorkspace;
import com.ez.workspace.model.segments.AnalysisIDSegment;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.ez.workspace.preferences.WorkspacePrefUtils;

import java.util.List;
import java.util.Map;

/**
 * Screen callgraph analysis.
 */
public class ScreenCallGraphAnalysis extends MainframeGraphAnalysis {
	static public final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5737-B16\n\u00a9 Copyright Example Corp. 2003, 2024.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

	/**
	 * Filled on the first getJob call and kept for the life of this instance, so later calls reuse
	 * the same job.
	 */
	protected CallGraphJob job = null;

	/**
	 * Resolved once when the class loads and passed to whichever filter getInputsFilter builds.
	 */
	static private final String wizardName = Messages.getString(ScreenCallGraphAnalysis.class, "wizard.title.screencallgraph");

	protected AbstractAnalysisJob getJob(EZEntityID id) {

		// Only the first call asks the workspace, so the id passed on any later call is not used.
		if (job == null) {
			EZWorkspace wk = EZWorkspace.getInstance();

			job = (CallGraphJob) wk.getJob(id, CallGraphJob.class);
		}

		// Runs on every call, so the cached job is bound to this analysis again even when it was
		// not just created.
		job.setAnalysis(this);

		return job;
	}

	protected EZEntityID makeID() {
		EZEntityID id = new EZEntityID();
		AnalysisIDSegment sg = new AnalysisIDSegment(this);
		id.addSegment(sg);
		return id;
	}

	@Override
	public void setInputs(List inputs) {
		super.setInputs(inputs);

		// Stored in the context so that equals can compare it when the graph runs forward;
		// getBoolean yields a primitive, so the boxed value is never null.
		Boolean showOtherPrj = WorkspacePrefUtils.getPreferenceStore().getBoolean("showCgOtherPrj");
		//page2 settings 
		addContextValue("continueCG_otherPrj_analysis", showOtherPrj);

		// Marks the context as a screen call graph; the transaction analysis sets its own key here
		// instead.
		addContextValue("SCREEN_CALLGRAPH", Boolean.TRUE);

		// Requires the context to already hold the project name as a String, since the cast needs
		// it; the settings derived from it are stored under env.
		String prjName = (String) this.getContextValue("input_project_names");
		addContextValue("env", ConnectionUtils.getODBSettings(prjName));
	}

	public String getLabelType() {
		return Messages.getString(ScreenCallGraphAnalysis.class, "properties.analysisname");
	}

	protected AnalysisType getAnalysisType() {
		return AnalysisType.EZSOURCE_GDB_SCREEN_CALLGRAPH_ANALYSIS;
	}

	protected InputsFilter getInputsFilter() {
		InputsFilter iFilter = null;

		List inputs = this.getContextListValue("input_list");

		String scrPageDesc = Messages.getString(ScreenCallGraphAnalysis.class, "page.description");

		// Example: a single project input takes the first branch, while two program inputs or an
		// empty list fall through to the settings filter.
		if (inputs.size() == 1 && inputs.get(0) instanceof EZSourceProjectInputType) {
			EZEntityID entID = ((EZObjectType) inputs.get(0)).getEntID();

			// The project info for the filter is read from the project segment of the input's
			// entity ID.
			EZSourceProjectIDSg prjSg = entID.getSegment(EZSourceProjectIDSg.class);

			iFilter = new ProgramCallGraphInputsFilter(prjSg.getProjectInfo(), getAnalysisType(), wizardName, scrPageDesc);

		} else {

			iFilter = new ProgramCallGraphSettingsFilter(wizardName, true);
		}

		return iFilter;
	}

	@Override
	public boolean equals(Object obj) {
		// The inherited check runs first, and a mismatch returns before obj is cast to
		// AbstractAnalysis.
		boolean ret = super.equals(obj);

		if (!ret) {
			return ret;
		}

		AbstractAnalysis other = (AbstractAnalysis) obj;

		//Compare resources direction
		Direction cgDirection = (Direction) this.getContextValue("graph direction: forward or backward or both");
		// A missing direction counts as BOTH, so an unset value equals an explicit BOTH.
		cgDirection = cgDirection == null ? Direction.BOTH : cgDirection;
		Direction otherDirection = (Direction) other.getContextValue("graph direction: forward or backward or both");
		otherDirection = otherDirection == null ? Direction.BOTH : otherDirection;

		//compare direction
		if (!cgDirection.equals(otherDirection)) {
			return false;
		}

		//Compare resources selection (named graph checkbox)
		Boolean limitResources = (Boolean) this.getContextValue("graph without resources");
		// An unset checkbox counts as false, so unset on one side and false on the other still
		// match.
		limitResources = limitResources == null ? false : limitResources;

		Boolean otherLimitResources = (Boolean) other.getContextValue("graph without resources");
		otherLimitResources = otherLimitResources == null ? false : otherLimitResources;

		//check other selection (named graph checkbox)
		if (!limitResources.equals(otherLimitResources)) {
			return false;
		}

		//if resources aren't limited, the selection checkboxes have to be the same
		if (!limitResources) {
			// Only the map values are compared, as their string form in iteration order, and keys
			// play no part: {a=true, b=false} and {c=true, d=false} both give [true, false] and
			// match. A null map on either side makes the analyses unequal, even when both are
			// null.
			Map<String, Boolean> resources = (Map<String, Boolean>) this.getContextValue("graph resources checked or not");
			Map<String, Boolean> otherResources = (Map<String, Boolean>) other.getContextValue("graph resources checked or not");

			//make sure we got something to compare, and that they're the same
			if (resources == null || otherResources == null || !resources.values().toString().equals(otherResources.values().toString())) {
				return false;
			}
		}

		//compare the cgLimitation checkbox
		Boolean isLimited1 = (Boolean) this.getContextValue("is graph limited");
		isLimited1 = isLimited1 == null ? false : isLimited1;

		Boolean isLimited2 = (Boolean) other.getContextValue("is graph limited");
		isLimited2 = isLimited2 == null ? false : isLimited2;

		//check other graph is limited or not
		if (!isLimited1.equals(isLimited2)) {
			return false;
		}

		//if the graph is limited, check levels
		if (isLimited1) {
			//compare the levels
			Integer cgLimitation1 = (Integer) this.getContextValue("limit number for graph levels");
			Integer cgLimitation2 = (Integer) other.getContextValue("limit number for graph levels");

			// When the graph is limited, both level values must be present because intValue is
			// called on each; levels 3 and 3 match, while 3 and 5 return false.
			if (cgLimitation1.intValue() != cgLimitation2.intValue()) {
				return false;
			}
		}

		// Compare values from the 2nd page
		if (ret && Direction.doForward(cgDirection)) {
			// The other-project flag is compared only when Direction.doForward accepts the
			// direction; at this point ret is still true from the inherited check.
			Boolean showOtherPrj = (Boolean) this.getContextValue("continueCG_otherPrj_analysis");
			ret = showOtherPrj.equals(other.getContextValue("continueCG_otherPrj_analysis"));
		}

		return ret;
	}
}
