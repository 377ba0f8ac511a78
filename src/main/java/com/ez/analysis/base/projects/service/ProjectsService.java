/*
 * Builds the workspace's project list from the comma-separated "projects" preference, trimming
 * each name, and returns a new ArrayList on every call.
 */
package com.ez.analysis.base.projects.service;

import java.util.ArrayList;
import java.util.List;

import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.preferences.WorkspacePrefUtils;

/**
 * The projects named in the preference projects (comma-separated names).
 */
public class ProjectsService implements IProjectsService {

	@Override
	public List<ProjectInfo> getProjects() {
		List<ProjectInfo> projects = new ArrayList<>();
		for (String name : WorkspacePrefUtils.getPreferenceStore().getString("projects").split(",")) {
			// A blank piece is skipped, so "a, ,b" yields the projects a and b.
			if (!name.isBlank()) {
				projects.add(new ProjectInfo(name.trim()));
			}
		}
		return projects;
	}
}
