package com.ez.analysis.base.projects.service;

import java.util.List;

import com.ez.mainframe.model.ProjectInfo;

/**
 * The projects of the workspace.
 */
public interface IProjectsService {

	/**
	 * @return every project of the workspace, in a list the caller may modify
	 */
	List<ProjectInfo> getProjects();
}
