/*
 * Names a transaction. Its type is optional and set after construction.
 */
package com.ez.workspace.model.segments;

import com.ez.internal.id.EZSegment;

/** A transaction, by name; the type code tells the kind of transaction. */
public class EZSourceTransactionIDSg extends EZSegment {

	private final String transactionName;
	private Integer transactionType;

	public EZSourceTransactionIDSg(String transactionName) {
		this.transactionName = transactionName;
	}

	public String getTransactionName() {
		return transactionName;
	}

	/**
	 * The type is part of values(), so setting it after creation changes what values() returns.
	 */
	public void setTransactionType(Integer transactionType) {
		this.transactionType = transactionType;
	}

	@Override
	protected Object[] values() {
		// The type is null until setTransactionType is called.
		return new Object[] { transactionName, transactionType };
	}
}
