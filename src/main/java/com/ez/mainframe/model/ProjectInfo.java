package com.ez.mainframe.model;

/** A mainframe project of the workspace, known by its name. */
public class ProjectInfo implements Comparable<ProjectInfo> {

	/**
	 * Equality, hash and order all use the name alone, so it must not be null.
	 */
	private final String name;

	public ProjectInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** @return false: the projects of this workspace are mainframe projects, not Eclipse projects */
	public boolean isEclipse() {
		return false;
	}

	/** @return true: a configured project has its definition */
	public boolean hasDefinition() {
		return true;
	}

	/**
	 * Sorts projects by name in case-sensitive String order.
	 */
	@Override
	public int compareTo(ProjectInfo o) {
		return name.compareTo(o.name);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ProjectInfo && name.equals(((ProjectInfo) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
