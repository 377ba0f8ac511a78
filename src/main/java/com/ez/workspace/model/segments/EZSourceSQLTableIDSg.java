/*
 * Identifies an SQL table by name alone, which values() returns as the one value.
 */
package com.ez.workspace.model.segments;

import com.ez.internal.id.EZSegment;

/** An SQL table. */
public class EZSourceSQLTableIDSg extends EZSegment {

	private final String tableName;

	public EZSourceSQLTableIDSg(String tableName) {
		this.tableName = tableName;
	}

	public String getSQLTableName() {
		return tableName;
	}

	@Override
	protected Object[] values() {
		return new Object[] { tableName };
	}
}
