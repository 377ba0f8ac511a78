/*
 * Collects the selected mainframe assets (CICS and IMS transactions, programs, MQ queues) from an
 * OrientDB graph and expands them into a forward program call graph whose data is left in the
 * shared analysis context. getData must run first: it fills the programs4ODB and programProxy maps
 * and stores the connection settings under "env". buildGraph then reads all three to seed a
 * traversal over ProgramCall and ProxyFor edges, resolves the reached proxies to programs, and
 * hands those programs to GraphUtils and CgBuilder for resources and external calls. Each phase
 * opens its own non-transactional graph and releases it in a finally block. The annotation methods
 * separately manage a listener for annotation events on a canvas.
 */
package com.ez.graphs.viewer.callgraph.programcallgraph;

import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.gdb.core.utils.Utils;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.callgraph.utils.GraphUtils;
import com.ez.mainframe.gui.graphs.AnnotationPartStateManager;
import com.ez.mainframe.gui.graphs.AnnotationStateListener;
import com.ez.mainframe.gui.preferences.PreferenceUtils;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.AbstractSharedAnalysis;
import com.ez.workspace.preferences.WorkspacePrefUtils;
import com.ez.workspace.state.EventType;
import com.ez.workspace.state.StateManager;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;
import com.tinkerpop.blueprints.impls.orient.OrientElement;
import com.tinkerpop.blueprints.impls.orient.OrientVertex;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.interactive.swing.TSSwingCanvas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds call graph from mainframe assets. The programs, MQ, TP and IMS services are linked together based on their relationship
 * in the specific project
 * 
 */
public class MainframeGraphBuilder
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind Systems\n" + "5737-B16\n© Copyright Northwind Systems 2003, 2023.\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
            + "restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";

    private static final Logger L = LoggerFactory.getLogger(MainframeGraphBuilder.class);
    /**
     * Shared context that supplies PROJECT_INFO and receives every result: the env settings, the
     * input ids, the transaction map, the forward program info and the computed resources.
     */
    AbstractSharedAnalysis analysis;
    /**
     * Created lazily by setAnnotationsContext together with the listener below, and disposed and
     * cleared by unsetAnnotationsContext.
     */
    AnnotationPartStateManager    annStateManager;
    AnnotationStateListener       annStateListener;

    /**
     * Singleton through which the annotation listener is registered and unregistered for
     * annotation events.
     */
    StateManager stateManager = StateManager.getInstance();

    /**
     * Project name taken once in the constructor and used by collectPrgInfo for its context key,
     * while getData uses the name passed to it.
     */
    private String projName;

    /**
     * Placeholder in the query texts. getQuery replaces it with a quoted name list, and
     * computePrgCalls replaces it with a sid filter.
     */
    private static final String RID_MARKER = "@@@@@EZLEGACY@@@@";

    /**
     * Program sid to vertex rid string, filled from the selected programs and from the programs
     * that use the selected transactions or queues. buildGraph uses its keys as traversal start
     * sids and its values as program ids.
     */
    private Map<Integer, String> programs4ODB;

    /**
     * Program sid to rid string, filled from selected programs and from TranMapping targets.
     * buildGraph uses its keys as traversal start sids and its values as the initial proxy id set;
     * getData also copies the values into the input ORIDs.
     */
    private Map<Integer, String> programProxy;

    // select trProxies, prgs_calling_trans which inroduce all programs on which the transactions are attached
    // result format: [ @rid, prgSids[], prgRids[] ]
    private static final String cicsTransactions_ODB = 
                                           "select @rid.asString() as trProxyRid,  " +
    										                     "$a.asSet().sid.asString() as prgCallingSid, " +
    										                     "$a.asSet().@rid.asString() as prgCallingRid " +
    										                     " from TranProxy " +
    										                     " let $a=unionall(in('ResourceLink')[bRead = 1],in('ResourceLink')[bRead = 2]).in('UsesTran').in('HasS') " +
    										                     "where name in list(" + RID_MARKER + ")";  


    
    // query getting all root programs
    private static final String prgs_query_ODB = "select @rid as startRid from Program where name in list("+RID_MARKER+")";

    // query getting the IMS transaction proxies and the programs using them
    private static final String ims_trans_query_ODB = 
                                                    "select @rid.asString() as trProxyRid,  " +
                                                    "$a.asSet().sid.asString() as prgCallingSid, " +
                                                    "$a.asSet().@rid.asString() as prgCallingRid " +
                                                    " from IMSTransactionProxy " +
                                                    " let $a=unionall(in('ResourceLink')[bRead = 1],in('ResourceLink')[bRead = 2]).in('UsesIMSTransaction').in('HasS') "+
                                                    "where name in list(" + RID_MARKER + ")";

    // query getting the program proxies linked to MQQueue
    private static final String mqqueue_query_ODB = "select @rid.asString() as mqProxyRid, "
            + " $a.asSet().sid.asString() as prgCallingSid,"
            + " $a.asSet().@rid.asString() as prgCallingRid"
            + " from MQQueueProxy " 
            + " let $a=unionall(in('ResourceLink')[bRead = 1], in('ResourceLink')[bRead = 2])"
            + ".in('UsesMQQ').in('HasS')"
            + " where name in list(" 
            + RID_MARKER 
            + ")";

    // forward traversal of program calls starting from the selected program proxies
    private static final String commandForward="select @rid.asString() as startRid , $a.@rid.asString() as endCallRids, $a.in.@rid.asString() as calledProxies, $a.in.name.asString() as calledProxiesName \n" + 
            " from (traverse out('ProgramCall','ProxyFor') from (select from ProgramProxy where @@@@@EZLEGACY@@@@" + 
            " FETCHPLAN in_*:-2 out_*:-2  " + 
            " )  )  " + 
            "let $a = out('ProxyFor').outE('ProgramCall') \n" + 
            "where @class='ProgramProxy'";

    
    /**
     * Requires PROJECT_INFO to be present in the context as a ProjectInfo; otherwise the cast or
     * getName throws before the builder exists.
     */
    public MainframeGraphBuilder(AbstractSharedAnalysis analysis)
    {
        this.analysis = analysis;
        ProjectInfo pi = (ProjectInfo) analysis.getContextValue("PROJECT_INFO");
        projName = pi.getName();
    }

    /**
     * Gets the selected assets and compute their relations
     *
     * @param projName
     *            - the name of the project
     * @param unexistingProgramNodes
     *            - the program nodes not yet found; found programs are removed from it
     * @param inputsMap
     *            - the selected asset names grouped by asset type
     * @return the collected transactions and queues grouped by asset type
     */
    @SuppressWarnings("rawtypes")
    public Map<Integer, Map> getData(String projName, Map<String,List<TSENode>> unexistingProgramNodes, Map<Integer, Set<String>> inputsMap)
    {
        Properties env = ConnectionUtils.getODBSettings(projName);
        // Stored so that buildGraph can later open a graph with the same settings; buildGraph
        // reads nothing but this entry for them.
        analysis.addContextValue("env", env);
        Set<String> inputORIDs = new HashSet<String>();
        // The set is published before it is filled; the proxy rids are added only after all
        // queries succeed, so readers see it complete once getData returns normally.
        analysis.addContextValue(CgBuilder.getKey(projName, "input orids as string"), inputORIDs);
        // Both maps are replaced on every call, so sids from an earlier selection do not leak into
        // the next buildGraph.
        programs4ODB = new HashMap<Integer, String>();
        programProxy = new HashMap<Integer, String>();
        Map<Integer, Map> result = new HashMap<Integer, Map>();
        OrientBaseGraph dbg = ConnectionUtils.getNoTxGraph(env);
        try
        {
            // Key 14 selects the CICS transaction query, 5 the program query, 20 the IMS
            // transaction query and 81 the MQ queue query. Later steps overwrite map entries with
            // the same sid.
            if (inputsMap.containsKey(14))
            {
                String query = getQuery(inputsMap.get(14), cicsTransactions_ODB);
                result.put(14, getTransactionData(projName, dbg, query));
            }

            if (inputsMap.containsKey(5))
            {
                String query = getQuery(inputsMap.get(5), prgs_query_ODB);
                // Programs add only to programProxy, programs4ODB and unexistingProgramNodes, so no entry is put
                // into the result for key 5.
                getProgramsData(dbg, unexistingProgramNodes, query);
            }
            
            if (inputsMap.containsKey(20))
            {
                String query = getQuery(inputsMap.get(20), ims_trans_query_ODB);
                result.put(20, getTransactionData(projName, dbg, query));
            }
            if (inputsMap.containsKey(81))
            {
                String query = getQuery(inputsMap.get(81), mqqueue_query_ODB);
                result.put(81, getMQQueueData(dbg, query));
            }
        }
        finally
        {
            // Runs even when a query throws, so the connection is always returned; the ORID copy
            // below is then skipped.
            ConnectionUtils.releaseGraph(dbg, env);
            dbg = null;
        }
        inputORIDs.addAll(programProxy.values());
        return result;
    }


    private void getProgramsData(OrientBaseGraph dbg, Map<String,List<TSENode>> unexistingProgramNodes, String query)
    {
        // Each row's startRid holds the Program vertex itself, from which name and sid are read.
        CloseableIterable<OrientElement> res = dbg.command(new OCommandSQL(query)).execute();
        // An empty or null result skips the loop, leaving every requested name in
        // unexistingProgramNodes.
        if (res != null && res.iterator().hasNext())
        {
            for (OrientElement elem : res)
            {
                OrientVertex vertex = elem.getProperty("startRid");
                String prgName = vertex.getProperty("name");
                Integer prgId = vertex.getProperty("sid");
                String proxyRid = vertex.getId().toString();
                // A repeated sid overwrites the earlier rid, keeping one rid per sid.
                programProxy.put(prgId, proxyRid);
                programs4ODB.put(prgId, proxyRid);
                // Removing found names means the map ends up holding only the selected programs
                // that the database lacks.
                unexistingProgramNodes.remove(prgName);
                L.debug("programs: {}", prgName);
            }
        }
        L.debug("unexistingProgramNodes: {}", unexistingProgramNodes);
    }

    
    /**
     * Reads from ODB all information about trasactions and collects in the context the results for processing
     *
     * @param prjName
     *            - the name of the project
     * @param dbg
     *            - the database connection for querying purposes
     * @param query
     *            - the query used to read specific records from database regarding transactions
     * @return the transaction proxy ids by transaction name
     */
    private Map<String, String> getTransactionData(String prjName, OrientBaseGraph dbg, String query)
    {
        // Shared by the CICS and IMS paths, since both queries return the same three columns.
        CloseableIterable<OrientElement> res = dbg.command(new OCommandSQL(query)).execute();
        // The CICS and IMS calls of one getData add to the same map, which drawTranToMappedPrg removes.
        Map<String, List<String>> info = (Map<String, List<String>>) analysis.getContextValue(CgBuilder.getKey(prjName, "Tran map"));
        // The first transaction call of a getData finds no map yet and starts an empty one.
        if (info == null)
        {
            info = new HashMap<String, List<String>>();
        }
        Map<String, String> allTransactions = new HashMap<String, String>();
        if (res != null && res.iterator().hasNext())
        {
            for (OrientElement oe : res)
            {
                String tRid = oe.getProperty("trProxyRid");
                OrientVertex tRidV = dbg.getVertex(tRid);
                String name = tRidV.getProperty("name");
                allTransactions.put(name, tRid);
                // Every transaction is entered with a null value so that it appears as a key even
                // when it has no TranMapping target.
                info.put(tRid, null);
                
                String prgs = oe.getProperty("prgCallingSid");
                String prgsRid = oe.getProperty("prgCallingRid");
                // The set projections come back as bracketed list text. For example "[12, 15]"
                // becomes "12, 15", which splits into "12" and " 15" and is trimmed below; "[]"
                // becomes empty and is skipped.
                prgs = prgs.substring(1, prgs.length() - 1);
                prgsRid = prgsRid.substring(1, prgsRid.length() - 1);
                if(!prgs.isEmpty())
                {
                    String[] prgSids = prgs.split(",");
                    String[] prgRids = prgsRid.split(",");
                    // The sid and rid arrays are paired by index, so the i-th calling sid is
                    // mapped to the i-th calling rid.
                    for(int i = 0; i < prgSids.length; i++)
                    {
                        programs4ODB.put(Integer.valueOf(prgSids[i].trim()), prgRids[i].trim());
                    }
                }
                
                // Only the first TranMapping target is taken, even if the transaction proxy has
                // several.
                Iterator<Vertex> it = tRidV.getVertices(Direction.OUT, new String[]{"TranMapping"}).iterator();
                if (it.hasNext())
                {
                    Vertex mappedPrgProxyV = it.next();
                    
                    Integer prgSid = mappedPrgProxyV.getProperty("sid");
                    String proxyRid = mappedPrgProxyV.getId().toString();
                    programProxy.put(prgSid, proxyRid);
                    // The entry was set to null just above, so a new list is created here for each
                    // transaction row.
                    List<String> list = info.get(tRid);
                    if ( list == null)
                    {
                        list = new ArrayList<String>();
                        info.put(tRid, list);
                    }
                    list.add(proxyRid);
                }
                // The same info map is put under the same key on every iteration. The context
                // therefore ends up holding the full map once the loop finishes, with the
                // transactions of an earlier call of the same getData.
                analysis.addContextValue(CgBuilder.getKey(prjName, "Tran map"), info);
            }
            // Both returns give the same name-to-rid map, which is empty when no rows match; with
            // no rows, the Tran map is not written to the context.
            return allTransactions;
        }
        return allTransactions;
    }

    /**
     * Mirrors getTransactionData for MQ queue proxies but records only the calling programs and
     * the queue names. Its local info map is not placed in the context.
     */
    private Map<String, String> getMQQueueData(OrientBaseGraph dbg, String query)
    {
        Map<String, String> mqqueues = new HashMap<String, String>();
        CloseableIterable<OrientElement> res = dbg.command(new OCommandSQL(query)).execute();
        Map<String, List<String>> info = new HashMap<String, List<String>>();
        for (OrientElement oe : res)
        {
            String mqRid = oe.getProperty("mqProxyRid");
            OrientVertex mqRidV = dbg.getVertex(mqRid);
            String name = mqRidV.getProperty("name");
            // Queue names are keys, so a repeated name keeps the last rid.
            mqqueues.put(name, mqRid);
            info.put(mqRid, null);
            
            String prgs = oe.getProperty("prgCallingSid");
            String prgsRid = oe.getProperty("prgCallingRid");
            // Same bracket stripping as for transactions: "[3, 9]" yields the sids 3 and 9, paired
            // by index with the rids.
            prgs = prgs.substring(1, prgs.length() - 1);
            prgsRid = prgsRid.substring(1, prgsRid.length() - 1);
            if(!prgs.isEmpty())
            {
                String[] prgSids = prgs.split(",");
                String[] prgRids = prgsRid.split(",");
                for(int i = 0; i < prgSids.length; i++)
                {
                    programs4ODB.put(Integer.valueOf(prgSids[i].trim()), prgRids[i].trim());
                    
                }
            }
            
        }
        
        

        return mqqueues;

    }
    
    /**
     * Turns the asset names into a comma-separated list of single-quoted literals for the SQL
     * list() function. For example, A and O'B give 'A', 'O\'B'; an empty collection gives list().
     */
    private String getQuery(Collection<String> inputs, String query)
    {
        StringBuilder sbInfo = new StringBuilder();
        for (String input : inputs)
        {
            if (sbInfo.length() > 0)
            {
                sbInfo.append(", ");
            }
            // escape the literal so that names cannot alter the query
            String escaped = input.replace("\\", "\\\\").replace("'", "\\'");
            sbInfo.append(new StringBuilder("'").append(escaped).append("'").toString());
        }
        // String.replace substitutes every occurrence of the marker, and each of these templates
        // contains it once.
        query = query.replace(RID_MARKER, sbInfo.toString());
        return query;
    }

    /**
     * Build the call graph based on the selection made by the user searching the relations in database
     *
     * @param pmonitor
     */
    public void buildGraph(SubMonitor pmonitor)
    {
        // The monitor is given 100 units; each resource type takes 10 and each external-call
        // search takes 50.
        SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
        monitor.setTaskName(Messages.getString(CallGraphJob.class, "collectingData.taskName"));
        // Null unless getData ran earlier on this analysis.
        Properties env = (Properties) analysis.getContextValue("env");
        
        Set<Integer> prgForwardSid = new HashSet<>();
        Set<String> prgIdsSet = new HashSet<String>();

        // The null checks let buildGraph run before getData; both start sets are then empty and no
        // queries run.
        if (programs4ODB != null)
        {
            //add program sids to be executed the forward traverse
            prgForwardSid.addAll(programs4ODB.keySet());
            prgIdsSet.addAll(programs4ODB.values());
        }
        Set<String> idsSet = new HashSet<String>();
        if (programProxy != null)
        {
            idsSet.addAll(programProxy.values());
            //call for forward traverse
            prgForwardSid.addAll(programProxy.keySet());
        }
        OrientBaseGraph dbg = ConnectionUtils.getNoTxGraph(env);
        try
        {
            // Adds every called proxy rid reached by the forward traversal to idsSet, so the query
            // below covers the selected proxies and all their callees.
            computePrgCalls(dbg, prgForwardSid, idsSet);
            L.debug("all program proxy ids: {}", idsSet);
            if(!idsSet.isEmpty())
            {
                // Formatting the HashSet with %s yields list text such as [#12:3, #12:4], which
                // the SQL in operator accepts. out('ProxyFor')[0] takes the first program behind
                // each proxy.
                String commandQuery = String.format("select out('ProxyFor')[0].@rid.asString() as prgRid, @rid.asString() as proxyRid, out('ProxyFor')[0].sid from ProgramProxy where @rid in %s ", idsSet);
    
                CloseableIterable<OrientElement> resPrg = dbg.command(new OCommandSQL(commandQuery)).execute();
                
                for (OrientElement elem : resPrg)
                {
                    String prgRid = elem.getProperty("prgRid");
                    // Proxies without a ProxyFor edge give a null prgRid and contribute no
                    // program.
                    if(prgRid != null)
                    {
                        prgIdsSet.add(prgRid);
                    }
                }
            }
            
            L.debug("all programs ids: {}", prgIdsSet);
            if (!prgIdsSet.isEmpty())
            {
                StringBuilder prgIdsSb = Utils.makeStringBuilder(prgIdsSet);
                ProjectInfo pi = (ProjectInfo) analysis.getContextValue("PROJECT_INFO");
    
                
                long start = System.currentTimeMillis();
                // Cancellation is checked after each resource type and only stops this loop; the
                // external-call searches below still run.
                for (String res : GraphUtils.resourceTypes)
                {
                    long lstart = System.currentTimeMillis();
                    analysis.addAllContextValues(GraphUtils.buildResources(pi.getName(),
                    		                                               res,
                    		                                               dbg,
                    		                                               prgIdsSb,
                    		                                               false,
                    		                                               monitor.newChild(10)));
                    L.debug("computing {} in {}ms", res, System.currentTimeMillis() - lstart );
                    if (monitor.isCanceled())
                    {
                        break;
                    }
                }
                L.debug("computing resources in {}ms", System.currentTimeMillis() - start);
                // The builder is set up for the forward direction, matching the traversal done in
                // computePrgCalls.
                CgBuilder cgb = new CgBuilder(pi.getName(), dbg, analysis, com.ez.mainframe.model.Direction.FORWARD);
                cgb.searchAfterExtCalls(dbg, GraphUtils.extCFResourceTypes, prgIdsSb, monitor.newChild(50));
                
                cgb.searchAfterExtCalls(dbg, GraphUtils.extDAResourceTypes, prgIdsSb, monitor.newChild(50));
                
            }
        }
        finally
        {
            ConnectionUtils.releaseGraph(dbg, env);
            dbg = null;
        }

        // Marks the monitor complete whether or not all allotted units were consumed.
        monitor.setWorkRemaining(0);
    }

    /**
     * Runs the forward traversal for all start sids and passes the raw result to collectPrgInfo.
     * With no sids, nothing is queried and no forward program info is placed in the context.
     */
    private void computePrgCalls(OrientBaseGraph dbg, Set<Integer> prgForwardSid, Set<String> idsSet )
    {
        long start =System.currentTimeMillis();
        if ( prgForwardSid.size() > 0 )
        {
            // For sids {3, 7} this builds " sid in [3, 7]", which replaces the marker in the
            // ProgramProxy selection of commandForward.
            String replaceForBuilder = new StringBuilder(" sid in ").append(prgForwardSid.toString()).toString();

            String query = commandForward.replace(RID_MARKER, replaceForBuilder);
            L.debug("executed query: {}", query);

            
            long startLocal = System.currentTimeMillis();
            // The result is kept as Object and cast to an iterable of elements in collectPrgInfo.
            Object res = dbg.command(new OCommandSQL(query)).execute();
            L.debug("execute forward query with traverse in: {}ms", System.currentTimeMillis() - startLocal);

        
            collectPrgInfo(idsSet, res);
        }
        L.debug("program calls computing in : {}ms", System.currentTimeMillis()- start);
 
    }

    /**
     * Collects the called proxies of each program proxy, honoring the call graph name restrictions
     */
    private void collectPrgInfo(Set<String> idsSet, Object res)
    {
        // When the restricted-visibility preference is on, each called proxy name is tested
        // against the checked name restrictions. Calls that fail are neither recorded nor added to
        // idsSet.
        boolean restrictedVisibilityStatus = WorkspacePrefUtils.getPreferenceStore().getBoolean("callgraphRestrictedNodesVisibility");
        String[] cgRestrictions = PreferenceUtils.getCallgraphNamesCheckedRestrictions();
        Map<String, List<String>> info = new LinkedHashMap<String, List<String>>();
        // Published before filling; the LinkedHashMap keeps the traversal order of the program
        // proxies.
        analysis.addContextValue(CgBuilder.getKey(projName, "programs_Info_forward"), info);
        for (OrientElement elem : (CloseableIterable<OrientElement>) res)
        {
            String proxyRid = elem.getProperty("startRid");
            List<String> prgCallRids = new ArrayList<>();
            String endCallRids = elem.getProperty("endCallRids");
            String calledProxies = elem.getProperty("calledProxies");
            String calledProxiesName = elem.getProperty("calledProxiesName");
            // A null call list leaves an empty list for this proxy.
            if (endCallRids != null)
            {
                endCallRids = endCallRids.substring(1, endCallRids.length() - 1);
                calledProxies = calledProxies.substring(1, calledProxies.length() - 1);
                calledProxiesName = calledProxiesName.substring(1, calledProxiesName.length() - 1);
                if (!endCallRids.isEmpty())
                {
                    // The three columns are parallel bracketed lists, so index i pairs one
                    // ProgramCall edge rid with the rid and name of the proxy it reaches.
                    String[] callRids = endCallRids.split(",");
                    String[] proxyRids = calledProxies.split(",");
                    String[] proxysName = calledProxiesName.split(",");
                    for (int i = 0; i < callRids.length; i++)
                    {
                        String ridStr = callRids[i].trim();
                        String calledProxyRid = proxyRids[i].trim();
                        String proxyName = proxysName[i].trim();
                        boolean doCollectInfo = true;
                        if(restrictedVisibilityStatus)
                        {
                            doCollectInfo = com.ez.graphs.viewer.odb.utils.Utils.isValidName(proxyName, cgRestrictions);
                        }
                        if(doCollectInfo)
                        {
                            prgCallRids.add(ridStr);
                            idsSet.add(calledProxyRid);
                        }
                        
                    }
                }
            }
            // Each traversed proxy gets an entry, even with no calls; a repeated startRid keeps
            // the last list.
            info.put(proxyRid, prgCallRids);
        }
        // Every proxy in idsSet that was not a traversal row, such as a filtered-in callee, gets
        // an empty list, so each id in the set is a key of the map.
        for (String id : idsSet)
        {
            if (!info.containsKey(id))
            {
                info.put(id, new ArrayList<String>());
            }
        }
        
    }

    public void addAnnotations(CallGraphModel graphModel)
    {
        
    }

    /**
     * The first call creates the manager and listener, binds them to the canvas and registers for
     * annotation events. Later calls only clear the manager and keep the canvas bound first.
     */
    protected void setAnnotationsContext(TSSwingCanvas canvas)
    {
        if (annStateManager == null)
        {
            annStateManager = new AnnotationPartStateManager();
            annStateListener = new AnnotationStateListener(annStateManager);
            annStateManager.setCanvas(canvas);
            EventType evType = EventType.EZANNOTATION_EVENT_TYPE;
            stateManager.register(annStateListener, evType);
        }
        else
        {
            annStateManager.clear();
        }
    }

    /**
     * Unregisters the listener before dropping it, then disposes the manager if one exists, so a
     * later setAnnotationsContext builds and registers fresh ones.
     */
    protected void unsetAnnotationsContext()
    {
        EventType evType = EventType.EZANNOTATION_EVENT_TYPE;
        stateManager.unregister(annStateListener, evType);
        annStateListener = null;
        if (annStateManager != null)
        {
            annStateManager.dispose();
            annStateManager = null;
        }
    }
}
