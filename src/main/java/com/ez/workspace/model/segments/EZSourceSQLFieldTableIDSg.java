/*
 * Names a column by its table and field. values() lists the table first, then the field.
 */
package com.ez.workspace.model.segments;

import com.ez.internal.id.EZSegment;

/** A field of an SQL table. */
public class EZSourceSQLFieldTableIDSg extends EZSegment {

	private final String tableName;
	private final String fieldName;

	public EZSourceSQLFieldTableIDSg(String tableName, String fieldName) {
		this.tableName = tableName;
		this.fieldName = fieldName;
	}

	public String getSQLTableName() {
		return tableName;
	}

	public String getSQLFieldName() {
		return fieldName;
	}

	@Override
	protected Object[] values() {
		return new Object[] { tableName, fieldName };
	}
}
