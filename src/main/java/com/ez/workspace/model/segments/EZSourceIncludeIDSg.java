/*
 * Holds only the include name, which values() returns as the segment's single value.
 */
package com.ez.workspace.model.segments;

import com.ez.internal.id.EZSegment;

/** An include (copybook). */
public class EZSourceIncludeIDSg extends EZSegment {

	private final String includeName;

	public EZSourceIncludeIDSg(String includeName) {
		this.includeName = includeName;
	}

	public String getIncludeName() {
		return includeName;
	}

	@Override
	protected Object[] values() {
		return new Object[] { includeName };
	}
}
