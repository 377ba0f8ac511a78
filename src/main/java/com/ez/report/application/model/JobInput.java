/*
 * Keeps a job's id and member beside the name held by the base input. getJobName just returns that
 * base name, and the type text is always "Job".
 */
package com.ez.report.application.model;

import com.ez.common.model.BaseResourceInput;

/**
 * A JCL job: name, id (sid) and member.
 */
public class JobInput extends BaseResourceInput {

	private final Integer jobID;
	private final String memberName;

	public JobInput(String jobName, Integer jobID, String memberName) {
		super(jobName);
		this.jobID = jobID;
		this.memberName = memberName;
	}

	public String getJobName() {
		return getName();
	}

	public Integer getJobID() {
		return jobID;
	}

	public String getMemberName() {
		return memberName;
	}

	@Override
	public String getTypeText() {
		return "Job";
	}
}
