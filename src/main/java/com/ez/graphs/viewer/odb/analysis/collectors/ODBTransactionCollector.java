/*
 * Supplies the query and row mapping the base collector uses to list transactions as
 * TransactionInput values, sorted by name.
 */
package com.ez.graphs.viewer.odb.analysis.collectors;

import com.ez.common.model.BaseResourceInput;
import com.ez.gdb.core.collectors.ODBCollector;
import com.tinkerpop.blueprints.impls.orient.OrientElement;

/**
 * Lists the transactions (CICS, IMS, generic) of the project.
 */
public class ODBTransactionCollector extends ODBCollector {

	@Override
	protected String getQuery() {
		// The @class list matches exact class names, so subclasses of these three are not listed.
		return "select name, type from Proxy where @class in ['TranProxy', 'IMSTransactionProxy', 'GenericTranProxy'] order by name";
	}

	@Override
	protected BaseResourceInput makeInput(OrientElement row) {
		// Only the name and type code are kept; no record id is selected.
		return new TransactionInput(row.getProperty("name"), intValue(row.getProperty("type")));
	}
}
