package com.ez.gdb.core.collectors;

import com.ez.common.model.BaseResourceInput;
import com.ez.report.application.model.ProgramInput;
import com.tinkerpop.blueprints.impls.orient.OrientElement;

/**
 * Lists the programs a call graph can start from (the program proxies of the project).
 */
public class ODBProgramProxyCollector extends ODBCollector {

	@Override
	protected String getQuery() {
		// The record id is selected as a string under the alias rid, the name makeInput reads it
		// back by; rows come sorted by name.
		return "select @rid.asString() as rid, name, sid, type from ProgramProxy order by name";
	}

	@Override
	protected BaseResourceInput makeInput(OrientElement row) {
		return new ProgramInput(row.getProperty("name"), intValue(row.getProperty("sid")), intValue(row.getProperty("type")),
				row.getProperty("rid"));
	}
}
