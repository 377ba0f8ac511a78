package com.ez.graphs.viewer.callgraph.programcallgraph.ue;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The target of an external call of a program: its name (and parent, e.g. the map set of a map), its kind and where
 * it is looked for (a project or a CICS region), with the statements that call it. Targets of the same kind, name and
 * location are equal whatever their statements.
 */
public class Target {

	private final String name;
	private final ExtCallTargetType tgtType;
	private final String location;
	private final ExtCallLocationType locType;
	private final String parent;
	/**
	 * getStmts returns this set itself, so callers can change it.
	 */
	private final Set<String> stmts = new HashSet<>();

	public Target(String name, ExtCallTargetType tgtType, String location, ExtCallLocationType locType, String parent) {
		this.name = name;
		this.tgtType = tgtType;
		this.location = location;
		this.locType = locType;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public ExtCallTargetType getTgtType() {
		return tgtType;
	}

	public String getLocation() {
		return location;
	}

	public ExtCallLocationType getLocType() {
		return locType;
	}

	public String getParent() {
		return parent;
	}

	/** @return "parent-name", or the name alone when the target has no parent */
	public String getQName() {
		// Parent "MS1" and name "MAP1" give "MS1-MAP1".
		return parent == null ? name : parent + "-" + name;
	}

	public void addStmt(String stmtRid) {
		stmts.add(stmtRid);
	}

	public Set<String> getStmts() {
		return stmts;
	}

	/** Adds the given statements to the target's own. */
	public void updateStmts(Set<String> other) {
		stmts.addAll(other);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Target)) {
			return false;
		}
		Target o = (Target) obj;
		// Neither parent nor statements are compared, so targets differing only in them are equal
		// and merge through updateStmts.
		return Objects.equals(tgtType, o.tgtType) && Objects.equals(locType, o.locType) && Objects.equals(location, o.location)
				&& Objects.equals(name, o.name);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares; since the statements are not among them,
		// adding some keeps a target findable in a hash set.
		return Objects.hash(tgtType, locType, location, name);
	}

	@Override
	public String toString() {
		return tgtType + " " + getQName() + " @ " + location;
	}
}
