package com.ez.gdb.core.collectors;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ez.common.model.BaseResourceInput;
import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.report.application.model.BaseMainframeResource4GUI;
import com.ez.report.application.ui.collectors.ResourcesCollector;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;
import com.tinkerpop.blueprints.impls.orient.OrientElement;

/**
 * Base of the collectors that list resources from the project's graph database: runs one query and wraps each row
 * (deduplicated by its listed name) for the wizard.
 */
public abstract class ODBCollector implements ResourcesCollector {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public List collect(boolean useFilters, Set apps, String prjName, IProgressMonitor monitor) throws Exception {
		// Keyed by the input's toString, which is its name: the first row with a name wins and
		// later rows with the same name are dropped. Insertion order keeps the query's order.
		Map<String, BaseMainframeResource4GUI> ret = new LinkedHashMap<>();
		Properties env = ConnectionUtils.getODBSettings(prjName);
		OrientBaseGraph dbg = ConnectionUtils.getNoTxGraph(env);
		try {
			Iterable<OrientElement> rows = (Iterable<OrientElement>) dbg.command(new OCommandSQL(getQuery())).execute();
			for (OrientElement row : rows) {
				BaseResourceInput in = makeInput(row);
				if (in != null) {
					ret.putIfAbsent(in.toString(), new BaseMainframeResource4GUI(in));
				}
			}
		} finally {
			// The graph is released even when the query or makeInput throws.
			ConnectionUtils.releaseGraph(dbg, env);
		}
		return new ArrayList(ret.values());
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List getAvailableImages() {
		return null;
	}

	protected abstract String getQuery();

	/**
	 * @return the resource of a result row, or null to skip it
	 */
	protected abstract BaseResourceInput makeInput(OrientElement row);

	protected static Integer intValue(Object o) {
		// Numbers are truncated, so 3.9 gives 3. Other values are parsed from their text, so a
		// non-numeric one throws NumberFormatException, and null stays null.
		return o instanceof Number ? Integer.valueOf(((Number) o).intValue()) : o == null ? null : Integer.valueOf(o.toString());
	}
}
