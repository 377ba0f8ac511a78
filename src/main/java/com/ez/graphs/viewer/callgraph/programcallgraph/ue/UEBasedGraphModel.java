/*
 * Resolves a program's external calls (user exits) against the project's OrientDB graph and draws
 * them on a Tom Sawyer call graph. The process methods look up proxies by name, record each
 * name-to-rid pair under NAME_TO_RIDS, and collect program sids, rids and sid-less names for later
 * expansion. Transactions also fill a per-project "Tran map" context value, which
 * drawTranToMappedPrg later removes and draws. buildResources turns queued usage rows into
 * resource nodes, drawCrossPrjEdges links sources across projects, and the "levelMap" filled by
 * setLevel drives createCustomHLayoutCommand. initGraph must run first so that the name map
 * exists.
 */
package com.ez.graphs.viewer.callgraph.programcallgraph.ue;

import com.ez.cobol.callgraph.utils.TSGraphUtils;
import com.ez.ezsource.connection.EZSourceConnection;
import com.ez.ezsource.connection.LockType;
import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.callgraph.programcallgraph.CgBuilder;
import com.ez.graphs.viewer.callgraph.utils.GraphUtils;
import com.ez.graphs.viewer.odb.ui.ResolutionBasedGraphModel;
import com.ez.graphs.viewer.odb.utils.Utils;
import com.ez.graphs.viewer.utils.GraphsErrorLog;
import com.ez.internal.utils.Pair;
import com.ez.internal.utils.ServiceUtils;
import com.ez.internal.utils.Triplet;
import com.ez.mainframe.data.callgraph.ResourceLink;
import com.ez.mainframe.gui.graphs.GraphRestrictionsLegendInfo;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.mainframe.model.StatementNode;
import com.ez.mainframe.projects.info.IMFConnectionService;
import com.ez.mainframe.projects.info.IMFProjectHandler;
import com.ez.mainframe.projects.info.IMFRunnable;
import com.ez.workspace.analysis.AbstractSharedAnalysis;
import com.ez.workspace.analysis.graph.AnalysisGraphManager;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.ez.workspace.utils.LevelObject;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;
import com.tinkerpop.blueprints.impls.orient.OrientElement;
import com.tinkerpop.blueprints.impls.orient.OrientVertex;
import com.tomsawyer.drawing.TSDGraph;
import com.tomsawyer.graph.TSEdge;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.interactive.TSInteractivePreferenceTailor;
import com.tomsawyer.interactive.command.TSCommand;
import com.tomsawyer.interactive.command.editing.TSBaseLayoutWorker;
import com.tomsawyer.interactive.command.editing.TSELayoutCommand;
import com.tomsawyer.interactive.command.editing.TSSwingLayoutWorker;
import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.tomsawyer.service.TSServiceInputData;
import com.tomsawyer.service.layout.TSLayoutInputTailor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * define the base methods for the models used to handle the external references
 */
public abstract class UEBasedGraphModel extends ResolutionBasedGraphModel {
   public static final String COPYRIGHT =
      "\n\nLicensed Materials - Property of IBM\n" +
      "5737-B16\n" +
      "© Copyright IBM Corp. 2003, 2023.\n" +
      "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
      "restricted by GSA ADP Schedule Contract with IBM Corp.\n" +
      "\n";

   private static final Logger L = LoggerFactory.getLogger(UEBasedGraphModel.class);

   /** database graph and properties */
   protected OrientBaseGraph dbg;
   /**
    * Connection settings paired with dbg. getOrientDbg(String) compares the "db" entry with the
    * project's database name to decide whether to reconnect, and dispose releases dbg and env
    * together.
    */
   protected Properties env;
   
   /** reference to analysis **/
   protected AbstractSharedAnalysis analysis;
   
   /** callgraph with external references*/
   protected TSEGraph cg;
   
   /** true if model is used to display cross paths */
   protected boolean used4Cross = false;
   
   /** query to obtain program details, based on program name **/
   private static final String prg_details_query = 
         "select ifnull(out('ProxyFor')[0].@rid, @rid).asString() as proxyRid, name as proxyName, sid, \n " + 
         "if(eval(\"sid = -1\"), type.append(name), null) as pNoSid " +
   "from ProgramProxy where type = ? and name in ?";   
    
   /** query to be used for for searching transactions and related program mapping */ 
   private static final String tran_details_query_all = 
      "select @rid.asString() as tproxyRid, name as tname, ifnull($mp.sid, -1) as sid, \n "
      + "ifnull($mp.out('ProxyFor')[0].@rid, $mp.@rid).asString() as proxyRid,\n "
      + "$mp.name as proxyName,\n "
      + "if(eval(\"$mp.sid = -1\"), $mp.type.append($mp.name), \"null\") as pNoSid "
      + "from TranProxy \n let $mp = out('TranMapping')[0] where name in ";
   
   /** query to be used for for searching only transactions which are mapped to programs */ 
   private static final String tran_details_query = 
      "select out.@rid.asString() as tproxyRid, out.name as tname, ifnull(in.sid, -1) as sid, \n "
      + "ifnull(in.out('ProxyFor')[0].@rid, in.@rid).asString() as proxyRid, in.name as proxyName, \n "
      + "if(eval(\"in.sid = -1\"), in.type.append(in.name), null) as pNoSid "
      + "from TranMapping where out.@class = @@@@@EZLEGACY@@@@ and out.name in ?";
     
   /**
    * Returns each logical file name with the rid of the first vertex its FileUsageInfo links to
    * through ResourceLink. Two usages with the same localName yield two rows.
    */
   private static final String file_details_query = 
        "select localName, out('ResourceLink')[0].@rid.asString() as fproxyRid from FileUsageInfo \n "
      + "where localName in ?";
   
   /**
    * Returns the rid and name of each SQL table proxy whose name is in the bound list.
    */
   private static final String table_details_query = "select @rid.asString() as tproxyRid,  name as tname from SQLTableProxy\n "
      + "where name in ?";
   
   /**
    * Screens are matched by mapSet and name joined with a dash, so targets must already be in that
    * form. For example, map MAP1 in set SET1 is matched as SET1-MAP1.
    */
   private static final String bms_details_query = "select @rid.asString() as sproxyRid, $s as sname from BMSProxy\n let $s = mapSet.append('-').append(name)\n "
      + "where $s in ?";
   
   /**
    * Segments are matched as dbName-name. When the proxy has an IMSProxyOf edge, the rid of its
    * first target is returned instead of the proxy's own rid.
    */
   private static final String ims_sg_details_query = "select if (eval(\"out('IMSProxyOf').size()=0\"), @rid, out('IMSProxyOf')[0].@rid).asString() as sproxyRid, $s as sname " +
      "from IMSSegmentProxy\n let $s = dbName.append('-').append(name)\n "
      + "where $s in ?";
   
   /**
    * Returns the rid and name of each IMSMODProxy whose name is in the bound list.
    */
   private static final String ims_mod_details_query = 
      "select @rid.asString() as sproxyRid, name as sname from IMSMODProxy\n "
    + "where name in ?";   
   
   /** keep track of the processed user exists for which external ref was draw **/
   protected Set<Pair<String, String>> processedUE = new HashSet<>();
      
   /** key for referencing map between name of a resource and it's rid */
   protected static final String NAME_TO_RIDS = "NameToRids Attribute";
   
   /**
    * Edge label from a transaction proxy to its mapped program proxy. buildResources follows it
    * out of transaction vertices, and searchMappBetweenTransactionAndProgram follows it in from
    * program proxies.
    */
   protected static final String TRANSACTION_MAPPING_EDGE = "TranMapping";

   /**
    * Edge label between a transaction proxy and the screen side. drawTranToMappedPrg follows it
    * out of the transaction, and buildResources follows it in from the IMSModProxyOf target.
    */
   protected static final String SCREEN_MAPPING_EDGE = "tranCODE";
   
   /**
    * Node attribute holding a numeric resource kind. Here it is set to 14 for transaction nodes
    * and 20 for IMS transaction nodes.
    */
   protected static final String RESOURCE_TYPE_NODE_ATTR = "resourceType";
   /**
    * Node attribute holding the integer level, written once by setLevel. addResourceNode reads it
    * from the program node to place resources one level further.
    */
   protected static final String LEVEL_NODE_ATTR = "level";
   
   /**key to identify if the node is a program */
   protected static final String PROGRAM_TYPE_NODE_ATTR = "program_type";

   
   /** predefined distance between input programs level and previous or next level */
   private static final double DISTANCE_BETWEEN_INPUTPRGLEVEL_NEXT_OR_PREVIOUS_PRGLEVEL = 200;
   /** predefined distance between program level and previous or next level */
   private static final double DISTANCE_BETWEEN_PRGLEVELS = 100;
   /** distance between program and resource (etc. tables, bms, files, terminal) levels */
   private static final double DISTANCE_BETWEEN_PRGLEVEL_RESLEVEL = 10;
      
   /** input program level */
   protected static LevelObject programLevel = new LevelObject(Integer.valueOf(0));
   /** level for jobs */
   protected static final LevelObject jobsLevel = new LevelObject(Integer.valueOf(-2));
   /** program level */
   protected static LevelObject pgmLevel = new LevelObject(Integer.valueOf(0));
   /** level for transaction*/
   protected static LevelObject transactionLevel = new LevelObject(Integer.valueOf(-2), true);
   
   /** level for screens*/
   protected static final LevelObject screenLevel = new LevelObject(Integer.valueOf(0));
   
   /** level for transaction*/
   protected static final LevelObject transactionBackLevel = new LevelObject(Integer.valueOf(2));
   
   /**
    * Resets per-graph state before the superclass builds. It clears the processed user exits and
    * installs an empty map from project to (name to rid). addToNamesToRid and crossEdgesByTgtType
    * cast and read that map, so they need initGraph to have run.
    */
   @Override
   protected void initGraph() {
      processedUE.clear();
      graphManager.setAttribute(NAME_TO_RIDS, new HashMap<String, Map<String, String>>());
      super.initGraph();
   }
     
   /**
    * Searches the external references<br>
    * for the program rids from callgraph's targets<br>
    * @param prjName : name of the analyzed source project
    * @param uePrj : object which contains all external references
    * @param idsSet : set which will contain all references to mainframe objects nodes RIDS
    * @param prgSids : collection which contains tsgnodes ids fot mainframe programs etc
    * @param prgWithoutSid : container for program names without complete details
    */
   protected void processCFExitsToPrj(String prjName, UserExitsToPrj uePrj, 
         Set<String> idsSet, Set<Integer> prgSids, Set<String> prgWithoutSid) {
      // Transactions go first, and the programs they map to are recorded in processedUE. A program
      // that is also named directly as a target is then not queued again by the program passes.
      processTransactions(ExtCallTargetType.TRANSACTION, prjName, uePrj, idsSet, prgSids, prgWithoutSid);
      
      processTransactions(ExtCallTargetType.IMS_TM, prjName, uePrj, idsSet, prgSids, prgWithoutSid);

      // COBOL and PL/I targets run the same program query, each bound to the program type of its
      // own target kind.
      processPrograms(prjName, uePrj, idsSet, prgSids, prgWithoutSid, ExtCallTargetType.PROGRAM_COBOL);
      
      processPrograms(prjName, uePrj, idsSet, prgSids, prgWithoutSid, ExtCallTargetType.PROGRAM_PLI);
    }
   
   /**
    * retrieve external references related with files/tables/screens
    * @param prjName : name of the analyzed source project
    * @param uePrj : collection which contains all user objects per project
    * @param idsSet : container to put ids
    * @param prgSids : container for complete program names
    * @param prgWithoutSid : container for program names without complete details
    * @param resMap : container for the returned objects
    */
   protected void processDAExitsToPrj(String prjName, UserExitsToPrj uePrj, 
         Set<String> idsSet, Set<Integer> prgSids, Set<String> prgWithoutSid,
         Map<String, String> resMap) {
      // Each helper returns a map keyed by proxy rid. Only files carry a value (the logical file
      // name); the others map to null. A rid returned by a later helper overwrites an earlier
      // entry.
      resMap.putAll(processFiles(prjName, uePrj, idsSet, prgWithoutSid));
      resMap.putAll(processTables(prjName, uePrj, idsSet, prgSids, prgWithoutSid));
      resMap.putAll(processBMS(prjName, uePrj, idsSet, prgSids, prgWithoutSid));
      resMap.putAll(processIMS(prjName, uePrj, idsSet, prgSids, prgWithoutSid));
      resMap.putAll(processIMSSeg(prjName, uePrj, idsSet, prgSids, prgWithoutSid));
   }

   /**
    * Looks up SQL table proxies for the project's SQLTABLE targets and records each name-to-rid
    * pair. The rids are returned as keys with null values. An empty target set skips the query and
    * returns an empty map.
    */
   private Map<String, String> processTables(String prjName, UserExitsToPrj uePrj, 
         Set<String> idsSet, Set<Integer> prgSids, Set<String> prgWithoutSid) {
      Set<String> tableNames = uePrj.getExtCallsByType(ExtCallTargetType.SQLTABLE); 
      Map<String, String> tmap = new HashMap<>();
      if (!tableNames.isEmpty()) {
         // Names are unquoted by toParamValues and bound as one list to the IN parameter.
         CloseableIterable<OrientElement> tqueryRes = 
            dbg.command(new OCommandSQL(table_details_query)).execute(toParamValues(tableNames));
         
         for (OrientElement elem : tqueryRes) {
            String tproxyRid = elem.getProperty("tproxyRid");
            String tname = elem.getProperty("tname");
            addToNamesToRid(prjName, tname, tproxyRid);
            tmap.put(tproxyRid, null);
         }   
         return tmap ;
      }
      return tmap;
   }
   
   /**
    * Same flow as processTables, for IMS_MOD targets queried against IMSMODProxy.
    */
   private Map<String, String> processIMS(String prjName, UserExitsToPrj uePrj, 
         Set<String> idsSet, Set<Integer> prgSids, Set<String> prgWithoutSid) {
      Set<String> screenNames = uePrj.getExtCallsByType(ExtCallTargetType.IMS_MOD); 
      Map<String, String> smap = new HashMap<>();
      if (!screenNames.isEmpty()) {
         CloseableIterable<OrientElement> tqueryRes = 
            dbg.command(new OCommandSQL(ims_mod_details_query)).execute(toParamValues(screenNames));
         
         for (OrientElement elem : tqueryRes) {
            String sproxyRid = elem.getProperty("sproxyRid");
            String sname = elem.getProperty("sname");
            addToNamesToRid(prjName, sname, sproxyRid);
            smap.put(sproxyRid, null);
         }   
         return smap ;
      }
      return smap;
   }
   
   /**
    * Same flow as processTables, for IMS_SEGMENT targets. Because of the query, the recorded rid
    * can be the segment the proxy points to rather than the proxy itself.
    */
   private Map<String, String> processIMSSeg(String prjName, UserExitsToPrj uePrj, 
         Set<String> idsSet, Set<Integer> prgSids, Set<String> prgWithoutSid) {
      Set<String> sgsNames = uePrj.getExtCallsByType(ExtCallTargetType.IMS_SEGMENT); 
      Map<String, String> smap = new HashMap<>();
      if (!sgsNames.isEmpty()) {
         CloseableIterable<OrientElement> tqueryRes = 
            dbg.command(new OCommandSQL(ims_sg_details_query)).execute(toParamValues(sgsNames));
         
         for (OrientElement elem : tqueryRes) {
            String sproxyRid = elem.getProperty("sproxyRid");
            String sname = elem.getProperty("sname");
            addToNamesToRid(prjName, sname, sproxyRid);
            smap.put(sproxyRid, null);
         }   
         return smap ;
      }
      return smap;
   }
   
   /**
    * Same flow as processTables, for BMS targets. The names must be in the mapSet-name form the
    * query builds.
    */
   private Map<String, String> processBMS(String prjName, UserExitsToPrj uePrj, 
         Set<String> idsSet, Set<Integer> prgSids, Set<String> prgWithoutSid) {
      Set<String> screenNames = uePrj.getExtCallsByType(ExtCallTargetType.BMS); 
      Map<String, String> smap = new HashMap<>();
      if (!screenNames.isEmpty()) {
         CloseableIterable<OrientElement> tqueryRes = 
            dbg.command(new OCommandSQL(bms_details_query)).execute(toParamValues(screenNames));
         
         for (OrientElement elem : tqueryRes) {
            String sproxyRid = elem.getProperty("sproxyRid");
            String sname = elem.getProperty("sname");
            addToNamesToRid(prjName, sname, sproxyRid);
            smap.put(sproxyRid, null);
         }   
         return smap ;
      }
      return smap;
   }
   
  /**
   * Merges write and read file targets into one query. Each logical file name is recorded in
   * NAME_TO_RIDS mapped to itself, not to a rid. The returned map is keyed by the ResourceLink
   * target rid, with the logical name as value.
   */
  private Map<String, String> processFiles(String prjName, UserExitsToPrj uePrj, 
        Set<String> idsSet, Set<String> prgWithoutSid) {
     Map<String, String> fmap = new HashMap<>();
     Set<String> fileNames = uePrj.getExtCallsByType(ExtCallTargetType.FILE_AT_WRITE);
     fileNames.addAll(uePrj.getExtCallsByType(ExtCallTargetType.FILE_AT_READ));
     if (!fileNames.isEmpty()) {
        CloseableIterable<OrientElement> fqueryRes = 
              dbg.command(new OCommandSQL(file_details_query)).execute(toParamValues(fileNames));
        for (OrientElement elem : fqueryRes) {
           String localName = elem.getProperty("localName");
           String fproxyRid = elem.getProperty("fproxyRid");
           // Storing the name as its own value makes crossEdgesByTgtType use the logical name
           // itself as the node key for file targets.
           addToNamesToRid(prjName, localName, localName);
           fmap.put(fproxyRid, localName);
        }
        return fmap;
     }
     return fmap;
  }

  /**
   * Strips one pair of matching outer quotes from each name, so IN parameters receive raw names.
   * For example, 'PAYROLL' becomes PAYROLL and "A" becomes A. Null, mismatched quotes or text
   * without outer quotes pass through unchanged, in the set's iteration order.
   */
  private static List<String> toParamValues(Set<String> names) {
     List<String> values = new ArrayList<>(names.size());
     for (String name : names) {
        String value = name;
        // The minimum length of two stops a lone quote character from counting as both opening and
        // closing quote, which would make substring(1, 0) throw.
        if (value != null && value.length() >= 2) {
           char first = value.charAt(0);
           if ((first == '\'' || first == '"') && value.charAt(value.length() - 1) == first) {
              value = value.substring(1, value.length() - 1);
           }
        }
        values.add(value);
     }
     return values;
  }
  
  /**
   * process the transactions
   * @param prjName
   * @param uePrj
   * @param idsSet
   * @param prgSids
   * @param prgWithoutSid
   */
  private void processTransactions(ExtCallTargetType trtype, String prjName, UserExitsToPrj uePrj, 
        Set<String> idsSet, Set<Integer> prgSids, Set<String> prgWithoutSid) {
     // Finds the transactions of the given kind, records their names, queues each mapped program
     // through prepareProgram, and stores transaction rid to mapped program rids in the shared
     // "Tran map". Nothing happens for an empty target set.
     Set<String> tranNames = uePrj.getExtCallsByType(trtype);  
     if (!tranNames.isEmpty()) {
        // The placeholder is replaced with a quoted proxy class so one query serves both kinds.
        // TRANSACTION filters on TranProxy, and any other type, IMS_TM here, filters on
        // IMSTransactionProxy.
        String query = tran_details_query.
           replace("@@@@@EZLEGACY@@@@", 
           ExtCallTargetType.TRANSACTION.equals(trtype) ? "'TranProxy'"
              : "'IMSTransactionProxy'");
        
        CloseableIterable<OrientElement> tqueryRes = 
              dbg.command(new OCommandSQL(query)).execute(toParamValues(tranNames));
        // The map lives in the analysis context under a per-project key. Repeated calls for the
        // same project add to one map, which drawTranToMappedPrg later removes and draws.
        Map<String, List<String>> tranmapp = (Map<String, List<String>>) analysis.getContextValue(CgBuilder.getKey(prjName, "Tran map"));
        if (tranmapp == null) {
           tranmapp = new HashMap<>();
           analysis.addContextValue(CgBuilder.getKey(prjName, "Tran map"), tranmapp);
        }  
        for (OrientElement elem : tqueryRes) {
           String tproxyRid = elem.getProperty("tproxyRid");
           String tname = elem.getProperty("tname");
           addToNamesToRid(prjName, tname, tproxyRid);
           prepareProgram(prjName, elem, idsSet, prgSids, prgWithoutSid);
           String mappedPrg = elem.getProperty("proxyRid");
           // A list is created for every returned transaction, so each one gets a key even when no
           // program rid comes back.
           List<String> list = tranmapp.get(tproxyRid);
           if (list == null) {
              list = new ArrayList<>();
              tranmapp.put(tproxyRid, list);
           }
           if (mappedPrg != null) {
              list.add(mappedPrg);
           }
        }
     }
  }
   
  /**
   * process the programs
   * @param prjName
   * @param uePrj
   * @param idsSet
   * @param prgSids
   * @param prgWithoutSid
   */
  private void processPrograms(String prjName, UserExitsToPrj uePrj, 
        Set<String> idsSet, Set<Integer> prgSids, Set<String> prgWithoutSid, ExtCallTargetType ttype) {
     // Queries program proxies of the target's program type whose names are in the target set, and
     // passes each row to prepareProgram. Nothing is queried for an empty set.
     Set<String> prgNames = uePrj.getExtCallsByType(ttype);
     if (!prgNames.isEmpty()) {
        CloseableIterable<OrientElement> queryRes = 
           dbg.command(new OCommandSQL(prg_details_query)).
              execute(ttype.getPrgType(), toParamValues(prgNames));
        
        for (OrientElement elem : queryRes) {
           prepareProgram(prjName, elem,idsSet, prgSids, prgWithoutSid);
        }
     }
  }
  
  /**
   * it will put the processed program rids to be processed for external calls
   * @param prjName
   * @param elem
   * @param idsSet
   * @param prgSids
   * @param prgWithoutSid
   */
  private void prepareProgram(String prjName, OrientElement elem,
        Set<String> idsSet, Set<Integer> prgSids, Set<String> prgWithoutSid) {
     // Reads a row from the program or transaction query. proxyRid is the ProxyFor target when
     // present, otherwise the proxy itself. sid is -1 for a program without one, and pNoSid then
     // holds the type followed by the name.
     String proxyRid = elem.getProperty("proxyRid");
     String proxyName = elem.getProperty("proxyName");
     Integer pSid = elem.getProperty("sid");
     String pNoSid = elem.getProperty("pNoSid");
     
     // this process should be made for every user exit, because the second part of the pair is either the sid either the name of the program
     Pair<String, String> toProcess = new Pair<>(prjName, pNoSid);
     // A real sid replaces the name as the pair's second part. A program is therefore deduplicated
     // by (project, sid) when it has a sid, and by (project, type plus name) otherwise.
     if (pSid != null && pSid.intValue() != -1) {
        prgSids.add(pSid);
        toProcess.setSecond(pSid.toString());
     }
     if (proxyName != null) {
        addToNamesToRid(prjName, proxyName, proxyRid);
     } else {
        L.debug("transaction not mapped with a program");
     }

     // Only the first occurrence of a pair fills the sets. Sid-less names are wrapped in single
     // quotes, so type T with name P is stored as 'TP'. A row with neither a sid nor a name is
     // never marked as processed and adds nothing.
     if (!processedUE.contains(toProcess)) {            
        L.debug("add from user exit the pair {} ", toProcess);
        boolean add = false;
        if (pSid != null && pSid.intValue() != -1) {
           prgSids.add(pSid);
           add = true;
        } else if (pNoSid != null) {
           prgWithoutSid.add(new StringBuilder("'").append(pNoSid).append("'").toString());
           add = true;
        }
        if (add) {
           processedUE.add(toProcess);
           idsSet.add(proxyRid);
        }        
     } 
  }

  /**
   * Consumes the usage rows queued for this project and usage kind, adding a resource node and a
   * usage edge per row below the program node. Columns are positional: [0] program rid in "TS
   * nodes per project", [1] statement rid, [2] read flag as an integer string, [3] resource vertex
   * rid, [4] statement type. IMS segment rows also use [6], a bracketed list of physical rids.
   */
  protected void buildResources(TSEGraph gr, String prjName,
        String usageInfo, IProgressMonitor pmonitor) {
     SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
     monitor.setTaskName(Messages.getString(UEBasedGraphModel.class,  "loading.resources.graph"));
     
     // The rows are removed from the context, so a second call for the same project and kind finds
     // none and returns at once.
     List<String []> usages = (List<String []>) analysis.removeContextValue(CgBuilder.getKey(
         prjName, "resources_Info_" + usageInfo));
     if (usages == null) {
        return;
     }
     
     Map<String, TSENode> tsNodes = (Map<String, TSENode>) gr.getAttributeValue("TS nodes per project");
     TSENode prgNode;
     String stmtRid;
     String stmtType;
     Integer bRead;
     Vertex usage;
     String usageRid;
     String fileName;
     switch(usageInfo) {
     case "FileUsageInfo" :
        
        // Optional map from a file usage rid to DD card rids. All card rids are resolved in one
        // query to the dataset vertex each maps to via MappedTo, and the results are cached in
        // cacheDD.
        Map<String, List<String>> resDatasets = 
              (Map<String, List<String>>) analysis.removeContextValue(CgBuilder.getKey(prjName, "resources_Info_Datasets"));
        Map<String, Vertex> cacheDD = new HashMap<String, Vertex>();
        if(resDatasets != null) {
           for(List<String> l : resDatasets.values()) {
              for(String r : l) {
                 cacheDD.put(r, null);
              }
           }
           if(!cacheDD.isEmpty()) {
              // The key set's string form, for example [#12:3, #12:4], becomes the FROM target, so
              // the query selects those records directly.
              String q = String.format("select @rid.asString() as dd, out('MappedTo')[0] as dsv from %s ", cacheDD.keySet());
              CloseableIterable<OrientElement> res = dbg.command(new OCommandSQL(q)).execute();
              for(OrientElement oe : res) {
                 String dd = oe.getProperty("dd");
                 Vertex dsv = oe.getProperty("dsv");
                 cacheDD.put(dd, dsv);
              }
           }
        }
        for (String[] info : usages) {
           String prgId = info[0];  
           prgNode = tsNodes.get(prgId);
           stmtRid = info[1];
           bRead = Integer.valueOf(info[2]);
           usage = dbg.getVertex(info[3]);
           usageRid = usage.getId().toString();
           stmtType = info[4];
           fileName= Utils.getTSNodeName(usage);
           
           // Rows whose program node has a "prg type id" equal to either listed value are skipped,
           // and no file node is drawn for them.
           Integer type = (Integer)prgNode.getAttributeValue("prg type id"); 
           if (type != null && (type == 13 || type == 19)) { 
              String physicalName = usage.getProperty("physicalName");
               if (!physicalName.isEmpty()) {
                  fileName = physicalName.concat(fileName);
               }
               continue;
           }
           else {
              // When the usage has DD cards, one node is drawn per card. If a dataset vertex was
              // found, the node is named by the dataset part of its dsid followed by the file
              // name; otherwise the plain usage is drawn. The common single-node path is then
              // skipped.
              if (resDatasets != null && resDatasets.containsKey(usageRid)) {
                 List<String> ddCardRids = resDatasets.get(usageRid);
                 
                 for(String ddcardRid : ddCardRids) {
                    Vertex dsV = cacheDD.get(ddcardRid);
                    
                    if(dsV != null) {
                       String dsid = dsV.getProperty("dsid");
                       Pair<String, String> pair = com.ez.gdb.core.utils.Utils.splitDSid(dsid);
                       String dsWithFileName = pair.getFirst() + fileName ;
                       TSENode dsNode = addResourceNodeWithUsageEdge(gr,
                          prgNode, stmtRid, stmtType, dsV, dsWithFileName, bRead);
                       
                       dsNode.setAttribute("logical file attribute", usage.getProperty("localName"));
                    }
                    else {
                       addResourceNodeWithUsageEdge(gr,
                          prgNode, stmtRid, stmtType, usage, fileName, bRead);
                    }
                 }               
                 continue;
              }
              
              // Without DD cards, the file name may be extended with the physical name before the
              // single node is drawn.
              fileName = addPhysicalNameToFile(usage, fileName);
           }
           
           addResourceNodeWithUsageEdge(gr,prgNode, stmtRid, stmtType, usage, fileName, bRead);
        }        
        cacheDD.clear();
        break;
     case "IMSSegmentUsageInfo":
        for (String[] info : usages) {
           String prgId = info[0];  
           prgNode = tsNodes.get(prgId);
           stmtRid = info[1];
           stmtType = info[4];
           bRead = Integer.valueOf(info[2]);
           Vertex proxy = dbg.getVertex(info[3]);
           String physicalRids = info[6];
           // A physical list longer than two characters, meaning more than an empty "[]", marks
           // the segment as logical.
           boolean isLogical = physicalRids.length() > 2 ? true : false; 
           
           // The node is drawn for the first IMSProxyOf target when there is one, otherwise for
           // the proxy itself.
           Vertex proxyV = ((OrientVertex) proxy).countEdges(Direction.OUT, "IMSProxyOf") > 0 ?
              proxy.getVertices(Direction.OUT, "IMSProxyOf").iterator().next() : proxy;
        
           TSENode node = addResourceNodeWithUsageEdge(gr,
                 prgNode, stmtRid, stmtType, proxyV, null, bRead);
           
           if(isLogical) {
              // The text between the brackets is split on commas. For example, "[#5:1,#5:2]" gives
              // two rids, and each is linked from the logical node by a logical-to-physical edge.
              physicalRids = physicalRids.substring(physicalRids.indexOf("[") + 1, physicalRids.indexOf("]"));
              String[] entries = physicalRids.split(",");
              for(String entrie : entries) {
                 Vertex pproxyV = dbg.getVertex(entrie);
                 Vertex sourceVertex = ((OrientVertex) pproxyV).countEdges(Direction.OUT, "IMSProxyOf") > 0 ?
                    pproxyV.getVertices(Direction.OUT, "IMSProxyOf").iterator().next() : null;             
                 TSENode physicalNode = getOrCreateTSNode(gr, (sourceVertex != null) ? sourceVertex : pproxyV, null, false);
                 GraphUtils.getOrCreateEdge(graphManager,
                       node, physicalNode, null, ResourceLink.FAKE_STMT_TYPE_IMS_LOGIC_TO_PHYSIC_SEGMENT_STRING);
              }
           }          
        }
        break;
     default:
        for (String[] info : usages) {
           String prgId = info[0];  
           prgNode = tsNodes.get(prgId);
           stmtRid = info[1];
           stmtType = info[4];
           bRead = Integer.valueOf(info[2]);
           Vertex proxy = dbg.getVertex(info[3]);
           
           // IMS transaction usages take the same path as CICS transaction usages but get resource
           // type 20 instead of 14.
           boolean isIMSTranUsageInfo = "IMSTransactionUsageInfo".equals(usageInfo);
        
           TSENode resnode = addResourceNodeWithUsageEdge(gr,prgNode, stmtRid, stmtType, proxy, null, bRead);
           
           if("TranUsageInfo".equals(usageInfo) || isIMSTranUsageInfo) {
              
              if(!isIMSTranUsageInfo) {
                 resnode.setAttribute(RESOURCE_TYPE_NODE_ATTR, 14);
              }
              else {
                 resnode.setAttribute(RESOURCE_TYPE_NODE_ATTR, 20);
              }
              
              // Each program mapped through TranMapping is resolved to its ProxyFor target when
              // present. It is linked only if its node is already drawn.
              Iterator<Vertex> it = proxy.getVertices(Direction.OUT, TRANSACTION_MAPPING_EDGE).iterator();
              while(it.hasNext()) {
                 OrientVertex ppV = (OrientVertex) it.next();     
                 String mappedRid = getPrgOrProxyRid(ppV);
                 
                 makeMappedToPrgEdge(resnode, mappedRid);
              }              
           }   
           
           // For IMS MOD usages, the first IMSModProxyOf target is followed back over tranCODE to
           // its first transaction, which receives a screen-to-transaction edge.
           if("IMSMODUsageInfo".equals(usageInfo)) {
              Iterator<Vertex> it = proxy.getVertices(Direction.OUT, "IMSModProxyOf").iterator();
              if(it.hasNext()) {
                 Vertex mflInfo = it.next();
                 Iterator<Vertex> itt = mflInfo.getVertices(Direction.IN, SCREEN_MAPPING_EDGE).iterator();
                 if(itt.hasNext()) {
                    Vertex tranProxy = itt.next();                  
                    makeMappedToTranEdge(resnode, tranProxy);
                 }                         
              }                 
           }
           
        }
     }
  }
  
  /**
   * Returns the rid of the first ProxyFor target, or the vertex's own rid when it has none. A
   * proxy and its resolved program therefore map to the same node key.
   */
  public String getPrgOrProxyRid(Vertex ppV) {
     String mappedRid = ppV.getId().toString();
     if(((OrientVertex) ppV).countEdges(Direction.OUT, "ProxyFor") > 0) {
        Vertex ppVV = ppV.getVertices(Direction.OUT, "ProxyFor").iterator().next();
        mappedRid = ppVV.getId().toString();        
     }     
     return mappedRid;
  }
  
  /**
   * method searches mapp betwen transaction and program. was created mainly for cics analyze 
   * @param proxyVertexRid
   * @param proxyV
   * @param node
   */
  protected void searchMappBetweenTransactionAndProgram(String proxyVertexRid, Vertex proxyV, TSENode node) {
     // For a vertex that is not a ProgramProxy, this switches to the first proxy pointing at it
     // via ProxyFor that has incoming TranMapping edges, and keeps proxyVertexRid as the program
     // key. For a ProgramProxy, the key is its resolved rid. Each transaction mapped to the chosen
     // vertex is drawn one level past node and linked to the program.
     Vertex proxyVV = proxyV; 
     String mappedRid = proxyVertexRid;
     if(!proxyV.getProperty("@class").equals("ProgramProxy")) {
        Iterable<Vertex> itProxys = proxyV.getVertices(Direction.IN, "ProxyFor");
        for(Vertex itProxy : itProxys) {
           if(((OrientVertex) itProxy).countEdges(Direction.IN, TRANSACTION_MAPPING_EDGE) > 0) {
              proxyVV = itProxy;
              break;
           }
        }  
     }
     else {
        //THE PROXYVV IS A PROGRAM OR PROXY 
        mappedRid = getPrgOrProxyRid(proxyV);        
     }
     Iterable<Vertex> it = proxyVV.getVertices(Direction.IN, TRANSACTION_MAPPING_EDGE);
     for(Vertex tranV : it) {
        TSENode tranNode = addResourceNode(tranV, node, null);  
        tranNode.setAttribute(RESOURCE_TYPE_NODE_ATTR, 14);
        makeMappedToPrgEdge(tranNode, mappedRid);                      
     }  
  }
  
  private TSENode addResourceNodeWithUsageEdge(TSEGraph gr, TSENode prgNode, String stmtRid, String stmtType, 
                                               Vertex resV, String fileName, Integer bRead) {
     // The resource node is created or reused at the level after the program's, then tied to the
     // program by a statement edge carrying the read flag.
     TSENode node = addResourceNode(resV, prgNode, fileName);                  
     GraphUtils.linkResourceNode(graphManager, prgNode, node, stmtRid, stmtType, bRead);
     return node;
  }
  
  /**
   * Places the resource one level past its program; for example, a program at level 0 gives level
   * 1, flagged as a resources level. The program node must already carry LEVEL_NODE_ATTR, because
   * unboxing a missing value in lvl += 1 throws.
   */
  protected TSENode addResourceNode(Vertex resV, TSENode prgNode, String fileName) {
     Integer lvl = ((Integer) prgNode.getAttributeValue(LEVEL_NODE_ATTR));
     lvl +=1;
     return getOrCreateTSNode(resV, fileName, false, new LevelObject(lvl, true));
  }
  
  /**
   * get info about transactions mapped and draw corresponding edges
   * @param prjName
   */
  protected void drawTranToMappedPrg(String prjName) {
    // Consumes the per-project "Tran map". Mapped transactions are placed on transactionLevel and
    // linked to each program node. A transaction with a null list goes on transactionBackLevel; if
    // it has a tranCODE edge, its screen is placed on screenLevel and linked to it.
    Map<String, List<String>> tranInfo = 
       (Map<String, List<String>>) analysis.removeContextValue(CgBuilder.getKey(prjName, "Tran map"));
    if (tranInfo != null) {
       // for all found transactions
       for (String trRid : tranInfo.keySet()) {
          List<String> mappedPrg = tranInfo.get(trRid);
          if (mappedPrg != null) {
             // get node having rid
             TSENode tranNode = getOrCreateTSNode(dbg.getVertex(trRid), null, false, transactionLevel);
             // draw the relations for each mapped program
             for (String mappedProxyRid : mappedPrg) {
                L.debug("transaction is mapped with program {}", mappedProxyRid);
                makeMappedToPrgEdge(tranNode, mappedProxyRid);
             }
          }
          else {
             // if transaction rid is mapped with nothing, check if has screen, also 
             OrientVertex tranProxy = dbg.getVertex(trRid);
             
             getOrCreateTSNode(tranProxy, null, false, transactionBackLevel);
             
             Iterator<Vertex> itt = tranProxy.getVertices(Direction.OUT, SCREEN_MAPPING_EDGE).iterator();
             if(itt.hasNext()) {
                Vertex screenV = itt.next().getVertices(Direction.IN, "IMSModProxyOf").iterator().next();
                TSENode resnode = getOrCreateTSNode(dbg.getVertex(screenV), null, false, screenLevel);                  
                makeMappedToTranEdge(resnode, tranProxy);                   
             }
          }
       }
    }
   }

   /**
    * draw the edge between a transaction/screen node and the node of its mapped program
    *
    * @param tranNode
    * @param mappedProxyRid
    * @param edgeType 
    */
   protected void makeMappedToPrgEdge(TSENode tranNode, String mappedProxyRid, String... edgeType) {
      // Links a transaction or screen node to the program node keyed by mappedProxyRid in cg's "TS
      // nodes per project". If that program is not drawn, nothing is added. The optional edgeType
      // replaces the default transaction-to-program statement type. A StatementNode of that type
      // is attached only the first time the edge is seen.
      L.debug("transaction/screen {} is mapped with program proxy rid {}", tranNode.getName(), mappedProxyRid);
      // verify if user exit target is already draw
      Map<String, TSENode> tsNodes = (Map<String, TSENode>) cg.getAttributeValue("TS nodes per project");
                
      TSENode mappedPrgNode = tsNodes.get(mappedProxyRid); 
      if (mappedPrgNode == null) {
         L.warn("ts node for mapped program not found");
         return;
      } 
      
      // A null or empty varargs array falls back to the default type; only the first extra
      // argument is used.
      String fakeStmtType = (edgeType != null && edgeType.length > 0 ? edgeType[0] : ResourceLink.FAKE_STMT_TYPE_FOR_TRANSACTION_TO_MAPPED_PRG_STRING);
      TSEdge mappedEdge = GraphUtils.getOrCreateEdge(graphManager,
                             tranNode, mappedPrgNode, null, fakeStmtType);
      if (!mappedEdge.hasAttribute("Statement Node_Mainframe")) {
         StatementNode sn = new StatementNode(fakeStmtType);
         mappedEdge.setAttribute("Statement Node_Mainframe", sn);
      }    
   }
   
   /**
    * Unlike program links, a missing transaction node is created in cg instead of being skipped.
    * The edge and its StatementNode use the MOD-to-transaction statement type.
    */
   protected void makeMappedToTranEdge(TSENode resnode, Vertex tranProxy) {
      String tranRid = tranProxy.getId().toString();
      Map<String, TSENode> tsNodes = (Map<String, TSENode>) cg.getAttributeValue("TS nodes per project");
      TSENode mappTranNode = tsNodes.get(tranRid);
      if(mappTranNode == null) {
         L.warn("ts node for mapped transaction not found");
         mappTranNode = getOrCreateTSNode(cg, tranProxy, null, false);           
      }
      
      TSEdge mappedEdge = GraphUtils.getOrCreateEdge(graphManager, resnode, mappTranNode, 
         null, ResourceLink.FAKE_STMT_TYPE_IMS_MID_MOD_TO_TRANSACTION_STRING);
      
      if (!mappedEdge.hasAttribute("Statement Node_Mainframe")) {
         StatementNode sn = new StatementNode(ResourceLink.FAKE_STMT_TYPE_IMS_MID_MOD_TO_TRANSACTION_STRING);
         mappedEdge.setAttribute("Statement Node_Mainframe", sn);
      }
   }
   
  /**
   * add new node if not exists and set the attributes and UI of the node
   * @param proxyV : vertice with info
   * @return
   */
     protected TSENode getOrCreateTSNode(Vertex proxyV, String fileName, boolean isPrg, LevelObject lvlObj) {
        // set of resources which are not expanded
        Set<String> undexpandedResources = (HashSet<String>) analysis.getContextValue(
          CgBuilder.getKey(ezsourcePrj.getName(), "lastLevelResourcestoMark"));
  
        // Creates or reuses the node through the superclass on cg, then flags it from analysis
        // context values. A program can be flagged as restricted by name pattern. A node can be
        // flagged as not yet expanded, which adds the limit legend entry unless a name restriction
        // applies. A node can also be flagged as an analysis input. UI and level are set last.
        String[] restrictions = (String[]) analysis.getContextValue("while restrictions resources tag");

        TSENode node = super.getOrCreateTSNode(cg, proxyV, fileName, isPrg);
          
        if (isPrg) {  
           node.setAttribute("prg_name", node.getName());
           node.setAttribute(PROGRAM_TYPE_NODE_ATTR, Boolean.TRUE);
        }
          
          // set input info if analysis is started with inputs
          Set<String> inputRids = (Set<String>) analysis.getContextSetValue(
                CgBuilder.getKey(ezsourcePrj.getName(), "input orids as string"));
          
          // obtain the rid of the proxy vertex
          String rid = proxyV.getId().toString();
          
          boolean isRestrictedbyName = checkRestrictionByName(node.getText(), isPrg, restrictions); 
          if (isRestrictedbyName) {
             node.setAttribute("node with restrictions, in callgraph ", Boolean.TRUE);
          }
          if (undexpandedResources != null && undexpandedResources.contains(rid)) {
             node.setAttribute("node is not expanded, but can be expanded, in callgraph", Boolean.TRUE);
             if (!isRestrictedbyName) {
                restrictionTypesSetForLegend.add(GraphRestrictionsLegendInfo.LIMIT_RESTRICTION);
             }             
          }
          // Input marking is skipped for cross-path graphs, whether signalled by isSrvCross or by
          // used4Cross.
          if (!isSrvCross && inputRids != null && inputRids.contains(rid) && !isUsed4Cross()) {
             node.setAttribute("node is input for callgraph", Boolean.TRUE);
          } 
     
          setNodeUI(node);
          // setLevel keeps the first level a node receives, so later calls with another
          // LevelObject do not move a reused node.
          setLevel(node, isPrg, lvlObj);
          return node;
       }
  
   /**
    * Registers a node once in cg's "levelMap" under its LevelObject and stores the integer level.
    * A node that already has a level keeps it. A null lvlObj becomes level 0 with isPrg as its
    * flag. cg must already carry the levelMap attribute.
    */
   protected void setLevel(TSENode node, boolean isPrg, LevelObject lvlObj) {        
     if (!node.hasAttribute(LEVEL_NODE_ATTR)) {  
        if(lvlObj == null) {
           lvlObj = new LevelObject(0, isPrg); 
        }  
        Map<LevelObject, List<TSENode>> tsLevels =
            (Map<LevelObject, List<TSENode>>) cg.getAttributeValue("levelMap");
         
         List<TSENode> currentLevel = tsLevels.get(lvlObj);
         if(currentLevel == null) {
            currentLevel = new ArrayList<>();
            tsLevels.put(lvlObj, currentLevel);
         }
         currentLevel.add(node);
         
         node.setAttribute(LEVEL_NODE_ATTR, (Integer) lvlObj.getLevel());
      }
   }
  
   /**
    * Only programs are checked, and with no patterns nothing is restricted. A name that fails
    * Utils.isValidName against the patterns adds the pattern legend entry and counts as
    * restricted.
    */
   private boolean checkRestrictionByName(String name, boolean isPrg, String[] restrictions) {
      if ((restrictions != null) && (restrictions.length > 0) && isPrg) {
         if (!Utils.isValidName(name, restrictions)) {
            restrictionTypesSetForLegend.add(GraphRestrictionsLegendInfo.PATTERN_RESTRICTION);
            return true;
         }
      }
      return false;
   }
   
  /**
   * @return the used4Cross
   */
  protected boolean isUsed4Cross() {
     return used4Cross;
  }
  
  /**
   * Scans every non-Eclipse project in the graph manager's "projects" list. For each target type,
   * it maps (region, target) pairs to the set of projects where they appear. Cancellation before
   * the scan returns without searching.
   */
  public void searchCICSRegions(final Map<ExtCallTargetType, Map<Pair<String, String>, Set<String>>> cicsReg, 
      SubMonitor pmonitor) {
     SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
     monitor.setTaskName(Messages.getString(UEBasedGraphModel.class,  "finding.cics.task"));
     if (monitor.isCanceled()) 
        return;     
     List<ProjectInfo> prjList = (List<ProjectInfo>) graphManager.getAttributeValue("projects");
     L.debug("will open {} projects ", prjList.size());
     long start = System.currentTimeMillis();
     int prjCount = 0;
     
     for (ProjectInfo pi : prjList) {
        if (pi.isEclipse()) {
           continue;
        }
        ++prjCount;
        final String prjName = pi.getName();
        searchCICSRegPerPrj(prjName, cicsReg, monitor);
     } 
     L.debug("end search CICS regions in {} ms for {} projects", (System.currentTimeMillis() - start), prjCount);
  }
  
  /**
   * Runs each target type's region query under a shared lock on the project's connection. Types
   * without a query are skipped with a warning. Exceptions are logged and reported rather than
   * thrown, so results already gathered for other projects stay in cicsReg.
   */
  protected void searchCICSRegPerPrj(final String prjName, 
       final Map<ExtCallTargetType, Map<Pair<String, String>, Set<String>>> cicsReg, SubMonitor monitor) {
    if (cicsReg.isEmpty()) {
       return;
    }
    try {
       L.debug(new StringBuilder("will open project ").append(prjName).toString());
       IMFConnectionService service = ServiceUtils.getService(IMFConnectionService.class);
       IMFProjectHandler ph = service.getProjectHandler(prjName, null);
       if (!monitor.isCanceled()) {
          ph.executeWithLock(ph, new IMFRunnable() {

             public void run(EZSourceConnection conn, IProgressMonitor pmonitor) {
                SubMonitor sm = SubMonitor.convert(pmonitor, 120);
                if (sm.isCanceled()) {
                   return; //check if current operation was canceled
                }
                // The inner maps are taken from cicsReg, so the caller must supply one for each
                // type key it puts in.
                for (ExtCallTargetType ttype : cicsReg.keySet()) {
                   if (ttype.getCICSRegQuery() == null) {
                      L.warn("CICS regions not suported for {} ", ttype);
                      continue;
                   }
                   String [][] tgResults = conn.executeSQL(ttype.getCICSRegQuery());
                   processResults(cicsReg.get(ttype), prjName, tgResults);
                }
             }
             
             private void processResults(Map<Pair<String, String>, Set<String>> tgByCicsReg, String prjName, 
                 String[][] tgResults) {
                if (tgResults == null) {
                   return;
                }
                L.debug("targets having CICS region {}", tgResults.length);
                for (String[] res : tgResults) {
                   // Column 0 is the region and column 1 the target. Rows with a null or empty
                   // region are ignored, and the same pair found in two projects collects both
                   // project names.
                   String cicsReg = res[0];
                   if (cicsReg != null && !cicsReg.isEmpty()) {
                      String tg = res[1];
                      Pair<String, String> key = new Pair<String, String>(cicsReg, tg);
                      Set<String> prjs = tgByCicsReg.get(key);
                      if (prjs == null) {
                         prjs = new HashSet<String>();
                         tgByCicsReg.put(key, prjs);
                      }
                      prjs.add(prjName);
                   }
                }
             }
          },LockType.Shared, monitor.newChild(90 /* remaining */));
       }
       
       monitor.setWorkRemaining(0);
       monitor.done();
    } catch (Exception e) {
       L.error("while computing cics region information", e);
       GraphsErrorLog.err(e.getMessage(), e);
    }
  }

  /**
   * Walks the "ue map" context value (source project, then program rid, then exits), which must be
   * present. For each program it draws cross-project edges for ten target kinds in a fixed order,
   * each kind taking one tick of the per-project monitor.
   */
  protected void drawCrossPrjEdges(IProgressMonitor pmonitor) {
     Map<String, Map<String, UserExitsFromPrg>> ue = 
        (Map<String, Map<String, UserExitsFromPrg>>) analysis.getContextValue("ue map");
     SubMonitor monitor = SubMonitor.convert(pmonitor, ue.keySet().size());
     // handle all UE per project
     for (String sourceprj : ue.keySet()) {
        Map<String, UserExitsFromPrg> ueprg = ue.get(sourceprj);
        SubMonitor sm = SubMonitor.convert(monitor, ueprg.keySet().size());
        // for all UE per program rid
        for (String sourceRid : ueprg.keySet()) {
           UserExitsFromPrg uep = ueprg.get(sourceRid);
           crossEdgesByTgtType(ExtCallTargetType.PROGRAM_COBOL, uep, sourceprj, sourceRid, sm.newChild(1));
           crossEdgesByTgtType(ExtCallTargetType.PROGRAM_PLI, uep, sourceprj, sourceRid, sm.newChild(1));
           crossEdgesByTgtType(ExtCallTargetType.TRANSACTION, uep, sourceprj, sourceRid, sm.newChild(1));
           crossEdgesByTgtType(ExtCallTargetType.SQLTABLE, uep, sourceprj, sourceRid, sm.newChild(1));
           crossEdgesByTgtType(ExtCallTargetType.FILE_AT_READ, uep, sourceprj, sourceRid, sm.newChild(1));
           crossEdgesByTgtType(ExtCallTargetType.FILE_AT_WRITE, uep, sourceprj, sourceRid, sm.newChild(1));
           crossEdgesByTgtType(ExtCallTargetType.BMS, uep, sourceprj, sourceRid, sm.newChild(1));
           crossEdgesByTgtType(ExtCallTargetType.IMS_MOD, uep, sourceprj, sourceRid, sm.newChild(1));
           crossEdgesByTgtType(ExtCallTargetType.IMS_SEGMENT, uep, sourceprj, sourceRid, sm.newChild(1));
           crossEdgesByTgtType(ExtCallTargetType.IMS_TM, uep, sourceprj, sourceRid, sm.newChild(1));
        }
     }
  }

  /**
   * Handles targets resolved in the application. It finds the target project's child graph, turns
   * each target's qualified name into a node key through NAME_TO_RIDS, and links the source
   * program node to that node. Targets with no key or no drawn node are logged and skipped.
   */
  private void crossEdgesByTgtType(ExtCallTargetType ttype, 
      UserExitsFromPrg uep, String sPrj, String sRid, IProgressMonitor pmonitor) {
     SubMonitor sm = SubMonitor.convert(pmonitor, 20);
     TSENode sourceNode = uep.getPrgGraphNode();
     Map<String, Set<Target>> resPerPrj = uep.getTgts(ttype, ExtCallLocationType.APPLICATION);
     for (String tPrj : resPerPrj.keySet()) {
        TSEGraph gr = TSGraphUtils.getPrjChildGraph(graphManager, graph, tPrj, true);
        if (gr == null) {
           L.debug("project {} not found, so skip to display resources", tPrj);
           continue;
        }
        /** handle targets for the tgt project */    
        Set<Target> tgts = resPerPrj.get(tPrj);
        for (Target t : tgts) {
           // obtain the rids for targets
           Map<String, Map<String, String>> nameTorids = 
                 (Map<String, Map<String, String>>) graphManager.getAttributeValue(UEBasedGraphModel.NAME_TO_RIDS);  
           Map<String, String> namesPerPrj = nameTorids.get(tPrj);
           if (namesPerPrj == null || !namesPerPrj.containsKey(t.getQName())) {
              L.warn("rid for node {} not found", t.getQName());
              continue;
           }
           String key = namesPerPrj.get(t.getQName());
           Map<String, TSENode> tsNodes = 
                 (Map<String, TSENode>) gr.getAttributeValue("TS nodes per project");
           // Installs an empty node map on a child graph that has none, so the lookup below simply
           // misses.
           if (tsNodes == null) {
              tsNodes = new HashMap<>();
              gr.setAttribute("TS nodes per project", tsNodes);
           }
              
           TSENode node = tsNodes.get(key);
           if (node != null) {
              // The source node is built lazily at the first drawable target. If it cannot be
              // made, this target kind is abandoned for this program.
              if (sourceNode == null) {
                 sourceNode = makeSourceNode(uep, sPrj, sRid, sm.newChild(10));
                 if (sourceNode == null) {
                    return;
                 }
              }
              makeCrossPrjEdge(t, sourceNode, node);
           } else {
              L.warn("tsnode for {} not found", t.getQName());
           }
        }

     }

  }

  /**
   * Returns the cached program node, otherwise looks it up. Within one project it comes from cg's
   * node map; across projects the program is redrawn from its own project's database via
   * drawGraph. Across projects, programs without resolved targets are skipped. A found node is
   * cached on uep.
   */
  protected TSENode makeSourceNode(UserExitsFromPrg uep, final String prjName, String pRid, IProgressMonitor pmonitor) {
     TSENode node = uep.getPrgGraphNode();
     if (node == null) {
        /** program callgraph is present */
        if(!isGraphThruPrjs() || uep.hasTgt()) {
           SubMonitor monitor = SubMonitor.convert(pmonitor, 10);
           Map<String, TSENode> pNodes = null;
           if (!isGraphThruPrjs()) {
              pNodes = (Map<String, TSENode>) cg.getAttributeValue("TS nodes per project");
           } else {
              // Switches the shared dbg and env to the source project's database. The previous
              // connection is released first, and later queries use the new one.
              ConnectionUtils.releaseGraph(this.dbg, this.env);
              this.dbg = null;
              this.env = ConnectionUtils.getODBSettings(prjName);
              try {
                 this.dbg = getOrientDbg();
                 Set<String> pRidSet = new HashSet<>();
                 pRidSet.add(pRid);
                 // Only the source program's rid is drawn, and its node is then taken from the
                 // returned map.
                 pNodes = drawGraph(prjName, pRidSet, monitor.newChild(10));
              } catch (Exception e) {
                 L.warn("no graph database for the project having external calls : {}", prjName);
              }
           }

           if (pNodes != null) {
              node = pNodes.get(pRid);
              uep.setPrgGraphNode(node);
           }
        } else {
           L.debug("skip prgrid {} for projectc {} because doesn't have resolved target" , pRid, prjName);
        }
     }
     return node;
  }

  protected boolean isGraphThruPrjs() {
     // True when the graph manager is set up to draw calls into other projects; this chooses the
     // branch in makeSourceNode.
     return GraphUtils.cgToOtherPrj(graphManager);
  }

  /**
   * Stores name to rid under the project in the map installed by initGraph. A later rid for the
   * same name replaces the earlier one.
   */
  protected void addToNamesToRid(String prjName, String name, String rid) {
    Map<String, Map<String, String>> existent = 
          (Map<String, Map<String, String>>)  graphManager.getAttributeValue(UEBasedGraphModel.NAME_TO_RIDS);
    
    Map<String, String> nameToRids = existent.get(prjName);
    if (nameToRids == null) {
       nameToRids = new HashMap<>();
       existent.put(prjName, nameToRids);
       
    }
    nameToRids.put(name,  rid);
  }
  
  /**
   * Hook that draws a project's call graph for the given program rids and returns the nodes keyed
   * by rid. This version draws nothing and returns null, which leaves makeSourceNode without a
   * node on the cross-project path.
   */
  protected Map<String, TSENode> drawGraph(String prjName, Set<String> prgRids, IProgressMonitor pmonitor) {
     return null;
  }
 
  private void makeCrossPrjEdge(Target tgt, TSENode sourceNode, TSENode n) {
     // GraphUtils.computeAccesType picks the edge ends and access label from the target type, so
     // the direction can differ from source to target.
     Triplet<TSENode, TSENode, String> triplet = GraphUtils.computeAccesType(sourceNode, n, tgt.getTgtType());
     TSEEdge e = makeCallExtEdge(triplet.getFirst(), triplet.getSecond(), tgt.getStmts(), triplet.getThird());
     // set the EZSOURCER_PRJ_SG to allow selection on externel call edges in order to display in the STATEMENTS view
     if (e != null && !e.hasAttribute("MAINFRAME_PROJECT_ID_SG")) {
        EZSourceProjectIDSg sg =
           (EZSourceProjectIDSg) sourceNode.getOwnerGraph().getAttributeValue("MAINFRAME_PROJECT_ID_SG");
        // The project id segment of the source node's graph is copied onto the edge only once, so
        // the edge can be selected to show its statements.
        e.setAttribute("MAINFRAME_PROJECT_ID_SG", sg);
     }
   }
   
   /**
    * Returns the aggregated "ue inventory" when the graph manager has one, otherwise outForGISV.
    */
   @Override
   public Map getOutForStructView() {
      // the agregation was done
     if (graphManager.hasAttribute("ue inventory")) {
        return (Map<String, Map<Pair<String, String>, Set<String>>>) graphManager.getAttributeValue("ue inventory");
     } else {
        return outForGISV;
     }
   }

   /**
    * Builds a threaded layout command whose constraints stack the levels of the graph's "levelMap"
    * in sorted order, each level aligned and separated from the next. Returns null when the graph
    * has no level map. graphManager must be an AnalysisGraphManager.
    */
   public TSCommand createCustomHLayoutCommand(TSDGraph graph) {
      TSELayoutCommand layoutCommand = null;
      
      TSServiceInputData inputData = ((AnalysisGraphManager) graphManager).inputData;
      TSLayoutInputTailor inputTaylor = new TSLayoutInputTailor(inputData, graphManager);
      
      // get TSNodes associated by levels
      Map<LevelObject, List<TSENode>> currentTSNodeLevels = 
              (Map<LevelObject, List<TSENode>>) graph.getAttributeValue("levelMap");

      if(currentTSNodeLevels == null) {
         return null;
      }
      Set<LevelObject> keys = currentTSNodeLevels.keySet();
      List<LevelObject> keysList = new ArrayList<>(keys);
      // Sorting uses LevelObject's natural order, so neighbouring list entries are neighbouring
      // levels.
      Collections.sort(keysList);
      
      L.debug("levels: {}", keysList);
      
      // constraints
      for (int i = 0; i < keysList.size() -1; i++) {     
         LevelObject pos1 = keysList.get(i);
         List<TSENode> list1 = currentTSNodeLevels.get(pos1);
         LevelObject pos2 = keysList.get(i+1);
         List<TSENode> list2 = currentTSNodeLevels.get(pos2);
         
         // Gap between two program levels: 100 by default. It is 200 when the first level is the
         // input level, or when the second is the input level and the first is not a resources
         // level.
         double distance = DISTANCE_BETWEEN_PRGLEVELS;
         if(pos1.isInputLevel() || (pos2.isInputLevel() && !pos1.isResourcesLevel()) ) {
            distance = DISTANCE_BETWEEN_INPUTPRGLEVEL_NEXT_OR_PREVIOUS_PRGLEVEL;
         }
         
         // A following resources level sits 10 below its program level and is aligned. The level
         // after it is separated from both, by distance and by distance minus 50; for example, 200
         // and 150 when it is the input level.
         if(pos2.isResourcesLevel()) {
            inputTaylor.addSeparationConstraint(list1, list2, 3, DISTANCE_BETWEEN_PRGLEVEL_RESLEVEL, 0);
            inputTaylor.addAlignmentConstraint(list2, 1, 0, 0);     
            if(i+2 < keysList.size()) {
               LevelObject pos3 = keysList.get(i+2);
               List<TSENode> list3 = currentTSNodeLevels.get(pos3);
               
               if(pos3.isInputLevel()) {
                  distance = DISTANCE_BETWEEN_INPUTPRGLEVEL_NEXT_OR_PREVIOUS_PRGLEVEL;
               }
               
               inputTaylor.addSeparationConstraint(list1, list3, 3, distance, 0);
               inputTaylor.addSeparationConstraint(list2, list3, 3, distance - 50 , 0);
               // When the third level is the last one, it is aligned here because no later pass
               // treats it as the upper level.
               if(i+2 == keysList.size() -1){
                 inputTaylor.addAlignmentConstraint(list3, 1, 0, 0);
               }
               // Together with the loop step, this makes the next pass start at the third level,
               // so the resources level is never the upper level of a pair.
               i ++;
            }
         }
         else {
            inputTaylor.addSeparationConstraint(list1, list2, 3, distance, 0);   
         }        
         inputTaylor.addAlignmentConstraint(list1, 1, 0, 0);     
      }

      // define the layout preference
      TSSwingCanvas canvas = (TSSwingCanvas) graphManager.getCurrentCanvas();
      TSInteractivePreferenceTailor layoutPreferenceTailor = 
            new TSInteractivePreferenceTailor(canvas.getPreferenceData());
      layoutPreferenceTailor.setThreadedLayout(true);
      layoutPreferenceTailor.setShowLayoutProgress(false);

      // The layout worker does nothing after layout, and the command is coalesced.
      layoutCommand = new TSELayoutCommand((TSEGraph) graph, canvas, inputData,
            1) {
         protected TSBaseLayoutWorker createLayoutWorker() {
            return new TSSwingLayoutWorker(this) {
               public void processEventsAfterLayout() {
                  //no need to process events
                  L.debug("nothing to process after layout");
               }
            };
         }
      };
      
      layoutCommand.setCoalesced(true);

      return layoutCommand;
   }
   
   
  
   /**
    * get graph database instance
    */
  @Override
  protected OrientBaseGraph getOrientDbg() {
     // Opens a non-transactional graph lazily, taking env from the analysis context if it is not
     // set yet. Later calls reuse dbg until it is released.
     if(dbg == null) {
        if(env == null) {
           env = (Properties) analysis.getContextValue("env");
        }
        dbg = ConnectionUtils.getNoTxGraph(env);
     }
     return dbg;
  }
  
  
  @Override
  protected OrientBaseGraph getOrientDbg(String prjName) {
     // The connection is reopened, the previous one released, when it is missing or points to
     // another project's database, whose name follows the form "EZ_" plus the project name.
     if (dbg == null || env == null || !env.get("db").equals("EZ_"+prjName)) {
        // For project PRJ1, a connection whose env "db" equals EZ_PRJ1 is reused. Any other value
        // releases the connection and reopens it from that project's settings.
        ConnectionUtils.releaseGraph(dbg, env);
        env = ConnectionUtils.getODBSettings(prjName);
        dbg = ConnectionUtils.getNoTxGraph(env);   
     } 
     return dbg;
  }
  

   
  /**
   * close graph database
   */
  @Override
  public void dispose() {
     // processedUE is set to null, so initGraph cannot run again on this instance. The connection
     // is released, and both fields are cleared even if release fails, before the superclass
     // disposes.
     processedUE = null;
     try {
        if (dbg != null) {
           ConnectionUtils.releaseGraph(dbg, env);
        }
     } catch (Exception e) {
        L.error("while clearing", e);
     } finally {
        env = null;
        dbg = null;
     }
     super.dispose();
  }

 
  

}
