/*
 * Supplies the query and row mapping the base collector uses to list screens as ScreenInput
 * values, sorted by name, each keeping its record id.
 */
package com.ez.graphs.viewer.odb.analysis.collectors;

import com.ez.common.model.BaseResourceInput;
import com.ez.gdb.core.collectors.ODBCollector;
import com.ez.report.application.model.ScreenInput;
import com.tinkerpop.blueprints.impls.orient.OrientElement;

/**
 * Lists the screens (CICS maps, IMS MODs, generic screens) of the project.
 */
public class ODBScreenCollector extends ODBCollector {

	@Override
	protected String getQuery() {
		// instanceof also takes subclasses of ScreenProxy, while the two @class tests match only
		// those exact classes.
		return "select @rid.asString() as rid, name, mapSet, type from Proxy"
				+ " where @this instanceof 'ScreenProxy' or @class = 'IMSMODProxy' or @class = 'GenericScreenProxy' order by name";
	}

	@Override
	protected BaseResourceInput makeInput(OrientElement row) {
		return new ScreenInput(row.getProperty("name"), row.getProperty("mapSet"), intValue(row.getProperty("type")),
				row.getProperty("rid"));
	}
}
