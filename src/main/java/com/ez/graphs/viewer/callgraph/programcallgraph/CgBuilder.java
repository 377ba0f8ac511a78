/*
 * Builds a program call graph from an OrientDB graph and leaves the results in the shared analysis
 * context for the viewer. computeCg runs three steps in order. First, computePrgCalls runs step-1
 * and traversal queries from the requested programs, and collectPrgInfo or collectPrgInfoBW turn
 * the rows into maps from a start proxy rid to call edge rids while gathering every reached proxy
 * in idsSet. Next, setCgType reads the graph-kind flags, and then computeResources uses idsSet to
 * find parent programs and load their resources, external calls and job steps. Query templates
 * carry marker strings that are swapped for rid lists, depth limits and name restrictions before
 * they run, and context keys are prefixed with the project name through getKey.
 */
package com.ez.graphs.viewer.callgraph.programcallgraph;

import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.callgraph.utils.GraphUtils;
import com.ez.graphs.viewer.odb.utils.Utils;
import com.ez.mainframe.gui.preferences.PreferenceUtils;
import com.ez.mainframe.model.Direction;
import com.ez.workspace.analysis.AbstractSharedAnalysis;
import com.ez.workspace.preferences.WorkspacePrefUtils;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;
import com.tinkerpop.blueprints.impls.orient.OrientElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>
 * Computes program call graph information from the graph database and stores it in the shared analysis context.
 * </p>
 */
public class CgBuilder {
	public static final String COPYRIGHT =
			"\n\nLicensed Materials - Property of Acme\n" + "5737-B16\n" + "© Copyright Acme Corp. 2003, 2024.\n"
					+ "US Government Users Restricted Rights - Use, duplication or disclosure\n"
					+ "restricted by GSA ADP Schedule Contract with Acme Corp.\n\n";

	private static final Logger L = LoggerFactory.getLogger(CgBuilder.class);
	/**
	 * Starts from the given proxies and walks breadth-first outward over ProgramCall and ProxyFor,
	 * keeping only ProgramProxy vertices. Each row lists the outgoing call edges of the proxy's
	 * program, the proxies those calls land on and their names as bracketed lists. Level is the
	 * traversal depth plus 2, because one program hop is two steps (ProxyFor, then ProgramCall).
	 */
	private static final String commandForward = "select @rid.asString() as startRid , $a.@rid.asString() as endCallRids, $a.in.@rid.asString() as calledProxies, "
			+ " sum($depth,2) as level, $a.in.name.asString() as calledProxiesName \n"
			+ " from (traverse out('ProgramCall','ProxyFor') from (select from ProgramProxy where @@@@@EZLEGACY@@@@ FETCHPLAN in_*:-2 out_*:-2   ) @@@@@EZLEGACY@MAXDEPTH@@@@@@@@@WHILE@EZLEGACY@@@@ STRATEGY BREADTH_FIRST ) "
			+ " let $a = out('ProxyFor').outE('ProgramCall') \nwhere @class='ProgramProxy'";

	/**
	 * Walks inward from the given proxies and unwinds each reached proxy's incoming ProgramCall
	 * edges, so each row carries one call edge. For that edge the row gives the proxies of the
	 * calling program and the caller's name, with the same depth-plus-2 level as commandForward.
	 */
	private static final String commandBackward1 = "select startRid, level, calls.@rid.asString() as endCallRids, $a.out.in('ProxyFor').@rid.asString() as calledProxies,\n "
			+ "$a.out.name as calledProxiesName \n from (select @rid.asString() as startRid, sum($depth,2) as level, inE('ProgramCall') as calls from (traverse in('ProgramCall','ProxyFor')  \n "
			+ "from (select from ProgramProxy  where @@@@@EZLEGACY@@@@ FETCHPLAN in_*:-2 out_*:-2 ) @@@@@EZLEGACY@MAXDEPTH@@@@@@@@@WHILE@EZLEGACY@@@@ STRATEGY BREADTH_FIRST ) \n "
			+ "where @class='ProgramProxy' unwind calls) \n let $a = $current.calls";

	/**
	 * Returns only the start proxies, with null call columns, so a limit of 0 or a forward-only
	 * sid-less request records the nodes without any calls.
	 */
	private static final String commandLimit0 = "select @rid.asString() as startRid , null as endProxyRids, null as calledProxies \n"
			+ "from ProgramProxy where @@@@@EZLEGACY@@@@";

	/**
	 * Same as commandLimit0 but selects Program records, which the limit-0 branch filters by sid.
	 */
	private static final String commandSidLimit0 = "select @rid.asString() as startRid , null as endProxyRids, null as calledProxies \n"
			+ "from Program where @@@@@EZLEGACY@@@@";

	/**
	 * Keeps those of the given proxies whose program still has outgoing calls. The rid marker must
	 * be replaced before the restriction marker, because the rid marker's text overlaps the start
	 * of the combined marker.
	 */
	private static final String queryFW = "select @rid.asString() as proxyRid from ProgramProxy where out('ProxyFor').outE('ProgramCall').size()>0 and @@@@@EZLEGACY@@@@@@@@@WHILE@EZLEGACY@@@@";

	/**
	 * Keeps those of the given proxies that are still called by some program that has a proxy,
	 * i.e. nodes that a further backward step would expand.
	 */
	private static final String queryBW = "select @rid.asString() as proxyRid from ProgramProxy where in('ProgramCall').inE('ProxyFor').size()>0 and @@@@@EZLEGACY@@@@@@@@@WHILE@EZLEGACY@@@@";

	/**
	 * queryFW and queryBW for the Program records that commandSidLimit0 starts from: a program is
	 * kept when it calls another one, or when one of its proxies passes queryBW.
	 */
	private static final String queryFWPrg = "select @rid.asString() as proxyRid from Program where outE('ProgramCall').size()>0 and @@@@@EZLEGACY@@@@@@@@@WHILE@EZLEGACY@@@@";

	private static final String queryBWPrg = "select @rid.asString() as proxyRid from Program where in('ProxyFor').in('ProgramCall').inE('ProxyFor').size()>0 and @@@@@EZLEGACY@@@@@@@@@WHILE@EZLEGACY@@@@";

	/**
	 * The sid set is bound to the single ? parameter. Only programs with at least one outgoing
	 * call are returned, and level is 0, so with a limit of 1 these rows are already at the limit
	 * level.
	 */
	private static final String queryFWStep1 = "select @rid.asString() as startRid , $callE.@rid.asString() as endCallRids, $callE.in.@rid.asString() as calledProxies, 0 as level, $callE.in.name.asString() as calledProxiesName"
			+ "\n from  Program \n let $callE = outE('ProgramCall') where sid in ? and $callE.size() > 0 FETCHPLAN in_*:-2 out_*:-2";

	/**
	 * Returns one row per ProgramCall edge whose target proxy has a requested sid. The called
	 * proxy is the start, and the caller program's proxies are listed as calledProxies.
	 */
	private static final String queryBWStep1 = "select in.@rid.asString() as startRid, @rid.asString() as endCallRids, \n out.in('ProxyFor').@rid.asString() as calledProxies, "
			+ "\n 0 as level, out.name as calledProxiesName from ProgramCall where in.sid in ? FETCHPLAN in_*:-2 out_*:-2";

	/**
	 * Links program proxies in a pgm context to the job steps that execute them. The selection
	 * marker is replaced first and leaves the id marker that processJobs fills in.
	 */
	private static final String commandJCL = "select out.@rid.asString() as prgProxyRid, " + "prgRid.asString() as prgRid,"
			+ "in.out('ContextOf').in('ExecPGM').@rid.asString() as steps "
			+ "from InContext  where pgm = 'true' and @@@@@SEL@EZLEGACY@@@@@@@@@EZLEGACY@@@@";

	private OrientBaseGraph dbg;
	private AbstractSharedAnalysis analysis;
	/**
	 * Prefix for every context key built by getKey, so several projects can share one analysis
	 * context.
	 */
	private String prjName;

	private Direction cgDirection;

	/**
	 * Filled by setCgType only after the call edges are computed, and read by computeResources.
	 */
	private boolean isJobCg = false;
	private boolean isPrgCg = false;

	public CgBuilder(String prjName, OrientBaseGraph dbg, AbstractSharedAnalysis analysis, Direction cgDirection) {
		this(prjName, dbg, analysis, cgDirection, true);
	}

	/**
	 * Restriction names come from preferences only when withNamesRestriction is true; otherwise
	 * null is stored and computePrgCalls applies no name filter.
	 */
	public CgBuilder(String prjName, OrientBaseGraph dbg, AbstractSharedAnalysis analysis, Direction cgDirection,
			boolean withNamesRestriction) {
		this.dbg = dbg;
		this.analysis = analysis;
		this.cgDirection = cgDirection;
		this.prjName = prjName;
		String[] cgRestrictions = null;
		if (withNamesRestriction)
			cgRestrictions = PreferenceUtils.getCallgraphNamesCheckedRestrictions();

		// Stored here so that computePrgCalls can read the same array later under this key.
		analysis.addContextValue("while restrictions resources tag", cgRestrictions);
		L.debug("set restriction names from preferences {}", cgRestrictions);
	}

	/**
	 * The order matters: setCgType must run before computeResources, which depends on both flags.
	 * idsSet collects every reached proxy and idsForwSet the part of it seen by forward or limit-0
	 * runs.
	 */
	public void computeCg(Set<Integer> prgBackwardSid, Set<Integer> prgForwardSid, Set<String> prgWithoutSid,
			Set<String> idsSet, SubMonitor pmonitor) {
		SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
		// Filled by computePrgCalls only after forward or limit-0 runs, and used by
		// computeResources to search external calls.
		Set<String> idsForwSet = new HashSet<String>();

		computePrgCalls(prgBackwardSid, prgForwardSid, prgWithoutSid, idsSet, idsForwSet, monitor.newChild(100));
		setCgType();
		computeResources(prgBackwardSid, prgForwardSid, prgWithoutSid, idsSet, idsForwSet, monitor.newChild(100));
	}

	private void setCgType() {
		this.isJobCg = analysis.getContextValue("JOB_CALLGRAPH") != null
				? (boolean) analysis.getContextValue("JOB_CALLGRAPH")
				: false;

		this.isPrgCg = analysis.getContextValue("PROGRAM_CALLGRAPH") != null
				? (boolean) analysis.getContextValue("PROGRAM_CALLGRAPH")
				: false;
	}

	/**
	 * Picks one of two flows by CGLIMIT. A limit of 0 lists just the requested programs. Any other
	 * value, null included, runs a forward step 1 plus a traversal and/or a backward step 1 plus a
	 * traversal. Programs without a sid are then handled through their proxies.
	 */
	private void computePrgCalls(Set<Integer> prgBackwardSid, Set<Integer> prgForwardSid, Set<String> prgWithoutSid,
			Set<String> idsSet, Set<String> idsForwSet, SubMonitor pmonitor) {
		long start = System.currentTimeMillis();
		// The set is shared through the context so that collectExpandableTargets and the viewer
		// see the same instance; it is created on first use.
		@SuppressWarnings("unchecked")
		Set<String> unexpandedTargets = (HashSet<String>) analysis.getContextValue(
				getKey(prjName, "lastLevelResourcestoMark"));
		if (unexpandedTargets == null) {
			unexpandedTargets = new HashSet<String>();
			analysis.addContextValue(getKey(prjName, "lastLevelResourcestoMark"), unexpandedTargets);
		}
		// When set, targets at the limit are marked only if the database shows they can still be
		// expanded.
		boolean markOnlyExpandable = WorkspacePrefUtils.getPreferenceStore()
				.getBoolean("graphHighlightedOnlyExpandableAtLimit");

		// Reads back the array stored by the constructor, which may be null.
		String[] cgRestrictions = (String[]) analysis.getContextValue("while restrictions resources tag");
		StringBuilder restrictions = Utils.getWhileRestrictions(cgRestrictions);
		if (restrictions != null && restrictions.length() > 0)
			L.debug("apply names restriction in callgraph");

		String query;
		Object res;

		// A null limit means no depth bound. The traversals receive limit - 1 because step 1
		// already covers the first level, e.g. a limit of 3 gives the traversal a limit of 2 and a
		// depth bound of 4.
		Integer limit = (Integer) analysis.getContextValue("CGLIMIT");
		if (limit != null && limit == 0) {// compute program's call graph
			// Backward sids are merged into the forward set, because a limit of 0 shows only the
			// programs themselves, whatever the direction.
			prgForwardSid.addAll(prgBackwardSid);
			if (prgForwardSid.size() > 0) {
				query = commandSidLimit0.replace("@@@@@EZLEGACY@@@@", " sid in " + prgForwardSid);
				long startLocal = System.currentTimeMillis();
				res = dbg.command(new OCommandSQL(query)).execute();
				L.debug("execute forward, limit 0 the query with traverse in: {}ms",
						(System.currentTimeMillis() - startLocal));
				// The rows have no endCallRids column, so each program gets an empty call list
				// and, with a limit of 0, every program is returned as unexpanded.
				Set<String> unexpandedTgs = collectPrgInfo(idsSet, res, "programs_Info_forward", limit);
				// When marking only expandable targets, the forward and backward checks both feed
				// the shared set through collectExpandableTargets.
				if (!unexpandedTgs.isEmpty() && markOnlyExpandable) {
					// search for the immediate children of the targets
					if (Direction.doForward(cgDirection)) {
						query = queryFWPrg.replace("@@@@@EZLEGACY@@@@", " @rid in " + unexpandedTgs);
						query = restrictions != null && !restrictions.toString().isEmpty()
								? query.replace("@@@@@WHILE@EZLEGACY@@@@", " and (" + restrictions.toString() + ")")
								: query.replace("@@@@@WHILE@EZLEGACY@@@@", "");
						collectExpandableTargets(query, dbg, unexpandedTgs);
					}
					if (Direction.doBackward(cgDirection)) {
						query = queryBWPrg.replace("@@@@@EZLEGACY@@@@", " @rid in " + unexpandedTgs);
						query = restrictions != null && !restrictions.toString().isEmpty()
								? query.replace("@@@@@WHILE@EZLEGACY@@@@", " and (" + restrictions.toString() + ")")
								: query.replace("@@@@@WHILE@EZLEGACY@@@@", "");
						collectExpandableTargets(query, dbg, unexpandedTgs);
					}
				} else {
					unexpandedTargets.addAll(unexpandedTgs);
				}
				// Every id gathered so far is copied so that computeResources later searches
				// external calls from these programs.
				idsForwSet.addAll(idsSet);
			}
		} else { // compute program call graph
					// Forward
			if (Direction.doForward(cgDirection) && prgForwardSid.size() > 0) {
				// Reached only for a limit other than 0; a null limit also passes.
				res = dbg.command(new OCommandSQL(queryFWStep1)).execute(prgForwardSid);
				Set<String> unexpandedTargetsFW = collectPrgInfo(idsSet, res, "programs_Info_forward", limit);
				// run step 1 again to collect the called proxies
				res = dbg.command(new OCommandSQL(queryFWStep1)).execute(prgForwardSid);
				Set<String> proxiesFromStep1 = collectCalledProxies(res);
				if (proxiesFromStep1 != null && proxiesFromStep1.size() > 0) {
					// A limit of 1 stops after step 1; larger or null limits traverse further from
					// the called proxies.
					if (limit == null || limit > 1) {
						query = commandForward.replace("@@@@@EZLEGACY@@@@", " @rid in " + proxiesFromStep1);
						query = replaceMarkersInQuery(query, restrictions, limit != null ? (limit - 1) : null);
						L.debug("executed query: {}", query);
						long startLocal = System.currentTimeMillis();
						res = dbg.command((new OCommandSQL(query))).execute(new Object[0]);
						L.debug("execute forward query with traverse in: {}ms",
								(System.currentTimeMillis() - startLocal));
						unexpandedTargetsFW
								.addAll(collectPrgInfo(idsSet, res, "programs_Info_forward", limit));
					}
				}
				// Without the expandable check, every limit-level target is marked directly.
				if (!unexpandedTargetsFW.isEmpty() && markOnlyExpandable) {
					// search for the immediate children of the targets
					query = queryFW.replace("@@@@@EZLEGACY@@@@", " @rid in " + unexpandedTargetsFW);
					query = replaceMarkersInQuery(query, restrictions, limit);
					collectExpandableTargets(query, dbg, unexpandedTargetsFW);
				} else
					unexpandedTargets.addAll(unexpandedTargetsFW);
				// Forward ids are copied even when no call was found, so that the requested
				// programs still get an external-call search.
				idsForwSet.addAll(idsSet);
			}
			// Backward
			if (Direction.doBackward(cgDirection) && prgBackwardSid.size() > 0) {
				// Mirrors the forward branch but uses collectPrgInfoBW, which takes one call edge
				// per row and appends to existing lists.
				res = dbg.command(new OCommandSQL(queryBWStep1)).execute(prgBackwardSid);
				Set<String> unexpandedTargetsBW = collectPrgInfoBW(idsSet, res, "programs_Info_backward",
						limit);
				// run step 1 again to collect the called proxies
				res = dbg.command(new OCommandSQL(queryBWStep1)).execute(prgBackwardSid);
				Set<String> proxiesFromStep1 = collectCalledProxies(res);
				if (proxiesFromStep1 != null && proxiesFromStep1.size() > 0) {
					if (limit == null || limit > 1) {
						query = commandBackward1.replace("@@@@@EZLEGACY@@@@", " @rid in " + proxiesFromStep1);
						query = replaceMarkersInQuery(query, restrictions, limit != null ? (limit - 1) : null);
						res = dbg.command((new OCommandSQL(query))).execute(new Object[0]);
						unexpandedTargetsBW = collectPrgInfoBW(idsSet, res, "programs_Info_backward", limit);
					}
				}
				if (!unexpandedTargetsBW.isEmpty() && markOnlyExpandable) {
					// search for the immediate children of the targets
					query = queryBW.replace("@@@@@EZLEGACY@@@@", " @rid in " + unexpandedTargetsBW);
					query = replaceMarkersInQuery(query, restrictions, limit);
					collectExpandableTargets(query, dbg, unexpandedTargetsBW);
				} else
					unexpandedTargets.addAll(unexpandedTargetsBW);
			}
		}

		// Programs without sid are handled through their proxies
		if (!prgWithoutSid.isEmpty()) {
			L.debug("compute callgraph for programs having sid -1");
			// Proxies are matched on type followed by name, so prgWithoutSid entries must be in
			// that concatenated form.
			query = String.format(
					"select @rid.asString() as proxyRid " + "from ProgramProxy where type.append(name) in %s ",
					prgWithoutSid);
			@SuppressWarnings("unchecked")
			CloseableIterable<OrientElement> queryRes = dbg
					.command(new OCommandSQL(query)).execute(new Object[0]);
			Set<String> proxyRids = new HashSet<String>();
			// Each matched proxy is recorded as an input node of the graph.
			Set<String> inputORIDs = getInputOrids(prjName);
			for (OrientElement elem : queryRes) {
				String proxyRid = elem.getProperty("proxyRid");
				proxyRids.add(proxyRid);
				inputORIDs.add(proxyRid);
			}
			if (!proxyRids.isEmpty()) {
				// If the direction includes backward, only this branch runs, even when forward is
				// also requested. Here the traversal gets the full limit, because no step 1 was
				// done for these proxies.
				if (Direction.doBackward(cgDirection)) {
					if (limit != null && limit == 0) {
						query = commandLimit0.replace("@@@@@EZLEGACY@@@@", " @rid in " + proxyRids.toString());
						res = dbg.command(new OCommandSQL(query)).execute(new Object[0]);
						collectPrgInfo(idsSet, res, "programs_Info_forward", limit);
					} else {
						query = commandBackward1.replace("@@@@@EZLEGACY@@@@", " @rid in " + proxyRids.toString());
						query = replaceMarkersInQuery(query, restrictions, limit);
						res = dbg.command((new OCommandSQL(query))).execute(new Object[0]);
						collectPrgInfoBW(idsSet, res, "programs_Info_backward", limit);
					}
				} else if (Direction.FORWARD.equals(cgDirection)) {
					query = commandLimit0.replace("@@@@@EZLEGACY@@@@", " @rid in " + proxyRids.toString());
					res = dbg.command(new OCommandSQL(query)).execute(new Object[0]);
					collectPrgInfo(idsSet, res, "programs_Info_forward", limit);
				}
			}
		}
		L.debug("program calls computing in : {}ms", (System.currentTimeMillis() - start));
	}

	/**
	 * Each result row yields one entry: the start rid mapped to the call edge rids whose called
	 * proxy name passes the visibility restriction. The row's parallel bracketed lists are split
	 * by position, e.g. "[e1, e2]" and "[p1, p2]" give e1 to p1 and e2 to p2. Returns the called
	 * proxies first met at the limit level, or every start rid when the limit is 0.
	 */
	private Set<String> collectPrgInfo(Set<String> idsSet, Object res, String key, Integer cgLimit) {
		boolean restrictedVisibilityStatus = WorkspacePrefUtils.getPreferenceStore()
				.getBoolean("callgraphRestrictedNodesVisibility");
		String[] cgRestrictions = PreferenceUtils.getCallgraphNamesCheckedRestrictions();
		@SuppressWarnings("unchecked")
		Map<String, List<String>> info = (Map<String, List<String>>) analysis.getContextValue(getKey(prjName, key));
		Set<String> unexpandedTargets = new HashSet<String>();
		if (info == null) {
			info = new LinkedHashMap<String, List<String>>();
			analysis.addContextValue(getKey(prjName, key), info);
		}
		@SuppressWarnings("unchecked")
		CloseableIterable<OrientElement> iter = (CloseableIterable<OrientElement>) res;
		for (OrientElement elem : iter) {
			String proxyRid = elem.getProperty("startRid");

			// count target that must be marked as partially computed because they are not fully
			boolean isLimitLevel = false;
			// Rows from step 1 have level 0 and traversal rows have depth + 2, so with a limit of
			// 3 the marker matches level 4, which is depth 2, the deepest step the while clause
			// lets through.
			Integer level = elem.getProperty("level");
			if (level != null) {
				if (cgLimit != null) {
					// NOTE: 2 * distance till visited is limit-1
					if (level == 2 * (cgLimit - 1))
						isLimitLevel = true;
				}
			}

			List<String> prgCallRids = new ArrayList<String>();
			String endCallRids = elem.getProperty("endCallRids");
			String calledProxies = elem.getProperty("calledProxies");
			String calledProxiesName = elem.getProperty("calledProxiesName");
			if (endCallRids != null) {
				// Strips the enclosing brackets; an empty list "[]" becomes an empty string and
				// adds no calls.
				endCallRids = endCallRids.substring(1, endCallRids.length() - 1);
				calledProxies = calledProxies.substring(1, calledProxies.length() - 1);
				calledProxiesName = calledProxiesName.substring(1, calledProxiesName.length() - 1);
				if (!endCallRids.isEmpty()) {
					String[] callRids = endCallRids.split(",");
					String[] proxyRids = calledProxies.split(",");
					String[] proxysName = calledProxiesName.split(",");
					for (int i = 0; i < callRids.length; i++) {
						String ridStr = callRids[i].trim();
						String calledProxyRid = proxyRids[i].trim();
						String proxyName = proxysName[i].trim();

						boolean doCollectInfo = true;
						// With restricted visibility on, calls to proxies whose names fail the
						// restriction are dropped from both the map and idsSet.
						if (restrictedVisibilityStatus)
							doCollectInfo = Utils.isValidName(proxyName, cgRestrictions);
						if (doCollectInfo) {
							prgCallRids.add(ridStr);
							// The check runs before idsSet.add, so a proxy already reached by
							// another path, or the proxy itself, is not marked as unexpanded.
							if (isLimitLevel)
								if (!idsSet.contains(calledProxyRid) && !proxyRid.equals(calledProxyRid))
									unexpandedTargets.add(calledProxyRid);
							idsSet.add(calledProxyRid);
						}
					}
				}
			}
			// put replaces any earlier list for the same start rid.
			info.put(proxyRid, prgCallRids);
			if (cgLimit != null && cgLimit == 0)
				unexpandedTargets.add(proxyRid);
		}

		// some targets must be added in the info list as they have no forward calls
		for (String id : idsSet) {
			// Every reached proxy gets a key, with an empty list when it had no row of its own, so
			// that leaf nodes are still listed.
			if (!info.containsKey(id))
				info.put(id, new ArrayList<String>());
		}
		return unexpandedTargets;
	}

	/**
	 * The backward counterpart of collectPrgInfo. Each row holds a single call edge, and all
	 * calling proxies listed for it are checked against the same row name. Entries are appended to
	 * any existing list, so repeated runs add to it rather than replace it.
	 */
	private Set<String> collectPrgInfoBW(Set<String> idsSet, Object res, String key, Integer cgLimit) {
		boolean restrictedVisibilityStatus = WorkspacePrefUtils.getPreferenceStore()
				.getBoolean("callgraphRestrictedNodesVisibility");
		String[] cgRestrictions = PreferenceUtils.getCallgraphNamesCheckedRestrictions();
		@SuppressWarnings("unchecked")
		Map<String, List<String>> info = (Map<String, List<String>>) analysis.getContextValue(getKey(prjName, key));
		Set<String> unexpandedTargets = new HashSet<String>();
		if (info == null) {
			info = new LinkedHashMap<String, List<String>>();
			analysis.addContextValue(getKey(prjName, key), info);
		}
		@SuppressWarnings("unchecked")
		CloseableIterable<OrientElement> iter = (CloseableIterable<OrientElement>) res;
		for (OrientElement elem : iter) {
			String proxyRid = elem.getProperty("startRid");

			// count target that must be marked as partially computed because they are not fully
			boolean isLimitLevel = false;
			Integer level = elem.getProperty("level");
			if (level != null) {
				if (cgLimit != null) {
					// NOTE: 2 * distance till visited is limit-1
					if (level == 2 * (cgLimit - 1))
						isLimitLevel = true;
				}
			}

			String endCallRid = elem.getProperty("endCallRids");
			String calledProxies = elem.getProperty("calledProxies");
			String proxyName = elem.getProperty("calledProxiesName");
			// Unwound rows repeat the same start rid, so the list is fetched and grown instead of
			// being replaced.
			List<String> prgCallRids = info.get(proxyRid);
			if (prgCallRids == null) {
				prgCallRids = new ArrayList<String>();
				info.put(proxyRid, prgCallRids);
			}

			if (endCallRid != null) {
				calledProxies = calledProxies.substring(1, calledProxies.length() - 1);
				String[] proxyRids = calledProxies.split(",");
				for (int i = 0; i < proxyRids.length; i++) {

					String calledProxyRid = proxyRids[i].trim();

					boolean doCollectInfo = true;
					if (restrictedVisibilityStatus)
						doCollectInfo = Utils.isValidName(proxyName, cgRestrictions);
					if (doCollectInfo) {
						// The same edge rid is added once for each calling proxy that passes the
						// filter.
						prgCallRids.add(endCallRid);
						if (isLimitLevel)
							if (!idsSet.contains(calledProxyRid) && !proxyRid.equals(calledProxyRid))
								unexpandedTargets.add(calledProxyRid);
						idsSet.add(calledProxyRid);
					}
				}
			}
			// With a limit of 0, every start node counts as partially computed.
			if (cgLimit != null && cgLimit == 0)
				unexpandedTargets.add(proxyRid);
		}

		// some targets must be added in the info list as they have no forward calls
		for (String id : idsSet) {
			if (!info.containsKey(id))
				info.put(id, new ArrayList<String>());
		}
		return unexpandedTargets;
	}

	/**
	 * Turns the proxy ids into program rids and loads usage resources, screen mapping and external
	 * calls for them, unless this is a job call graph. For backward graphs it also records the job
	 * steps that run the programs.
	 */
	@SuppressWarnings("unchecked")
	private void computeResources(Set<Integer> prgBackwardSid, Set<Integer> prgForwardSid, Set<String> prgWithoutSid,
			Set<String> idsSet, Set<String> idsForwSet, SubMonitor pmonitor) {
		SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
		monitor.setTaskName(Messages.getString(CgBuilder.class, "collectingResources.taskName"));
		StringBuilder prgIdsSb;
		if (idsSet.size() > 0) {
			L.debug("all program proxy ids: {}", idsSet);

			// Compute parent program ids of proxies need for retrieving resources
			String commandQuery = String.format("select $prg.@rid.asString() as prgRid, @rid.asString() as proxyRid, sid from ProgramProxy\n"
					+ " let $prg = out('ProxyFor')[0] where @rid in %s ",
					idsSet);
			// The first ProxyFor target of each proxy is its program; proxies without one add no
			// program.
			CloseableIterable<OrientElement> resPrg = dbg
					.command(new OCommandSQL(commandQuery)).execute(new Object[0]);
			Set<String> prgIdsSet = new HashSet<String>();
			for (OrientElement elem : resPrg) {
				String prgRid = elem.getProperty("prgRid");
				if (prgRid != null && !prgRid.isEmpty())
					prgIdsSet.add(prgRid);
				// In a program call graph, proxies of the requested programs, i.e. whose sid is
				// one of the requested sids, become input nodes; sid -1 is excluded.
				if (isPrgCg) {
					Integer sid = elem.getProperty("sid");
					String proxyrid = elem.getProperty("proxyRid");
					if (sid != null && sid != -1 && (prgBackwardSid.contains(sid) || prgForwardSid.contains(sid))) {
						Set<String> inputORIDs = getInputOrids(prjName);
						inputORIDs.add(proxyrid);
					}
				}
			}

			// Compute parent program ids of programs need for retrieving resources
			commandQuery = String.format("select @rid.asString() as prgRid from Program where @rid in %s ", idsSet);
			// The limit-0 branch stores Program rids in idsSet, so those ids are taken as program
			// rids directly.
			resPrg = dbg.command(new OCommandSQL(commandQuery)).execute(new Object[0]);
			for (OrientElement elem : resPrg) {
				String prgRid = elem.getProperty("prgRid");
				if (prgRid != null)
					prgIdsSet.add(prgRid);
			}

			L.debug("all programs ids: {}", prgIdsSet);

			if (!prgIdsSet.isEmpty()) {
				// A single builder string of all program rids is shared by every resource query
				// below.
				prgIdsSb = com.ez.gdb.core.utils.Utils.makeStringBuilder(prgIdsSet);
				if (!isJobCg) {
					long start = System.currentTimeMillis();

					// Special Handling required for Screen CallGraphs
					// Screen Usage Info, IMS MOD Usage Info must be loaded here to avoid resources taken from Program
					// proxies
					if (analysis.hasContextKey("program's rid from screen cg")) {
						// Screen and transaction graphs keep their own program rid lists in the
						// context and load their usage info from those lists, not from prgIdsSb.
						StringBuilder sb = (StringBuilder) analysis.getContextValue("program's rid from screen cg");
						L.debug("For Screen Callgraph, sb is: {}", sb);
						analysis.addAllContextValues(
								GraphUtils.buildResources(prjName, "ScreenUsageInfo", dbg, sb, false, monitor.newChild(10)));
						analysis.addAllContextValues(
								GraphUtils.buildResources(prjName, "IMSMODUsageInfo", dbg, sb, false, monitor.newChild(10)));
					}
					// Transaction Usage Info rids
					else if (analysis.hasContextKey("program's rid from transaction cg")) {
						StringBuilder sb = (StringBuilder) analysis.getContextValue("program's rid from transaction cg");
						L.debug("For Transaction Callgraph, sb is: {}", sb);
						analysis.addAllContextValues(
								GraphUtils.buildResources(prjName, "TranUsageInfo", dbg, sb, false, monitor.newChild(10)));
						analysis.addAllContextValues(GraphUtils.buildResources(prjName, "IMSTransactionUsageInfo", dbg, sb, false,
								monitor.newChild(10)));
					}

					// The viewer-side flags decide which resource labels are loaded. Each checked
					// label expands to the resource type names mapped to it in resourceTypesLbl.
					boolean isCgWithoutResources = (boolean) analysis.getContextValue("graph without resources");
					if (!isCgWithoutResources) {
						List<String> resource = new ArrayList<String>();
						Map<String, Boolean> rStates = (Map<String, Boolean>) analysis
								.getContextValue("graph resources checked or not");
						boolean isChecked;
						for (String lbl : com.ez.mainframe.gui.utils.Utils.resourceTypesLbl.keySet()) {
							isChecked = rStates.get(lbl);
							if (isChecked)
								resource.addAll(com.ez.mainframe.gui.utils.Utils.resourceTypesLbl.get(lbl));
						}
						for (String res : resource) {
							long lstart = System.currentTimeMillis();
							analysis.addAllContextValues(
									GraphUtils.buildResources(prjName, res, dbg, prgIdsSb, false, monitor.newChild(10)));
							L.debug("computing {} in {}ms", res, System.currentTimeMillis() - lstart);
							// Cancelling stops further resource types, but the screen mapping and
							// external-call steps below still run.
							if (monitor.isCanceled())
								break;
						}
					}
					analysis.addAllContextValues(GraphUtils.buildScreenMapping(prjName, dbg, prgIdsSb, monitor.newChild(10)));
					L.debug("computing resources in {}ms", System.currentTimeMillis() - start);
				}

				Set<String> forwPrgIds = new HashSet<String>();
				// Entries of idsForwSet may be Program or ProgramProxy records; a proxy resolves
				// to its first ProxyFor target.
				String cmd = String.format("select if (eval (\"@class='Program'\"), @rid,out('ProxyFor')[0].@rid)" + ".asString() as prgRid from %s ", idsForwSet);
				resPrg = dbg.command(new OCommandSQL(cmd)).execute(new Object[0]);
				for (OrientElement elem : resPrg) {
					String prgRid = elem.getProperty("prgRid");
					if (prgRid != null)
						forwPrgIds.add(prgRid);
				}
				// extCFResourceTypes are searched only from forward-reached programs, while
				// extDAResourceTypes use every program.
				searchAfterExtCalls(dbg, GraphUtils.extCFResourceTypes, com.ez.gdb.core.utils.Utils.makeStringBuilder(forwPrgIds), monitor.newChild(50));
				searchAfterExtCalls(dbg, GraphUtils.extDAResourceTypes, prgIdsSb, monitor.newChild(50));
			}

			// Runs whether or not the program list was empty, because it matches job steps through
			// idsSet.
			if (Direction.doBackward(cgDirection)) {
				long start = System.currentTimeMillis();
				// This pass matches contexts whose proxy's program rid is in idsSet, which covers
				// the Program rids that the limit-0 branch puts there.
				String query = commandJCL.replace("@@@@@SEL@EZLEGACY@@@@", " out.out('ProxyFor')[0] in ");
				processJobs(dbg, query, idsSet);
				// This pass matches contexts whose proxy rid itself is in idsSet.
				String queryWithProxies = commandJCL.replace("@@@@@SEL@EZLEGACY@@@@", " out in ");
				processJobs(dbg, queryWithProxies, idsSet);
				L.debug("computing job resources in {} ms", System.currentTimeMillis() - start);
			}
		}
	}

	/**
	 * Each type gets an equal share of the progress, and each result map is merged into the
	 * analysis context. Cancellation is checked after each type.
	 */
	public void searchAfterExtCalls(OrientBaseGraph dbg, Set<String> extTypes, StringBuilder prgIdsSb,
			IProgressMonitor pmonitor) {
		SubMonitor monitor = SubMonitor.convert(pmonitor, extTypes.size() * 100);
		monitor.setTaskName(Messages.getString(CallGraphJob.class, "userExits.taskName"));
		long start = System.currentTimeMillis();
		for (String res : extTypes) {
			long lstart = System.currentTimeMillis();
			analysis.addAllContextValues(
					GraphUtils.buildExtResources(prjName, res, dbg, prgIdsSb, false, monitor.newChild(100)));
			L.debug("computing {} in {}ms", res, System.currentTimeMillis() - lstart);
			if (monitor.isCanceled())
				break;
		}
		L.debug("computing resources in {}ms", System.currentTimeMillis() - start);
	}

	@SuppressWarnings("unchecked")
	private void processJobs(OrientBaseGraph dbg, String query, Set<String> idsSet) {
		// Fills the id marker left after the selection marker was replaced.
		query = query.replace("@@@@@EZLEGACY@@@@", idsSet.toString());

		CloseableIterable<OrientElement> res = dbg.command(new OCommandSQL(query))
				.execute(new Object[0]);
		// Reuses the list from earlier passes, so the two passes of computeResources accumulate
		// into one list.
		List<String[]> info = (List<String[]>) analysis.getContextValue("JCLStep_Info");
		if (info == null)
			info = new ArrayList<String[]>();
		// A new list is stored only when rows exist; an existing list stays in the context either
		// way.
		if (res != null && res.iterator().hasNext()) {
			for (OrientElement elem : res) {
				String prgProxyRid = elem.getProperty("prgProxyRid");
				String prgRid = elem.getProperty("prgRid");
				String stepsRid = elem.getProperty("steps");
				// Each step rid becomes a pair with the program rid, falling back to the proxy rid
				// when the context has no program rid.
				if (stepsRid != null) {
					stepsRid = stepsRid.substring(1, stepsRid.length() - 1);
					if (!stepsRid.isEmpty()) {
						String[] sRids = stepsRid.split(",");
						for (String stepRid : sRids) {
							if (prgRid != null)
								info.add(new String[] { prgRid, stepRid.trim() });
							else
								info.add(new String[] { prgProxyRid, stepRid.trim() });
						}
					}
				}
			}
			analysis.addContextValue("JCLStep_Info", info);
		}
	}

	/**
	 * Gathers every called proxy rid from the bracketed lists of the step-1 rows. Returns null,
	 * not an empty set, when no row has a non-empty list, so callers check for null first.
	 */
	private Set<String> collectCalledProxies(Object resStep1) {
		Set<String> calledProxies = null;
		@SuppressWarnings("unchecked")
		CloseableIterable<OrientElement> iterStep1 = (CloseableIterable<OrientElement>) resStep1;
		for (OrientElement e1 : iterStep1) {
			String cProxies = e1.getProperty("calledProxies");
			// Two characters or fewer means null, "[]" or shorter, so there is nothing to split.
			if (cProxies == null || cProxies.length() <= 2)
				continue;
			else {
				cProxies = cProxies.substring(1, cProxies.length() - 1);
				String[] proxyRids = cProxies.split(",");
				for (int i = 0; i < proxyRids.length; i++) {
					String calledProxyRid = proxyRids[i].trim();
					if (calledProxies == null)
						calledProxies = new HashSet<String>();
					calledProxies.add(calledProxyRid);
				}
			}
		}
		return calledProxies;
	}

	/**
	 * Replaces the given targets in the shared last-level set with only those the query reports as
	 * still expandable.
	 */
	@SuppressWarnings("unchecked")
	private void collectExpandableTargets(String query, OrientBaseGraph dbg,
			Set<String> unexpandedTgs) {

		Set<String> unexpandedTargets = (HashSet<String>) analysis.getContextValue(
				getKey(prjName, "lastLevelResourcestoMark"));
		if (unexpandedTargets == null) {
			unexpandedTargets = new HashSet<String>();
			analysis.addContextValue(getKey(prjName, "lastLevelResourcestoMark"), unexpandedTargets);
		}
		// Removing first means that a target the query does not return is no longer marked.
		unexpandedTargets.removeAll(unexpandedTgs);

		CloseableIterable<OrientElement> childrenPrg = dbg
				.command(new OCommandSQL(query)).execute(new Object[0]);
		for (OrientElement elem : childrenPrg) {
			unexpandedTargets.add(elem.getProperty("proxyRid"));
		}

		// If the shared set ends up empty, all the given targets are put back, so that something
		// stays marked.
		if (unexpandedTargets.isEmpty())
			unexpandedTargets.addAll(unexpandedTgs);
	}

	/**
	 * For example, a limit of 2 with restrictions R gives " while ($depth <= 2) " and " and (R)".
	 * A null or 0 limit drops the depth clause, and then R is added as " while (R)". Without
	 * restrictions the restriction marker is removed.
	 */
	private String replaceMarkersInQuery(String query, StringBuilder restrictions, Integer limit) {
		boolean hasWhile = false;
		if (limit != null && limit > 0) {
			query = query.replace("@@@@@EZLEGACY@MAXDEPTH@@@@", " while ($depth <= " + 2 * (limit - 1) + ") ");
			hasWhile = true;
		} else
			query = query.replace("@@@@@EZLEGACY@MAXDEPTH@@@@", "");

		if (restrictions != null && restrictions.length() > 0)
			if (hasWhile)
				query = query.replace("@@@@@WHILE@EZLEGACY@@@@", " and (" + restrictions.toString() + ")");
			else
				query = query.replace("@@@@@WHILE@EZLEGACY@@@@", " while (" + restrictions.toString() + ")");
		else
			query = query.replace("@@@@@WHILE@EZLEGACY@@@@", "");
		return query;
	}

	/**
	 * For example, project P and key "CGLIMIT" give "PCGLIMIT"; a null project keeps the bare key.
	 */
	public static String getKey(String prjName, String key) {
		return prjName == null ? key : prjName.concat(key);
	}

	/**
	 * Creates and stores the set on first use, so callers can add to it in place.
	 */
	private Set<String> getInputOrids(String prjName) {
		String key = getKey(prjName, "input orids as string");
		Set<String> inps = analysis.getContextSetValue(key);
		if (inps == null) {
			inps = new HashSet<String>();
			analysis.addContextValue(key, inps);
		}
		return inps;
	}
}
