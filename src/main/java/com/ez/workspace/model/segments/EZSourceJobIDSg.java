package com.ez.workspace.model.segments;

import com.ez.internal.id.EZSegment;

/** A JCL job: name, repository id (null when the job is no longer in the repository), type id and member. */
public class EZSourceJobIDSg extends EZSegment {

	private final String jobName;
	private final Integer jobId;
	private final Integer typeId;
	private final String memberName;
	/**
	 * The ca7 pair is null when the four-argument constructor is used.
	 */
	private final String ca7JobName;
	private final Integer ca7JobId;

	public EZSourceJobIDSg(String jobName, Integer jobId, Integer typeId, String memberName) {
		this(jobName, jobId, typeId, memberName, null, null);
	}

	public EZSourceJobIDSg(String jobName, Integer jobId, Integer typeId, String memberName, String ca7JobName, Integer ca7JobId) {
		this.jobName = jobName;
		this.jobId = jobId;
		this.typeId = typeId;
		this.memberName = memberName;
		this.ca7JobName = ca7JobName;
		this.ca7JobId = ca7JobId;
	}

	public Integer getJobId() {
		return jobId;
	}

	/** @return the job name, followed by its member in parentheses when the member has another name */
	public String getJobExpandedName() {
		// Example: job "JOBA" with member "MEMB" gives "JOBA (MEMB)". A member that is null, empty
		// or named "JOBA" gives "JOBA".
		return memberName == null || memberName.isEmpty() || memberName.equals(jobName) ? jobName : jobName + " (" + memberName + ")";
	}

	/**
	 * A missing repository id is read as deleted.
	 */
	public boolean isDeleted() {
		return jobId == null;
	}

	@Override
	protected Object[] values() {
		return new Object[] { jobName, jobId, typeId, memberName, ca7JobName, ca7JobId };
	}
}
