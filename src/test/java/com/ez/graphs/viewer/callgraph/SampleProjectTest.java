package com.ez.graphs.viewer.callgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ez.ezsource.connection.LockType;
import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.ExtCallTargetType;
import com.ez.internal.utils.ServiceUtils;
import com.ez.mainframe.projects.info.IMFConnectionService;
import com.ez.mainframe.projects.info.IMFProjectHandler;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;
import com.tinkerpop.blueprints.impls.orient.OrientElement;

/**
 * The sample project answers the queries each analysis starts from.
 */
class SampleProjectTest {

	@BeforeAll
	static void start() throws Exception {
		SampleProject.start();
	}

	/** Runs a query on a project's graph database; each row as its columns' text. */
	private static List<Map<String, String>> query(String prj, String sql) {
		Properties env = ConnectionUtils.getODBSettings(prj);
		OrientBaseGraph dbg = ConnectionUtils.getNoTxGraph(env);
		try {
			List<Map<String, String>> rows = new ArrayList<>();
			for (Object o : (Iterable<?>) dbg.command(new OCommandSQL(sql)).execute()) {
				OrientElement e = (OrientElement) o;
				Map<String, String> row = new HashMap<>();
				e.getPropertyKeys().forEach(k -> row.put(k, String.valueOf((Object) e.getProperty(k))));
				rows.add(row);
			}
			return rows;
		} finally {
			ConnectionUtils.releaseGraph(dbg, env);
		}
	}

	@Test
	void graphDatabasesAnswerTheAnalysesEntryQueries() {
		// program call graph: PAYROLL's calls, through the proxies of the called programs
		assertEquals("[CALCTAX, PRTRPT]", query("DEMO", "select $callE.in.name.asString() as n from Program"
				+ " let $callE = outE('ProgramCall') where sid in [1] and $callE.size() > 0").get(0).get("n"));
		// job call graph: the steps of PAYJOB, the first running PAYROLL in its program context
		assertEquals(3, query("DEMO", "select expand(out('Steps')) from jcljob where sid in list(100)").size());
		assertEquals("PAYROLL", query("DEMO", "select out.name as n from InContext where pgm = 'true' and prgRid in ["
				+ query("DEMO", "select @rid.asString() as r from Program where sid = 1").get(0).get("r") + "]").get(0).get("n"));
		// transaction and screen call graphs: the programs that start IMSTRN1 and send INQMAP
		assertEquals("[1]", query("DEMO", "select unionall(in('ResourceLink')[bRead = 1],in('ResourceLink')[bRead = 2])"
				+ ".in('Uses').in('HasS').asSet().sid.asString() as p from Proxy where @class = 'IMSTransactionProxy'"
				+ " and name in list('IMSTRN1')").get(0).get("p"));
		assertEquals("[6]", query("DEMO", "select set(unionall(in('ResourceLink')[bRead = 1],in('ResourceLink')[bRead = 2])"
				+ ".in('Uses').in('HasS').sid).asString() as p from Proxy where @class instanceof 'ScreenProxy'"
				+ " and name+mapSet in list('INQMAPINQSET')").get(0).get("p"));
		// program flow: PAYROLL's paragraphs; file resources: PAYROLL's DD mapped to the VSAM cluster
		assertEquals(3, query("DEMO", "select from (select expand(out('HasCB')[0].out('HasCB')) from Program where sid = 1)").size());
		assertEquals("PAY.EMPLOYEE.KSDS:1", query("DEMO", "select out('ResourceLink').out('ProxyFor').out('MappedTo').dsid"
				+ " as d from FileUsageInfo where localName = 'EMPFILE'").get(0).get("d").replaceAll("[\\[\\]]", ""));
		// cross-project graph: the external call of DEMO, and the called program in DEMO2
		assertEquals("CICSA", query("DEMO", "select location from ExtCFProxy where name = 'EXTPGM'").get(0).get("location"));
		assertEquals(1, query("DEMO2", "select from ProgramProxy where type = 1 and name in ['EXTPGM']").size());
	}

	@Test
	void sqlRepositoryPlacesTheCalledProgramInTheSharedCicsRegion() throws Exception {
		IMFProjectHandler handler = ServiceUtils.getService(IMFConnectionService.class).getProjectHandler("DEMO2", null);
		List<String[]> rows = new ArrayList<>();
		handler.executeWithLock(handler, (conn, monitor) -> rows.addAll(List.of(conn.executeSQL(ExtCallTargetType.PROGRAM
				.getCICSRegQuery()))), LockType.Shared, null);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0)[0].equals("CICSA") && rows.get(0)[1].equals("EXTPGM"));
	}
}
