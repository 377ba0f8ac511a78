package com.ez.workspace.model.segments;

import com.ez.internal.id.EZSegment;
import com.ez.workspace.analysis.AbstractAnalysis;

/** The segment of a job id that holds the analysis the job runs; equal only for the same analysis instance. */
public class AnalysisIDSegment extends EZSegment {

	private final AbstractAnalysis analysis;

	public AnalysisIDSegment(AbstractAnalysis analysis) {
		this.analysis = analysis;
	}

	public AbstractAnalysis getAnalysis() {
		return analysis;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares by identity, so two separate but alike analyses give different segments.
		return obj instanceof AnalysisIDSegment && ((AnalysisIDSegment) obj).analysis == analysis;
	}

	@Override
	public int hashCode() {
		// Identity hash, consistent with equals.
		return System.identityHashCode(analysis);
	}
}
