/*
 * Provides the single-path field impact analysis by reusing the program-level impact analysis and
 * supplying its own job, label and analysis type. getJob fetches the job from the workspace once
 * per instance, caches it, and binds it back to this analysis on every call.
 */
package com.ez.graphs.viewer.callgraph.impact.varLvl.singlePath;

import com.ez.graphs.viewer.callgraph.impact.prgLvl.ImpactPrgLevelGraphAnalysis;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.internal.analysis.AnalysisType;
import com.ez.internal.id.EZEntityID;
import com.ez.workspace.analysis.job.AbstractAnalysisJob;
import com.ez.workspace.model.EZWorkspace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Field Impact analysis implementation, uses EzSource Analysis and EzReport
 * analysis input (Impacted Fields of EZReport)
 * 
 */
public class ImpactVarLevelSingleGraphAnalysis extends ImpactPrgLevelGraphAnalysis {

	private static final Logger L = LoggerFactory.getLogger(ImpactVarLevelSingleGraphAnalysis.class);

	private ImpactVarLevelSingleGraphAnalysisJob job;

	/** {@inheritDoc} */
	@Override
	protected AbstractAnalysisJob getJob(EZEntityID id) {
		// The workspace lookup runs only on the first call. Later calls reuse the cached job, so
		// any id passed after that is ignored.
		if (job == null) {
			EZWorkspace wk = EZWorkspace.getInstance();
			job = (ImpactVarLevelSingleGraphAnalysisJob) wk.getJob(id, ImpactVarLevelSingleGraphAnalysisJob.class);
		}
		// This runs on every call, not just the first, so the returned job always refers to this
		// analysis instance.
		job.setAnalysis(this);
		return job;
	}

	/** {@inheritDoc} */
	@Override
	public String getLabelType() {
		// The label is read from the resource bundle tied to this class under the key
		// "analysis.name".
		return Messages.getString(ImpactVarLevelSingleGraphAnalysis.class, "analysis.name");
	}

	/** {@inheritDoc} */
	@Override
	protected AnalysisType getAnalysisType() {
		return AnalysisType.EZSOURCE_EZREPORT_FIELDIMPACT_ANALYSIS;
	}
}
