package com.ez.workspace.model.segments;

import com.ez.internal.id.EZSegment;

/** The scheduler job that runs a JCL job: the job name and the scheduler's job id (null when unknown). */
public class EZSourceAAUTOJobIDSg extends EZSegment {

	private final String jobName;
	/**
	 * May be null.
	 */
	private final Integer jobId;

	public EZSourceAAUTOJobIDSg(String jobName, Integer jobId) {
		this.jobName = jobName;
		this.jobId = jobId;
	}

	@Override
	protected Object[] values() {
		// Both fields, including a null job id.
		return new Object[] { jobName, jobId };
	}
}
