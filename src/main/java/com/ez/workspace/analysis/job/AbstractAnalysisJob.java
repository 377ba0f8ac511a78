package com.ez.workspace.analysis.job;

import org.eclipse.core.runtime.jobs.Job;

import com.ez.graphs.MainframeGraphAnalysis;
import com.ez.internal.id.EZEntityID;
import com.ez.workspace.model.segments.AnalysisIDSegment;

/**
 * Base of the analysis jobs. The analysis is taken from the id's {@link AnalysisIDSegment} before the subclass
 * constructors run, because they already read its context.
 */
public abstract class AbstractAnalysisJob extends Job {

	protected EZEntityID id;
	protected MainframeGraphAnalysis analysis;

	public AbstractAnalysisJob(EZEntityID id) {
		// Every analysis job carries the name "Analysis".
		super("Analysis");
		this.id = id;
		// A null id, or an id without the segment, leaves the analysis null until setAnalysis.
		AnalysisIDSegment seg = id == null ? null : id.getSegment(AnalysisIDSegment.class);
		if (seg != null) {
			// The segment's analysis must be a MainframeGraphAnalysis, or the constructor throws
			// ClassCastException.
			analysis = (MainframeGraphAnalysis) seg.getAnalysis();
		}
	}

	public void setAnalysis(MainframeGraphAnalysis a) {
		this.analysis = a;
	}
}
