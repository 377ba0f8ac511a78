/*
 * Wraps the project info and returns it whole from values(), so project equality follows
 * ProjectInfo.
 */
package com.ez.workspace.model.segments;

import com.ez.internal.id.EZSegment;
import com.ez.mainframe.model.ProjectInfo;

/** The project of an entity id. */
public class EZSourceProjectIDSg extends EZSegment {

	private final ProjectInfo projectInfo;

	public EZSourceProjectIDSg(ProjectInfo projectInfo) {
		this.projectInfo = projectInfo;
	}

	public ProjectInfo getProjectInfo() {
		return projectInfo;
	}

	/**
	 * Throws NullPointerException when the segment was built with a null project info.
	 */
	public String getProjectName() {
		return projectInfo.getName();
	}

	@Override
	protected Object[] values() {
		return new Object[] { projectInfo };
	}
}
