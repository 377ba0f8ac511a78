package com.ez.workspace.utils;

/**
 * A row of the layered call graph layout. Programs sit on even levels (input programs on level 0), their resources
 * one level further. Level objects compare and sort by level number only, so a level is found whatever kind of node
 * asks for it.
 */
public class LevelObject implements Comparable<LevelObject> {

	private final int level;
	private final boolean resourcesLevel;

	public LevelObject(int level) {
		this(level, false);
	}

	public LevelObject(int level, boolean isResourcesLevel) {
		this.level = level;
		this.resourcesLevel = isResourcesLevel;
	}

	public int getLevel() {
		return level;
	}

	public boolean isResourcesLevel() {
		return resourcesLevel;
	}

	/** @return true for the level of the input programs */
	public boolean isInputLevel() {
		// A level 0 made as a resources level is not the input level.
		return level == 0 && !resourcesLevel;
	}

	@Override
	public int compareTo(LevelObject o) {
		return Integer.compare(level, o.level);
	}

	@Override
	public boolean equals(Object obj) {
		// resourcesLevel is ignored, as in compareTo, so two levels with the same number are the
		// same key.
		return obj instanceof LevelObject && ((LevelObject) obj).level == level;
	}

	@Override
	public int hashCode() {
		// The level number, which agrees with equals.
		return level;
	}

	@Override
	public String toString() {
		return (resourcesLevel ? "resources level " : "level ") + level;
	}
}
