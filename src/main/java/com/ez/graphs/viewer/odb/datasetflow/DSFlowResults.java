package com.ez.graphs.viewer.odb.datasetflow;

import com.ez.mainframe.data.utils.TextSelectionInFile;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The computed dataset flow, holding plain values only, so it can be drawn after the database connection is released.
 */
public class DSFlowResults {

	/** data set name -> data set type (vertex property dsType, may be null) */
	final Map<String, String> datasets = new LinkedHashMap<>();
	/** step vertex id -> step */
	final Map<String, StepInfo> steps = new LinkedHashMap<>();
	/** data set to step (read) and step to data set (write) */
	final Set<Flow> flows = new LinkedHashSet<>();
	/** data sets where the threshold stopped the flow */
	final Set<String> limitDatasets = new HashSet<>();

	/**
	 * Frees the collected values.
	 */
	public void clear() {
		datasets.clear();
		steps.clear();
		flows.clear();
		limitDatasets.clear();
	}

	/** A JCL step with its job and the programs that use its DD cards. */
	static class StepInfo {
		String jobName;
		Integer jobId;
		String jobMember;
		String stepName;
		String pgmName;
		final Set<String> programs = new LinkedHashSet<>();
		final Set<TextSelectionInFile> sources = new HashSet<>();

		String getLabel() {
			// A null job name prints as "null", e.g. "null.STEP1"; with a program it reads
			// "JOB1.STEP1 (PGM1)".
			StringBuilder sb = new StringBuilder(String.valueOf(jobName)).append('.').append(stepName);
			if (pgmName != null) {
				sb.append(" (").append(pgmName).append(')');
			}
			return sb.toString();
		}
	}

	/** One DD card of a step mapped to a data set. */
	static class Flow {
		final String dataset;
		final String stepId;
		/**
		 * true: step writes the data set; false: data set read by the step.
		 */
		final boolean write;
		final String ddName;

		Flow(String dataset, String stepId, boolean write, String ddName) {
			this.dataset = dataset;
			this.stepId = stepId;
			this.write = write;
			this.ddName = ddName;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Flow)) {
				return false;
			}
			Flow o = (Flow) obj;
			// dataset and stepId must not be null; ddName may be null.
			return write == o.write && dataset.equals(o.dataset) && stepId.equals(o.stepId) && Objects.equals(ddName, o.ddName);
		}

		@Override
		public int hashCode() {
			// Uses the same four fields as equals, so two flows that differ only in DD name are
			// both kept.
			return Objects.hash(dataset, stepId, write, ddName);
		}
	}
}
