package com.ez.gdb.core.itf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ez.gdb.core.utils.ConnectionUtils;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;

/**
 * Tells whether a project's graph database exists by opening it on the server named in the preferences.
 */
public class ODBAdminService implements IODBAdminService {

	private static final Logger L = LoggerFactory.getLogger(ODBAdminService.class);

	@Override
	public boolean hasDatabase(String projectName) {
		OrientBaseGraph dbg = null;
		try {
			// Opening succeeds only when the settings name a server and the project's database can
			// be reached there; the graph is opened just for this test.
			dbg = ConnectionUtils.getNoTxGraph(ConnectionUtils.getODBSettings(projectName));
			return true;
		} catch (RuntimeException e) {
			L.debug("no graph database for project {}: {}", projectName, e.getMessage());
			return false;
		} finally {
			// releaseGraph does nothing for null, so a failed open needs no special case here.
			ConnectionUtils.releaseGraph(dbg, null);
		}
	}
}
