/*
 * Identifies a DAL file by its name, which values() returns as the one value.
 */
package com.ez.workspace.model.segments;

import com.ez.internal.id.EZSegment;

/** A DAL file. */
public class EZSourceDALIDSg extends EZSegment {

	private final String dalName;

	public EZSourceDALIDSg(String dalName) {
		this.dalName = dalName;
	}

	public String getDALName() {
		return dalName;
	}

	@Override
	protected Object[] values() {
		return new Object[] { dalName };
	}
}
