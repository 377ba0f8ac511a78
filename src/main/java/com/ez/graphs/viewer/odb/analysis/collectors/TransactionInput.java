/*
 * Holds a transaction input: the base class keeps the name, this class keeps a type code that may
 * be null, and the type text is always Transaction.
 */
package com.ez.graphs.viewer.odb.analysis.collectors;

import com.ez.common.model.BaseResourceInput;

/**
 * A transaction: name and type code.
 */
public class TransactionInput extends BaseResourceInput {

	private final Integer typeCode;

	public TransactionInput(String name, Integer typeCode) {
		super(name);
		this.typeCode = typeCode;
	}

	public Integer getTypeCode() {
		return typeCode;
	}

	@Override
	public String getTypeText() {
		return "Transaction";
	}
}
