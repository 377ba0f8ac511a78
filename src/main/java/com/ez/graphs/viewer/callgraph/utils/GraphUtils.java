/*
 * Collects program-to-resource usage rows from an OrientDB graph for call-graph building, and
 * attaches the results to Tom Sawyer drawing elements. The build methods fill SQL templates by
 * replacing two placeholder tokens: the program rid list and, in some templates, the usage class
 * name. They run each query through the graph's command API and pack every row into a String
 * array, stored under a project-scoped key from CgBuilder.getKey. File usages go through extra
 * context and JCL lookups, joined on (ddname proxy, JCL program) pairs. Edge helpers reuse or
 * create an edge per target node and statement type, and record statement rids and legend types.
 * The remaining methods map usage or vertex class names to ExtCallTargetType and rewrite CICS
 * region targets into per-project application targets.
 */
package com.ez.graphs.viewer.callgraph.utils;

import com.ez.cobol.callgraph.nodes.ParagraphNode;
import com.ez.cobol.callgraph.utils.CallgraphEdgeUtils;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.callgraph.programcallgraph.CgBuilder;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.ExtCallLocationType;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.ExtCallTargetType;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.Target;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.UserExitsFromPrg;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.UserExitsToPrj;
import com.ez.internal.utils.Pair;
import com.ez.internal.utils.Triplet;
import com.ez.mainframe.data.callgraph.ResourceLink;
import com.ez.workspace.analysis.graph.model.IGraphEdgeLegendInfo;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;
import com.tinkerpop.blueprints.impls.orient.OrientElement;
import com.tinkerpop.blueprints.impls.orient.OrientExtendedGraph;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class
 */
public class GraphUtils {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Holdings\n5737-B16\n\u00A9 Copyright Example Holdings 2003, 2023.\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
            + "restricted by GSA ADP Schedule Contract with Example Holdings.\n\n";
    /**
     * Logger for the query timing and query text debug lines in buildResources, and for the bRead
     * defaulting warning in getExtCallType.
     */
    private static final Logger L = LoggerFactory.getLogger(GraphUtils.class);

    /**
     * typeIds used to build graphs
     */
    public final static String IMS_SEGMENT_TYPE = "IMSSegmentUsageInfo";
    /**
     * Passed by buildResources to buildIMSResourcesByPCB as the usage name, so the PCB rows land
     * under the key built from "resources_Info_" plus this value.
     */
    public final static String IMS_SEGMENT_BY_PCB_TYPE_USAGE_INFO = "IMSPCBUsageInfo";
    public final static String IMS_MOD_TYPE = "IMSMODUsageInfo";
    public final static String IMS_TRAN_TYPE = "IMSTransactionUsageInfo";
    /**
     * External usage class names: buildExtResources substitutes them into the FROM clause, and
     * getExtCallType(String, Optional) compares against them to choose a target type.
     */
    public final static String EXT_TRAN_USAGE_INFO = "ExtTranUsageInfo";
    public final static String EXT_IMSTRAN_USAGE_INFO = "ExtIMSTranUsageInfo";
    public final static String EXT_SQL_TABLE_USAGE_INFO = "ExtSQLUsageInfo";
    public final static String EXT_PROGRAM_USAGE_INFO = "ExtProgramUsageInfo";
    public final static String EXT_FILE_USAGE_INFO = "ExtFileUsageInfo";
    public final static String EXT_BMS_USAGE_INFO = "ExtBMSUsageInfo";
    public final static String EXT_IMS_MOD_USAGE_INFO = "ExtIMSMODUsageInfo";
    public final static String EXT_IMS_SEG_USAGE_INFO = "ExtIMSSegmentUsageInfo";

    public static final String CHILDREN_GRAPHS = "child_graphs";
    public static final String CG_OTHER_PRJ_ANALYSIS = "continueCG_otherPrj_analysis";
    public static final String RESTRICTION_RESOURCES = "while restrictions resources tag";
    public static final String LASTLEVEL_RESOURCES_TOMARK = "lastLevelResourcestoMark";
    /**
     * Statement typeId values compared as strings in buildIMSResources; when PCB rows are also
     * being built, segment rows carrying either value are left out.
     */
    public final static String IMS_GN_STMT_TYPE = "691";
    public final static String IMS_GNP_STMT_TYPE = "692";

    /**
     * The four CICS region queries share the same join chain from region through list, group and
     * entity links. They differ only in the entity table joined last, the column returned next to
     * CICSName, and the EntityTypeID filter.
     */
    public static final String CICSREG_TR_QUERY = "SELECT MFCICSInfo.CICSName, MFCICSTransaction.TransCode \n" +
            " FROM   MFCICSInfo INNER JOIN \n" +
            " MFCICSList ON MFCICSInfo.CICSID = MFCICSList.CICSID INNER JOIN \n" +
            " MFCICSListVsGroup ON MFCICSList.ListID = MFCICSListVsGroup.ListID INNER JOIN \n" +
            " MFCICSGroup ON MFCICSListVsGroup.GroupID = MFCICSGroup.GroupID INNER JOIN \n" +
            " MFCICSGroupVsEntity ON MFCICSGroup.GroupID = MFCICSGroupVsEntity.GroupID INNER JOIN \n" +
            " MFCICSGroupVsEntityLinks ON MFCICSGroupVsEntity.EntityID = MFCICSGroupVsEntityLinks.EntityID INNER JOIN \n" +
            " MFCICSTransaction ON MFCICSGroupVsEntityLinks.TransID = MFCICSTransaction.TransID \n" +
            " WHERE (MFCICSGroupVsEntity.EntityTypeID = 2) ";

    public static final String CICSREG_PRG_QUERY = "SELECT MFCICSInfo.CICSName, MFCICSProgram.ProgName \n" +
            " FROM   MFCICSInfo INNER JOIN \n" +
            " MFCICSList ON MFCICSInfo.CICSID = MFCICSList.CICSID INNER JOIN \n" +
            " MFCICSListVsGroup ON MFCICSList.ListID = MFCICSListVsGroup.ListID INNER JOIN \n" +
            " MFCICSGroup ON MFCICSListVsGroup.GroupID = MFCICSGroup.GroupID INNER JOIN \n" +
            " MFCICSGroupVsEntity ON MFCICSGroup.GroupID = MFCICSGroupVsEntity.GroupID INNER JOIN \n" +
            " MFCICSGroupVsEntityLinks ON MFCICSGroupVsEntity.EntityID = MFCICSGroupVsEntityLinks.EntityID INNER JOIN \n" +
            " MFCICSProgram ON MFCICSGroupVsEntityLinks.ProgID = MFCICSProgram.ProgID \n" +
            " WHERE (MFCICSGroupVsEntity.EntityTypeID = 1) ";

    public static final String CICSREG_FILE_QUERY = "SELECT MFCICSInfo.CICSName, MFCICSFile.DDName \n" +
            " FROM   MFCICSInfo INNER JOIN \n" +
            " MFCICSList ON MFCICSInfo.CICSID = MFCICSList.CICSID INNER JOIN \n" +
            " MFCICSListVsGroup ON MFCICSList.ListID = MFCICSListVsGroup.ListID INNER JOIN \n" +
            " MFCICSGroup ON MFCICSListVsGroup.GroupID = MFCICSGroup.GroupID INNER JOIN \n" +
            " MFCICSGroupVsEntity ON MFCICSGroup.GroupID = MFCICSGroupVsEntity.GroupID INNER JOIN \n" +
            " MFCICSGroupVsEntityLinks ON MFCICSGroupVsEntity.EntityID = MFCICSGroupVsEntityLinks.EntityID INNER JOIN \n" +
            " MFCICSFile ON MFCICSGroupVsEntityLinks.FileID = MFCICSFile.FileID \n" +
            " WHERE (MFCICSGroupVsEntity.EntityTypeID = 0) ";

    public static final String CICSREG_BMS_QUERY = "SELECT MFCICSInfo.CICSName, MFCICSMap.MapName \n" +
            " FROM   MFCICSInfo INNER JOIN \n" +
            " MFCICSList ON MFCICSInfo.CICSID = MFCICSList.CICSID INNER JOIN \n" +
            " MFCICSListVsGroup ON MFCICSList.ListID = MFCICSListVsGroup.ListID INNER JOIN \n" +
            " MFCICSGroup ON MFCICSListVsGroup.GroupID = MFCICSGroup.GroupID INNER JOIN \n" +
            " MFCICSGroupVsEntity ON MFCICSGroup.GroupID = MFCICSGroupVsEntity.GroupID INNER JOIN \n" +
            " MFCICSGroupVsEntityLinks ON MFCICSGroupVsEntity.EntityID = MFCICSGroupVsEntityLinks.EntityID INNER JOIN \n" +
            " MFCICSMap ON MFCICSGroupVsEntityLinks.MapID = MFCICSMap.MapID \n" +
            " WHERE (MFCICSGroupVsEntity.EntityTypeID = 3) ";

    /**
     * Single quote used to wrap each rid in splitEntries and each qualified target name in
     * translateCICSRegToPrj.
     */
    public static final String QUOTE = "'";

    /**
     * Public, mutable static set filled by an instance initializer of an anonymous HashSet
     * subclass; callers can still add or remove entries at run time.
     */
    public static Set<String> resourceTypes = new HashSet<String>() {
        {
            add("SQLUsageInfo");
            add("TranUsageInfo");
            add("FileUsageInfo");
            add("ScreenUsageInfo");
            add("MQManUsageInfo");
            add("MQQUsageInfo");
            add(IMS_SEGMENT_TYPE);
            add("IMSTerminalUsageInfo");
            add(IMS_TRAN_TYPE);
            add("IMSMqUsageInfo");
            add(IMS_MOD_TYPE);
            add("AdabasFileUsageInfo");
            add("DatacomUsageInfo");
            add("DALUsageInfo");
            add("DBIUsageInfo");
            add("IDMSRecordUsageInfo");
            add("IDMSSetUsageInfo");
        }
    };

    /**
     * External usage classes of the call-flow kind; together with extDAResourceTypes it makes up
     * extResourceTypes.
     */
    public static Set<String> extCFResourceTypes = new HashSet<String>() {
        {
            add(EXT_TRAN_USAGE_INFO);
            add(EXT_IMSTRAN_USAGE_INFO);
            add(EXT_PROGRAM_USAGE_INFO);
        }
    };
    /**
     * External usage classes of the data-access kind, merged into extResourceTypes.
     */
    public static Set<String> extDAResourceTypes = new HashSet<String>() {
        {
            add(EXT_SQL_TABLE_USAGE_INFO);
            add(EXT_FILE_USAGE_INFO);
            add(EXT_BMS_USAGE_INFO);
            add(EXT_IMS_MOD_USAGE_INFO);
            add(EXT_IMS_SEG_USAGE_INFO);
        }
    };

    /**
     * Built when the class initializes, from the two sets above; static fields initialize in
     * textual order, so this field must stay below both of them or addAll would receive null and
     * throw.
     */
    public static Set<String> extResourceTypes = new HashSet<String>() {
        {
            addAll(extCFResourceTypes);
            addAll(extDAResourceTypes);
        }
    };
    /**
     * Generic usage query: RESTYPE is replaced by the usage class, the other token by the program
     * rid list. Only rows with bRead 1 or 2 are kept; the statement is the first vertex on the
     * incoming Uses edge and proxyRid the first vertex on the outgoing ResourceLink edge.
     */
    private static final String commandResource = "select prgRid, $stmt.@rid.asString() as stmtRid, bRead, $stmt.typeId as typeId, $stmt.codeBlockOrdinalNumber as codeBlockOrdinalNumber, out('ResourceLink')[0].@rid.asString() as proxyRid from @@@@@EZLEGACY@RESTYPE@@@@ \n"
            + " let $stmt = in('Uses')[0] \n"
            + " where bRead in [1,2] and prgRid in [@@@@@EZLEGACY@@@@] FETCHPLAN in_*:-2 out_*:-2 ";

    /**
     * Pairs each GenericScreenProxy with the program reached through ScreenMapping then ProxyFor,
     * keeping only screens whose program is in the substituted rid list.
     */
    private static final String commandScrMapping = "select @rid.asString() as scrRid, $p.@rid.asString() as prgRid from GenericScreenProxy\n"
            + "let $p = out('ScreenMapping').out('ProxyFor')[0]\n"
            + "where $p in [@@@@@EZLEGACY@@@@] FETCHPLAN in_*:-2 out_*:-2 ";
    /**
     * External usage query: it has no bRead filter and also returns name, location, location type,
     * type, mapSet and dbName, which buildExtResources packs into its wider rows.
     */
    private static final String commandExtResource = "select prgRid, $stmt.@rid.asString() as stmtRid, $stmt.typeId as typeId, $stmt.codeBlockOrdinalNumber as codeBlockOrdinalNumber, name.asString() as usageName, location, locationType, type, bRead, mapSet, dbName, out('ResourceLink')[0].@rid.asString() as proxyRid from @@@@@EZLEGACY@RESTYPE@@@@ \n"
            + " let $stmt = in('Uses')[0] \n"
            + " where prgRid in [@@@@@EZLEGACY@@@@] FETCHPLAN in_*:-2 out_*:-2 ";

    /**
     * File usage query with a fixed FROM class, so only the rid list token matters. It reaches the
     * statement through the first incoming UsesFile edge and skips statements whose typeId is in
     * the listed set. The ddname proxy is the string form of the first ResourceLink target.
     */
    private static final String commandResourceFile = "select prgRid, out('ResourceLink')[0].asString() as ddNameProxy, @rid.asString() as usage, in('UsesFile').in('HasS').in('ProxyFor').out('InContext').@rid.asString() as pgmCtx, bRead, $stmt.@rid.asString() as stmtRid, bRead, $stmt.typeId as typeId, $stmt.codeBlockOrdinalNumber as codeBlockOrdinalNumber \n"
            + "from FileUsageInfo \n"
            + " let $stmt = in('UsesFile')[0] \n"
            + " where  bRead in [1,2] and prgRid in [@@@@@EZLEGACY@@@@] and in('UsesFile')[0].typeId not in [12,29,122,1819,124,1821,118,1815]";
    /**
     * Lists each program's InContext edges: the in vertex is the context, and jclPgmRid is the
     * first vertex it reaches over ContextOf; limit -1 asks for all rows.
     */
    private static final String commandFileCtx = "select prgRid, in.@rid.asString() as pgmCtx, in.out('ContextOf')[0].@rid.asString() as jclPgmRid \n"
            + "from InContext  where prgRid in [@@@@@EZLEGACY@@@@] limit -1";

    /**
     * Returns one aggregated set of JCL program rids as a bracketed string, which buildResources
     * reads from the first row and passes through splitEntries.
     */
    private static final String commandDataset4 = "select set(in('ProxyFor').out('InContext').out('ContextOf').@rid).asString() as jclpgms from Program where @Rid in [ @@@@@EZLEGACY@@@@]";

    /**
     * Reads ProxyFor edges whose jclPgmRid is in the list: the in vertex is the DD card, the out
     * vertex the ddname proxy, matching the keys built for file usages.
     */
    private static final String commandDataset3 = "select in.asString() as ddcard, out.asString() as ddNameProxy, jclPgmRid from ProxyFor where jclPgmRid in [@@@@@EZLEGACY@@@@]";

    /**
     * IMS segment usage query with a fixed FROM class. physicalIMS follows ResourceLink,
     * IMSProxyOf and IMSSSource, and the statement comes from the first incoming UsesIMSSegment
     * edge.
     */
    private static final String commandResourceIMSSegment = "select prgRid, out('ResourceLink').out('IMSProxyOf').out('IMSSSource').@rid.asString() as physicalIMS,  $stmt.@rid.asString() as stmtRid, bRead, $stmt.typeId as typeId, $stmt.codeBlockOrdinalNumber as codeBlockOrdinalNumber, out('ResourceLink')[0].@rid.asString() as proxyRid   from IMSSegmentUsageInfo \n"
            + " let $stmt = in('UsesIMSSegment')[0] \n"
            + " where bRead in [1,2] and prgRid in [@@@@@EZLEGACY@@@@]";

    /**
     * PCB usage query that keeps only rows with bRead 3; proxyPCB is taken from the ResourceLink
     * targets.
     */
    private static final String commandResourceIMSSegmentByPCB = "select prgRid, $stmt.@rid.asString() as stmtRid, $stmt.typeId as typeId, $stmt.codeBlockOrdinalNumber as codeBlockOrdinalNumber,  bRead, out('ResourceLink').@rid.asString() as proxyPCB from IMSPCBUsageInfo \n"
            + " let $stmt = in('UsesIMSPCB')[0] \n"
            + " where bRead in [3] and prgRid in [@@@@@EZLEGACY@@@@]";

    public final static String UE_MAP = "ue map";

    public final static String PROJECTS_TS_MAP_KEY = "Projects_TS_map";

    public final static String MF_PROJECT_SGS = "mf_projects_sgs";

    /**
     * @param ograph
     * @param sb
     * @param withCB
     * @return
     */
    public static Map<String, Object> buildResources(final String prjName, final String usageInfo, final OrientExtendedGraph ograph, final StringBuilder sb,
            final boolean withCB, final boolean isIMSHierarchical, final IProgressMonitor pmonitor) {
        // The monitor gets 100 ticks but is only checked for cancellation once, before any query
        // runs; a cancelled monitor yields an empty map.
        final SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
        monitor.setTaskName(Messages.getString(GraphUtils.class, "collectingResources.taskName", new String[] { usageInfo }));
        // Per-usage results map from the project-scoped key "resources_Info_<usageInfo>" to a List
        // of String rows. File usages may also add a "resources_Info_Datasets" entry; no rows
        // means no key at all.
        Map<String, Object> results = new HashMap<>();
        String query = null;
        CloseableIterable<OrientElement> res = null;
        if (!monitor.isCanceled()) {
            // Three paths: file usages need the context and dataset join, IMS segments may add PCB
            // rows, and every other class uses the generic template.
            switch (usageInfo) {
            case "FileUsageInfo":
                // sb supplies the contents of the IN list, in the same quoted, comma-joined form
                // that splitEntries builds, e.g. '#12:1','#12:5'.
                query = commandResourceFile.replace("@@@@@EZLEGACY@@@@", sb.toString());
                // commandResourceFile has no RESTYPE token because it names FileUsageInfo itself,
                // so this replace leaves the query as it is.
                query = query.replace("@@@@@EZLEGACY@RESTYPE@@@@", usageInfo);
                res = ograph.command(new OCommandSQL(query)).execute();
                if (res != null && res.iterator().hasNext()) { // has results
                    // context
                    query = commandFileCtx.replace("@@@@@EZLEGACY@@@@", sb.toString());
                    // The context query is only run when the program list has at least one file
                    // usage row.
                    CloseableIterable<OrientElement> ctxRes = ograph.command(new OCommandSQL(query)).execute();
                    // collect the context usage

                    Map<String, Set<String>> pgmCtxs = new HashMap<String, Set<String>>();
                    Map<String, String> jclMap = new HashMap<String, String>();
                    if (ctxRes != null && ctxRes.iterator().hasNext()) {
                        // store the list of all context used.
                        String prgRid, pgmCtx;
                        for (OrientElement elem : ctxRes) {
                            prgRid = elem.getProperty("prgRid");
                            pgmCtx = elem.getProperty("pgmCtx");

                            // Rows without a context are dropped, so their program has no pgmCtxs
                            // entry and its usages fall into the null JCL program branch below.
                            if (pgmCtx != null) {
                                Set<String> ctxSet = pgmCtxs.get(prgRid);
                                if (ctxSet == null) {
                                    ctxSet = new HashSet<>();
                                    pgmCtxs.put(prgRid, ctxSet);
                                }
                                ctxSet.add(pgmCtx);
                                String jclPgmRid = elem.getProperty("jclPgmRid");
                                jclMap.put(pgmCtx, jclPgmRid);
                            }
                        }

                    }

                    // Each info row holds {prgRid, stmtRid, bRead, usageRid, typeId, codeBlock or
                    // null}; unlike the generic branch, the fourth slot is the usage rid rather
                    // than a proxy rid.
                    List<String[]> info = new ArrayList<String[]>();
                    Map<Pair<String, String>, List<String>> usagesByProxyAndJclPgm = new HashMap<>();
                    String usageRid, jclPgmRid = null;
                    // Filled with every usage rid read below; nothing else in this method reads
                    // it.
                    Set<String> usageRids = new HashSet<>();
                    for (OrientElement elem : res) {
                        usageRid = elem.getProperty("usage");
                        String prgRid = elem.getProperty("prgRid");

                        String stmtRid = elem.getProperty("stmtRid");
                        Integer bRead = elem.getProperty("bRead");
                        String typeId = elem.getProperty("typeId");
                        Integer codeBlockOrdinalNumber = elem.getProperty("codeBlockOrdinalNumber");
                        usageRids.add(usageRid);
                        // bRead must be present on every row because toString is called on it;
                        // codeBlockOrdinalNumber is only dereferenced when withCB is true.
                        info.add(new String[] { prgRid, stmtRid, bRead.toString(), usageRid, typeId, (withCB) ? codeBlockOrdinalNumber.toString() : null });
                        String ddnameProxyRid = elem.getProperty("ddNameProxy");
                        // it is possible not to found the ctx for
                        // this pgm id
                        if (pgmCtxs.containsKey(prgRid)) {
                            // multiple ctx can be found for the same progam
                            Set<String> ctxSet = pgmCtxs.get(prgRid);
                            // A usage is recorded once per context. A program with contexts c1 and
                            // c2, belonging to JCL programs j1 and j2, puts the usage under both
                            // (proxy, j1) and (proxy, j2).
                            for (String pgmCtx : ctxSet) {
                                // The context rid is trimmed before the jclMap lookup, while the
                                // keys were stored as read; a context that differs only by
                                // surrounding spaces would find no JCL program and yield null.
                                pgmCtx = pgmCtx.trim();
                                jclPgmRid = jclMap.get(pgmCtx);
                                collectInfoFromJob(usagesByProxyAndJclPgm, usageRid, ddnameProxyRid, jclPgmRid);
                            }
                        } else {
                            // no context found for this program, collect it without a jcl program
                            jclPgmRid = null;
                            // Keyed as (proxy, null); such usages only join with DD cards whose
                            // jclPgmRid is also null.
                            collectInfoFromJob(usagesByProxyAndJclPgm, usageRid, ddnameProxyRid, jclPgmRid);
                        }

                    }
                    // Rows are stored before the dataset lookup, so the usage list is present even
                    // when no DD cards are found.
                    results.put(CgBuilder.getKey(prjName, new StringBuilder("resources_Info_").append(usageInfo).toString()), info);
                    // now lookup for Datasets and qualify
                    // get the referenced job
                    long start = System.currentTimeMillis();
                    String jclPgmsQuery = commandDataset4.replace("@@@@@EZLEGACY@@@@", sb.toString());
                    // start is reset right before the query, so the logged time covers only the
                    // query execution.
                    start = System.currentTimeMillis();
                    CloseableIterable<OrientElement> jclPgms = ograph.command(new OCommandSQL(jclPgmsQuery))
                            .execute();
                    L.debug(new StringBuilder("execute query for jclPgms in ").
                                              append((System.currentTimeMillis() - start)).
                            append(" ms").
                            toString());
                    L.debug(new StringBuilder("executed query: ").
                            append(jclPgmsQuery).
                            toString());

                    // Only the first row is read, since commandDataset4 aggregates all JCL program
                    // rids into one set value.
                    Iterator<OrientElement> iterator = jclPgms.iterator();
                    if (jclPgms != null && iterator.hasNext()) {
                        String jclPGM = iterator.next().getProperty("jclpgms");
                        // "[]" (an empty set) is two characters, so only a non-empty set such as
                        // "[#1:2]" goes on to the DD card query.
                        if (jclPGM.length() > 2) { // two char for [ ]
                            // Turns the bracketed set string into the quoted IN list that
                            // commandDataset3 expects.
                            jclPGM = splitEntries(jclPGM);
                            query = commandDataset3.replace("@@@@@EZLEGACY@@@@", jclPGM);
                            start = System.currentTimeMillis();
                            CloseableIterable<OrientElement> ddcards = ograph.command(new OCommandSQL(query))
                                    .execute();
                            L.debug(new StringBuilder("execute query for ddcards in ").
                                                      append((System.currentTimeMillis() - start)).
                                    append(" ms").
                                    toString());
                            L.debug(new StringBuilder("executed query: ").
                                    append(query).
                                    toString());

                            // The DD cards are grouped with the same (ddname proxy, JCL program)
                            // pair as the usages, so the two maps can be joined key by key.
                            if (ddcards != null && ddcards.iterator().hasNext()) {
                                // key: the ddname proxy and the jcl pgm id, value: the dd cards
                                Map<Pair<String, String>, List<String>> ddcardsByProxyAndJclPgm = new HashMap<Pair<String, String>, List<String>>();
                                String ddcardRid, ddnameProxyRid;
                                for (OrientElement oe : ddcards) {
                                    ddcardRid = oe.getProperty("ddcard");
                                    ddnameProxyRid = oe.getProperty("ddNameProxy");
                                    jclPgmRid = oe.getProperty("jclPgmRid");
                                    collectInfoFromJob(ddcardsByProxyAndJclPgm, ddcardRid, ddnameProxyRid, jclPgmRid);
                                }

                                // Joins the usages (keyed by ddname proxy and JCL program) with
                                // the DD cards found under the same key, giving for each file
                                // usage rid the DD cards it resolves to. Each usage gets its own
                                // list, so appending the DD cards of a further key changes no
                                // other usage's list.
                                Map<String, List<String>> datasets = new HashMap<String, List<String>>();
                                for (Pair<String, String> pair : usagesByProxyAndJclPgm.keySet()) {
                                    // Pairs with no DD cards are skipped, so a usage appears in
                                    // datasets only if at least one of its pairs matched.
                                    if (ddcardsByProxyAndJclPgm.get(pair) != null) {
                                        for (String usage : usagesByProxyAndJclPgm.get(pair)) {
                                            List<String> infoList = datasets.get(usage);
                                            if (infoList == null) {
                                                datasets.put(usage, new ArrayList<String>(ddcardsByProxyAndJclPgm.get(pair)));
                                            } else {
                                                infoList.addAll(ddcardsByProxyAndJclPgm.get(pair));
                                            }
                                        }
                                    }
                                }
                                // The datasets map is only stored when the DD card query returned
                                // rows.
                                results.put(CgBuilder.getKey(prjName, "resources_Info_Datasets"), datasets);
                            }
                        }
                    }
                    // Leaves the switch after the file branch; when the first file query returns
                    // nothing, control reaches the break that follows instead.
                    break;
                }
                break;
            case "IMSSegmentUsageInfo":
                // With code blocks and a hierarchical IMS setup, PCB rows go first under their own
                // key. Segment rows are then built with withPCB set, which drops rows whose typeId
                // equals IMS_GN_STMT_TYPE or IMS_GNP_STMT_TYPE.
                if (withCB && isIMSHierarchical) {//intersept the PCB usage 
                    buildIMSResourcesByPCB(prjName, IMS_SEGMENT_BY_PCB_TYPE_USAGE_INFO, ograph, sb, results);
                    buildIMSResources(prjName, usageInfo, ograph, sb, withCB, true, results);
                    break;
                }
                // Without PCB handling, every segment row is kept.
                buildIMSResources(prjName, usageInfo, ograph, sb, withCB, false, results);
                break;
            default:
                // Any other usage class name is substituted into the FROM clause as is, so its
                // graph class must carry the prgRid, bRead and ResourceLink fields the template
                // reads.
                query = commandResource.replace("@@@@@EZLEGACY@@@@", sb.toString());
                query = query.replace("@@@@@EZLEGACY@RESTYPE@@@@", usageInfo);
                res = ograph.command(new OCommandSQL(query)).execute();
                if (res != null && res.iterator().hasNext()) { // has results
                    List<String[]> info = new ArrayList<String[]>();
                    String prgVId;
                    String stmtRid;
                    Integer bRead;
                    String typeId;
                    Integer codeBlockOrdinalNumber;
                    String proxyRid;
                    for (OrientElement elem : res) {
                        prgVId = elem.getProperty("prgRid");
                        stmtRid = elem.getProperty("stmtRid");
                        bRead = elem.getProperty("bRead");
                        typeId = elem.getProperty("typeId");
                        codeBlockOrdinalNumber = elem.getProperty("codeBlockOrdinalNumber");
                        proxyRid = elem.getProperty("proxyRid");
                        // Generic row layout {prgRid, stmtRid, bRead, proxyRid, typeId, codeBlock
                        // or null}; as in the file branch, bRead must not be null.
                        info.add(new String[] { prgVId, stmtRid, bRead.toString(), proxyRid, typeId, (withCB) ? codeBlockOrdinalNumber.toString() : null });
                    }

                    results.put(CgBuilder.getKey(prjName, new StringBuilder("resources_Info_").append(usageInfo).toString()), info);

                }
                break;
            }

        }

        return results;
    }

    /**
     * builds the resources without the IMS hierarchical PCB usage
     * 
     * @param ograph
     * @param sb
     * @return the resources
     */
    public static Map<String, Object> buildResources(final String prjName, final String usageInfo, final OrientExtendedGraph ograph,
            final StringBuilder sb, boolean withCB,
            final IProgressMonitor pmonitor) {
        // Passes isIMSHierarchical as false, so an IMS segment request through this overload never
        // builds PCB rows.
        return buildResources(prjName, usageInfo, ograph, sb, withCB, false, pmonitor);
    }

    /**
     * Build the resources for the external call(proxy)
     * 
     * @param ograph
     * @param sb
     * @param withCB
     * @param pmonitor
     */
    public static Map<String, Object> buildExtResources(final String prjName, final String usageInfo, final OrientBaseGraph ograph, final StringBuilder prgIdsSb,
            final boolean withCB, final SubMonitor pmonitor) {
        // As in buildResources, cancellation is checked once up front and a cancelled monitor
        // yields an empty map.
        final SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
        monitor.setTaskName(Messages.getString(GraphUtils.class, "collectingResources.ext.taskName", new String[] { usageInfo }));
        Map<String, Object> results = new HashMap<String, Object>();
        String query = null;
        CloseableIterable<OrientElement> res = null;
        if (!monitor.isCanceled()) {
            // Every listed case falls through to default, so any usageInfo, listed or not, runs
            // the same external query with its own class name.
            switch (usageInfo) {
            case EXT_SQL_TABLE_USAGE_INFO:
            case EXT_IMS_SEG_USAGE_INFO:
            case EXT_FILE_USAGE_INFO:
            case EXT_IMS_MOD_USAGE_INFO:
            case EXT_BMS_USAGE_INFO:
            case EXT_PROGRAM_USAGE_INFO:
            case EXT_TRAN_USAGE_INFO:
            default:
                query = commandExtResource.replace("@@@@@EZLEGACY@@@@", prgIdsSb.toString());
                query = query.replace("@@@@@EZLEGACY@RESTYPE@@@@", usageInfo);
                res = ograph.command(new OCommandSQL(query)).execute();
                if (res != null && res.iterator().hasNext()) { // has results
                    List<String[]> info = new ArrayList<String[]>();
                    String prgVId, location, usageName, mapSet, dbName;
                    String stmtRid;
                    Integer bRead;
                    String typeId;
                    Integer codeBlockOrdinalNumber;
                    Integer locationType, type;
                    String proxyRid;
                    for (OrientElement elem : res) {
                        prgVId = elem.getProperty("prgRid");
                        location = elem.getProperty("location");
                        locationType = elem.getProperty("locationType");
                        type = elem.getProperty("type");
                        mapSet = elem.getProperty("mapSet");
                        dbName = elem.getProperty("dbName");

                        stmtRid = elem.getProperty("stmtRid");
                        bRead = elem.getProperty("bRead");
                        typeId = elem.getProperty("typeId");
                        codeBlockOrdinalNumber = elem.getProperty("codeBlockOrdinalNumber");
                        proxyRid = elem.getProperty("proxyRid");
                        usageName = elem.getProperty("usageName");

                        // Eleven-element row: prgRid, stmtRid, proxyRid, typeId, usageName,
                        // location, locationType, type or null, codeBlock or null, bRead, then
                        // mapSet if present, else dbName. locationType and bRead must be non-null
                        // because toString is called on them.
                        info.add(new String[] { prgVId, stmtRid, proxyRid, typeId, usageName, location, locationType.toString(),
                                (type != null) ? type.toString() : null, (withCB) ? codeBlockOrdinalNumber.toString() : null,
                                        bRead.toString(), (mapSet != null) ? mapSet : dbName });
                    }
                    // Stored under "resources_Info_<usageInfo>", the same key pattern as the
                    // internal resources, so internal and external usage lists stay apart only by
                    // their class names.
                    results.put(CgBuilder.getKey(prjName, new StringBuilder("resources_Info_").append(usageInfo).toString()), info);

                }
                break;
            }

        }
        return results;
    }

    /**
     * Runs the segment query and stores seven-element rows; withPCB controls whether the two
     * listed statement type ids are excluded.
     */
    private static void buildIMSResources(final String prjName, String usageInfo, OrientExtendedGraph ograph, StringBuilder sb, boolean withCB,
            boolean withPCB, Map<String, Object> results) {
        String query;
        CloseableIterable<OrientElement> res;
        query = commandResourceIMSSegment.replace("@@@@@EZLEGACY@@@@", sb.toString());
        // commandResourceIMSSegment has no RESTYPE token, so the FROM class stays
        // IMSSegmentUsageInfo whatever usageInfo is passed.
        query = query.replace("@@@@@EZLEGACY@RESTYPE@@@@", usageInfo);
        res = ograph.command(new OCommandSQL(query)).execute();
        if (res != null && res.iterator().hasNext()) { // has results
            List<String[]> info = new ArrayList<String[]>();
            String prgVId, physicalRids;
            String stmtRid;
            Integer bRead;
            String typeId;
            Integer codeBlockOrdinalNumber;
            String proxyRid;
            for (OrientElement elem : res) {
                prgVId = elem.getProperty("prgRid");
                physicalRids = elem.getProperty("physicalIMS");
                stmtRid = elem.getProperty("stmtRid");
                bRead = elem.getProperty("bRead");
                typeId = elem.getProperty("typeId");
                codeBlockOrdinalNumber = elem.getProperty("codeBlockOrdinalNumber");
                proxyRid = elem.getProperty("proxyRid");
                // Compares the typeId string against the two constants; a null typeId never
                // matches, so its row is kept.
                boolean excludeUsage = withPCB && (IMS_GN_STMT_TYPE.equals(typeId) || IMS_GNP_STMT_TYPE.equals(typeId));
                if (!excludeUsage) {
                    // String.valueOf turns a missing code block number into the text "null" rather
                    // than throwing. The seventh element is the physicalIMS string reached from
                    // the segment proxy.
                    info.add(new String[] { prgVId, stmtRid, bRead.toString(), proxyRid, typeId,
                            (withCB) ? String.valueOf(codeBlockOrdinalNumber) : null, physicalRids });
                }
            }

            // The key uses usageInfo, which the only caller passes as IMSSegmentUsageInfo.
            results.put(CgBuilder.getKey(prjName, new StringBuilder("resources_Info_").append(usageInfo).toString()), info);

        }

    }

    /**
     * Stores six-element PCB rows under the key built from usageInfo; unlike the other builders,
     * the code block number is always included.
     */
    private static void buildIMSResourcesByPCB(final String prjName, String usageInfo, OrientExtendedGraph ograph, StringBuilder sb, Map<String, Object> results) {
        String query;
        CloseableIterable<OrientElement> res;
        query = commandResourceIMSSegmentByPCB.replace("@@@@@EZLEGACY@@@@", sb.toString());
        query = query.replace("@@@@@EZLEGACY@RESTYPE@@@@", usageInfo);
        res = ograph.command(new OCommandSQL(query)).execute();
        if (res != null && res.iterator().hasNext()) { // has results
            List<String[]> info = new ArrayList<String[]>();
            String prgVId, pcbProxy;
            String stmtRid;
            Integer bRead;
            String typeId;
            Integer codeBlockOrdinalNumber;
            for (OrientElement elem : res) {
                pcbProxy = elem.getProperty("proxyPCB");
                prgVId = elem.getProperty("prgRid");
                stmtRid = elem.getProperty("stmtRid");
                bRead = elem.getProperty("bRead");
                typeId = elem.getProperty("typeId");
                codeBlockOrdinalNumber = elem.getProperty("codeBlockOrdinalNumber");
                // The fourth slot holds the PCB proxy instead of a resource proxy. String.valueOf
                // makes a null code block the text "null", while a null bRead would throw.
                info.add(new String[] { prgVId, stmtRid, bRead.toString(), pcbProxy, typeId, String.valueOf(codeBlockOrdinalNumber) });
            }

            results.put(CgBuilder.getKey(prjName, new StringBuilder("resources_Info_").append(usageInfo).toString()), info);

        }

    }

    /**
     * build the screen mapping infos
     * 
     * @param ograph
     * @param prgIdsSb
     * @param pmonitor
     * @return
     */
    public static Map<String, Object> buildScreenMapping(final String prjName, final OrientExtendedGraph ograph, final StringBuilder prgIdsSb,
            final IProgressMonitor pmonitor) {
        // Same single cancellation check as the other builders; there is no usage type switch
        // here.
        final SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
        monitor.setTaskName(Messages.getString(GraphUtils.class, "collecting.scrMapp.taskName"));
        Map<String, Object> results = new HashMap<String, Object>();
        String query = null;
        CloseableIterable<OrientElement> res = null;
        if (!monitor.isCanceled()) {
            query = commandScrMapping.replace("@@@@@EZLEGACY@@@@", prgIdsSb.toString());
            res = ograph.command(new OCommandSQL(query)).execute();
            if (res != null && res.iterator().hasNext()) { // has results
                List<String[]> info = new ArrayList<String[]>();
                // The list goes into the results map before it is filled; rows added below reach
                // the caller through the same reference.
                results.put(CgBuilder.getKey(prjName, "generic screen mapp"), info);
                String scrRid;
                String prgVId;
                for (OrientElement elem : res) {
                    prgVId = elem.getProperty("prgRid");
                    scrRid = elem.getProperty("scrRid");
                    // Each row is {prgRid, scrRid}, one per screen proxy mapped to a program in
                    // the list.
                    info.add(new String[] { prgVId, scrRid });
                }
            }
        }

        return results;
    }

    /**
     * Turns a bracketed list into a quoted IN list. "[#12:1, #12:5]" is cut to "#12:1, #12:5",
     * split on commas, and each entry is trimmed and quoted, giving '#12:1','#12:5'. Input without
     * brackets makes substring throw, and "[]" yields a single empty quoted entry.
     */
    public static String splitEntries(String odbresultAsString) {
        StringBuilder sb = new StringBuilder();
        odbresultAsString = odbresultAsString.substring(odbresultAsString.indexOf("[") + 1, odbresultAsString.indexOf("]"));
        String[] entries = odbresultAsString.split(",");
        int size = entries.length;
        for (String entry : entries) {
            sb.append(QUOTE.concat(entry.trim()).concat(QUOTE));
            // size counts down from the entry count, so a comma is written after every entry
            // except the last.
            if (--size > 0) {
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * @param ridsByProxyAndJclPgm
     * @param rid
     * @param ddnameProxyRid
     * @param jclPgmRid
     */
    private static void collectInfoFromJob(Map<Pair<String, String>, List<String>> ridsByProxyAndJclPgm, String rid, String ddnameProxyRid, String jclPgmRid) {
        // Appends rid to the list for the (ddnameProxyRid, jclPgmRid) pair, creating the list on
        // first use. A lookup with a fresh but equal Pair only hits if Pair compares by value;
        // nulls are allowed in either part.
        Pair<String, String> pair = new Pair<String, String>(ddnameProxyRid, jclPgmRid);
        List<String> rids = ridsByProxyAndJclPgm.get(pair);
        if (rids == null) {
            rids = new ArrayList<String>();
            ridsByProxyAndJclPgm.put(pair, rids);
        }
        rids.add(rid);
    }

    public static TSEEdge linkResourceNode(TSEGraphManager graphManager, TSENode prgNode, TSENode node, String stmtRid, String stmtType, Integer bRead) {

        TSENode from = null;
        TSENode to = null;
        // bRead 0 or 2 gives an edge from the program to the resource, and any other value, e.g.
        // 1, gives the reverse direction. A null bRead throws when unboxed.
        if (bRead == 0 || bRead == 2) {
            from = prgNode;
            to = node;
        } else {
            from = node;
            to = prgNode;
        }
        return getOrCreateEdge(graphManager, from, to, stmtRid, stmtType);
    }

    /**
     * @param graphManager
     * @param from
     * @param to
     * @param stmtRid
     * @param stmtType
     * @return
     */
    public static TSEEdge getOrCreateEdge(TSEGraphManager graphManager, TSENode from, TSENode to, String stmtRid, String stmtType) {
        // step one search for edge
        TSEEdge edge = null;
        // Only the out-edges of from are searched; an edge matches when it has the same target and
        // an equal STMT_TYPE. Two different statement types between the same nodes therefore give
        // two parallel edges. stmtType must be non-null.
        List<TSEEdge> outs = from.outEdges();
        for (TSEEdge ed : outs) {
            if (ed.getTargetNode().equals(to) && ed.hasAttribute("STMT_TYPE") && stmtType.equals(ed.getAttributeValue("STMT_TYPE"))) {
                edge = ed;
                break; // we found the edge
            }
        }
        if (edge == null) { // need to create the edge
            // A new edge is created through the manager's edge builder only when no matching one
            // exists.
            edge = graphManager.getEdgeBuilder().addEdge(graphManager, from, to);
            IGraphEdgeLegendInfo edgeType = CallgraphEdgeUtils.getEdgeTypeByStmt(stmtType);
            // Black is kept when CallgraphEdgeUtils has no edge type for the statement, and in
            // that case nothing is added to the legend set.
            TSEColor edgeColor = TSEColor.black; // default
            if (edgeType != null) {
                edgeColor = edgeType.getTSEColor();
                // When the manager has no legend set yet, a new one is stored on it.
                Set<IGraphEdgeLegendInfo> edgeForLegend = (Set<IGraphEdgeLegendInfo>) graphManager
                        .getAttributeValue("edge types set for legend");
                // The legend set is created on first use and shared through the manager attribute,
                // so every later edge type lands in the same set.
                if (edgeForLegend == null) {
                    edgeForLegend = new HashSet<IGraphEdgeLegendInfo>();
                    graphManager.setAttribute("edge types set for legend", edgeForLegend);
                }
                edgeForLegend.add(edgeType);
            }
            // STMT_TYPE set here is what the search above matches on, so later calls with the same
            // type reuse this edge.
            edge.setAttribute("Color", edgeColor);
            edge.setAttribute("STMT_TYPE", stmtType);
            //add for checking the common link in property view when select the edge
            edge.setAttribute("HAS_PROPERTIES_IN_PROPVIEW", true);
        }

        // Runs for both new and reused edges, so an edge accumulates the rids of every statement
        // of its type between the two nodes.
        collectStmtRidForEdge(edge, stmtRid);
        return edge;
    }

    /**
     * @param edge
     * @param stmtRid
     */
    public static void collectStmtRidForEdge(TSEEdge edge, String stmtRid) {
        // A null rid adds nothing; the list is created on first use, and duplicate rids are
        // appended again.
        if (stmtRid != null) {
            List<String> list = (List<String>) edge.getAttributeValue("VERTEX_ID_LIST");
            if (list == null) {
                list = new ArrayList<String>();
                edge.setAttribute("VERTEX_ID_LIST", list);
            }
            list.add(stmtRid);
        }
    }

    /**
     * @param node
     * @param paraName
     * @param ordinalNumber
     * @param isExitParagraph
     * @param referencesNumber
     * @param isProgramExit
     * @param paragraphFallThroughtType
     * @param statementsNumber
     * @param linesNumber
     * @param paragraphTypeLbl
     */
    public static void setPropertiesViewerForParagraphs(TSENode node, String paraName, String ordinalNumber, boolean isExitParagraph, String referencesNumber,
            boolean isProgramExit, String paragraphFallThroughtType, String statementsNumber, String linesNumber, String paragraphTypeLbl) {
        // Wraps the paragraph values into a ParagraphNode and stores it under "Node_Mainframe",
        // replacing any value the node already had.
        ParagraphNode paraNode = new ParagraphNode(paraName, ordinalNumber, isExitParagraph, referencesNumber, isProgramExit,
                paragraphFallThroughtType, statementsNumber, linesNumber, paragraphTypeLbl);
        node.setAttribute("Node_Mainframe", paraNode);
    }

    /**
     * @param prjName
     * @param prgsByPrj
     * @return
     */
    private Triplet<Map<Integer, String>, Map<String, String>, Map<String, String>> getOrCreatePrgsInfoByPrj(String prjName,
            Map<String, Triplet<Map<Integer, String>, Map<String, String>, Map<String, String>>> prgsByPrj) {
        // Instance method: it creates, on first use for a project name, a triplet of three empty
        // maps and registers it. Later calls with the same name return the same triplet.
        Triplet<Map<Integer, String>, Map<String, String>, Map<String, String>> triplet = prgsByPrj.get(prjName);
        if (triplet == null) {
            Map<String, String> forwMap = new HashMap<String, String>();
            Map<String, String> backMap = new HashMap<String, String>();
            Map<Integer, String> pMap = new HashMap<Integer, String>();
            triplet = new Triplet<Map<Integer, String>, Map<String, String>, Map<String, String>>(pMap, forwMap, backMap);
            prgsByPrj.put(prjName, triplet);
        }
        return triplet;
    }

    public static boolean cgToOtherPrj(TSEGraphManager gManager) {
        // True only when the attribute exists and holds Boolean true; a value of another type
        // would throw ClassCastException, and a stored null would throw on unboxing.
        if (gManager.hasAttribute(CG_OTHER_PRJ_ANALYSIS) && (Boolean) gManager.getAttributeValue(CG_OTHER_PRJ_ANALYSIS)) {
            return true;
        }
        return false;
    }

    /**
     * Checks the names in order, and any name not matched, including EXT_PROGRAM_USAGE_INFO,
     * EXT_SQL-unrelated classes and null, ends as PROGRAM. bRead is only read for file usages, but
     * the Optional itself must not be null.
     */
    public static ExtCallTargetType getExtCallType(String usageInfo, Optional<Integer> bRead) {
        if (EXT_TRAN_USAGE_INFO.equals(usageInfo)) {
            return ExtCallTargetType.TRANSACTION;
        }
        if (EXT_IMSTRAN_USAGE_INFO.equals(usageInfo)) {
            return ExtCallTargetType.IMS_TM;
        }
        if (EXT_SQL_TABLE_USAGE_INFO.equals(usageInfo)) {
            return ExtCallTargetType.SQLTABLE;
        }
        if (EXT_BMS_USAGE_INFO.equals(usageInfo)) {
            return ExtCallTargetType.BMS;
        }
        if (EXT_IMS_MOD_USAGE_INFO.equals(usageInfo)) {
            return ExtCallTargetType.IMS_MOD;
        }
        if (EXT_IMS_SEG_USAGE_INFO.equals(usageInfo)) {
            return ExtCallTargetType.IMS_SEGMENT;
        }
        if (EXT_FILE_USAGE_INFO.equals(usageInfo)) {
            // An absent bRead defaults to 1 (read) and logs a warning. Exactly 1 gives
            // FILE_AT_READ; any other value, e.g. 2, gives FILE_AT_WRITE.
            Integer b = bRead.isPresent() ? bRead.get() : 1;
            if (!bRead.isPresent()) {
                L.warn("file access type not specified, consider as default value read corresponding to 1");
            }
            if (b == 1) {
                return ExtCallTargetType.FILE_AT_READ;
            }
            return ExtCallTargetType.FILE_AT_WRITE;
        }
        return ExtCallTargetType.PROGRAM;
    }

    /**
     * Maps an external proxy vertex class to its target type; an unknown class returns null, and a
     * null class throws in the string switch. Files map to plain FILE, not to a read or write
     * variant.
     */
    public static ExtCallTargetType getExtCallType(String vertexClass) {
        ExtCallTargetType type = null;
        switch (vertexClass) {
        case "ExtProgramProxy":
            type = ExtCallTargetType.PROGRAM;
            break;
        case "ExtTranProxy":
            type = ExtCallTargetType.TRANSACTION;
            break;
        case "ExtIMSTranProxy":
            type = ExtCallTargetType.IMS_TM;
            break;
        case "ExtSQLProxy":
            type = ExtCallTargetType.SQLTABLE;
            break;
        case "ExtBMSProxy":
            type = ExtCallTargetType.BMS;
            break;
        case "ExtIMSModProxy":
            type = ExtCallTargetType.IMS_MOD;
            break;
        case "ExtIMSSegment":
            type = ExtCallTargetType.IMS_SEGMENT;
            break;
        case "ExtFileProxy":
            type = ExtCallTargetType.FILE;
            break;
        }
        return type;
    }

    /**
     * compute the access type in creating of file and computing of stmt type between the two edges. Assume the first node is a program
     * 
     * @param fNode the first node
     * @param sNode the second node
     * @param targetType the type of the external call target
     * @return a triplet, where the first element the source, the second the target node after the access type computing based on the targetType, the last one the
     *         stmt type of the edge to create between both
     */
    public static Triplet<TSENode, TSENode, String> computeAccesType(TSENode fNode, TSENode sNode, ExtCallTargetType targetType) {
        // By default the edge runs from the first node, assumed a program, to the second, with the
        // generic external call statement type. FILE_AT_READ swaps the direction so data flows
        // from the file to the program, and FILE_AT_WRITE keeps the direction but uses the write
        // statement type.
        TSENode source = fNode;
        TSENode target = sNode;
        String stmtType = ResourceLink.FAKE_STMT_TYPE_FOR_EXT_CALL_STRING;
        if (ExtCallTargetType.FILE_AT_READ.equals(targetType)) {
            source = sNode;
            target = fNode;
            stmtType = ResourceLink.FAKE_STMT_TYPE_FOR_EXT_CALL_READ_STRING;
        } else if (ExtCallTargetType.FILE_AT_WRITE.equals(targetType)) {
            stmtType = ResourceLink.FAKE_STMT_TYPE_FOR_EXT_CALL_WRITE_STRING;
        }
        return new Triplet<TSENode, TSENode, String>(source, target, stmtType);
    }

    /**
     * translate the partially filed Target to Target to application tag
     * 
     * @param prjName
     * @param ttype
     * @param allCicsReg
     * @param tgtByCicsReg
     * @param localUEByPrj
     * @param ue
     */
    public static void translateCICSRegToPrj(String prjName, ExtCallTargetType ttype,
            Map<ExtCallTargetType, Map<Pair<String, String>, Set<String>>> allCicsReg, Map<Pair<String, String>, Set<String>> tgtByCicsReg,
            Map<String, UserExitsToPrj> localUEByPrj,
            Map<String, Map<String, UserExitsFromPrg>> ue) {
        // Delegates with a null filter, so every project mapped to a region and target is kept.
        translateCICSRegToPrj(prjName, ttype, allCicsReg, tgtByCicsReg, localUEByPrj, ue, null);
    }

    /**
     * translate the partially filed Target to Target to application tag
     * 
     * @param prjName
     * @param ttype
     * @param allCicsReg
     * @param tgtByCicsReg
     * @param localUEByPrj
     * @param ue
     * @param filtredPrj the projects to keep, or null to keep all of them
     */
    public static void translateCICSRegToPrj(String prjName, ExtCallTargetType ttype,
            Map<ExtCallTargetType, Map<Pair<String, String>, Set<String>>> allCicsReg, Map<Pair<String, String>, Set<String>> tgtByCicsReg,
            Map<String, UserExitsToPrj> localUEByPrj,
            Map<String, Map<String, UserExitsFromPrg>> ue, Set<String> filtredPrj) {
        /**
         * <<param1, param2>, prjNames>
         */
        Map<Pair<String, String>, Set<String>> cicsRegByType = getAllCics(ttype, allCicsReg);
        // Nothing changes when no region data exists for this target type; getAllCics may return
        // null.
        if (cicsRegByType != null && !cicsRegByType.isEmpty()) {
            // tgtByCicsReg is updated in place, and only keys it already holds are written, so the
            // keySet being iterated never gains entries.
            for (Pair<String, String> pair : tgtByCicsReg.keySet()) {
                if (cicsRegByType.containsKey(pair)) {
                    Set<String> prjs = cicsRegByType.get(pair);
                    // With a filter, only the projects in both sets are kept; e.g. {A, B} filtered
                    // by {B, C} gives {B}. An empty result leaves that key's earlier value as it
                    // was.
                    if (filtredPrj != null) {
                        Set<String> intersection = new HashSet<>(prjs);
                        intersection.retainAll(filtredPrj);
                        if (intersection != null && !intersection.isEmpty()) {
                            tgtByCicsReg.put(pair, intersection);
                        }
                    } else {
                        tgtByCicsReg.put(pair, prjs);
                    }
                }
            }

            // Only the programs of prjName are processed; a project with no user exits returns
            // after the region sets have been updated.
            Map<String, UserExitsFromPrg> map = ue.get(prjName);
            if (map == null) {
                return;
            }
            String prgRid; // program Rid
            UserExitsFromPrg uec;
            Map<String, Set<Target>> cicsToTgts;
            Iterator<String> currentRegIt;
            String reg;
            Set<Target> tgts;
            Iterator<Target> tgtsIt;
            for (String anEntr : map.keySet()) {
                prgRid = anEntr;
                uec = map.get(prgRid);
                // Targets located in a CICS region, keyed by region name; programs without any are
                // skipped.
                cicsToTgts = uec.getTgts(ttype, ExtCallLocationType.CICSREGION);
                if (cicsToTgts == null || cicsToTgts.isEmpty()) {
                    continue; // loop here
                }
                currentRegIt = cicsToTgts.keySet().iterator();
                while (currentRegIt.hasNext()) {
                    reg = currentRegIt.next();
                    tgts = cicsToTgts.get(reg);
                    tgtsIt = tgts.iterator();
                    while (tgtsIt.hasNext()) {
                        Target t = tgtsIt.next();
                        // Builds the same (region, name) key as the region query rows; for BMS
                        // targets the parent is paired with the region instead of the target name.
                        Pair<String, String> key = new Pair<>(reg, ExtCallTargetType.BMS.equals(t.getTgtType()) ? t.getParent() : t.getName());
                        Set<String> prjs = tgtByCicsReg.get(key);
                        // Targets whose key has no projects are left as they are, with no
                        // application target added.
                        if (prjs == null) {
                            continue;
                        }
                        for (String prj : prjs) {
                            // For each project, a copy located in the application is made,
                            // carrying the original statements, and it is added to the same
                            // program's user exits.
                            Target tt = new Target(t.getName(), ttype, prj, ExtCallLocationType.APPLICATION, t.getParent());
                            tt.updateStmts(t.getStmts());
                            uec.addTarget(tt);
                            // A per-project collector is created on first use and records the
                            // target by its quoted qualified name.
                            UserExitsToPrj ueprj = localUEByPrj.get(prj);
                            if (ueprj == null) {
                                ueprj = new UserExitsToPrj(prj);
                                localUEByPrj.put(prj, ueprj);
                            }
                            ueprj.addTarget(ttype, new StringBuilder(QUOTE).append(t.getQName()).append(QUOTE).toString());

                        }

                    }
                }
            }

        }
    }

    /**
     * get the set of all cics region according the type
     * 
     * @param ttype the type of external call
     * @param allCicsReg the set of all cicsreg specified for each type of area
     * @return
     */
    private static Map<Pair<String, String>, Set<String>> getAllCics(ExtCallTargetType ttype,
            Map<ExtCallTargetType, Map<Pair<String, String>, Set<String>>> allCicsReg) {
        // COBOL and PL/I program targets share the PROGRAM region data, file read and write share
        // FILE, and any other type is looked up directly, which may return null.
        if (ExtCallTargetType.PROGRAM_COBOL.equals(ttype) || ExtCallTargetType.PROGRAM_PLI.equals(ttype)) {
            // call to a program
            return allCicsReg.get(ExtCallTargetType.PROGRAM);
        }
        if (ExtCallTargetType.FILE_AT_READ.equals(ttype) || ExtCallTargetType.FILE_AT_WRITE.equals(ttype)) {
            return allCicsReg.get(ExtCallTargetType.FILE);
        }
        return allCicsReg.get(ttype);
    }

}
