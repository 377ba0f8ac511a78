/*
 * Supplies the query and row mapping the base collector uses to list JCL jobs as JobInput values,
 * sorted by name.
 */
package com.ez.graphs.viewer.odb.analysis.collectors;

import com.ez.common.model.BaseResourceInput;
import com.ez.gdb.core.collectors.ODBCollector;
import com.ez.report.application.model.JobInput;
import com.tinkerpop.blueprints.impls.orient.OrientElement;

/**
 * Lists the JCL jobs of the project.
 */
public class ODBJobCollector extends ODBCollector {

	@Override
	protected String getQuery() {
		return "select name, sid, member from JCLJob order by name";
	}

	@Override
	protected BaseResourceInput makeInput(OrientElement row) {
		// The job id comes from sid through intValue, and the member name is passed on as read.
		return new JobInput(row.getProperty("name"), intValue(row.getProperty("sid")), row.getProperty("member"));
	}
}
