/*
 * Builds a mainframe call graph that starts from programs, JCL jobs, screens, transactions or API
 * catalog entries. The constructor reads the direction and depth limit from the analysis context,
 * then creates the CallGraphModel and picks a mouse hook. computeResults opens a non-transactional
 * OrientDB graph and runs computeInputsList. That method turns each input into program sids,
 * record ids and quoted type+name literals, stores them in project-keyed analysis context values
 * and the model's input rid set, and hands them to CgBuilder. After layout, finalTSGraphOperations
 * registers node filters. The inner GraphInfo supplies the tab's text, icon, tooltip and legend
 * from the same analysis context.
 */
package com.ez.graphs.viewer.callgraph.programcallgraph;

import com.ez.cobol.callgraph.nodes.ADSDialogProgramNode;
import com.ez.cobol.callgraph.nodes.ADSProcessProgramNode;
import com.ez.cobol.callgraph.nodes.AdabasNode;
import com.ez.cobol.callgraph.nodes.AdsMapNode;
import com.ez.cobol.callgraph.nodes.AlgolProgramNode;
import com.ez.cobol.callgraph.nodes.ApiNode;
import com.ez.cobol.callgraph.nodes.ApiServiceNode;
import com.ez.cobol.callgraph.nodes.AsmCsectProgramNode;
import com.ez.cobol.callgraph.nodes.AsmEntryProgramNode;
import com.ez.cobol.callgraph.nodes.AssemblerProgramNode;
import com.ez.cobol.callgraph.nodes.CLFileNode;
import com.ez.cobol.callgraph.nodes.CLProgramNode;
import com.ez.cobol.callgraph.nodes.CobolProgramNode;
import com.ez.cobol.callgraph.nodes.DALFileNode;
import com.ez.cobol.callgraph.nodes.DBFileNode;
import com.ez.cobol.callgraph.nodes.DBINode;
import com.ez.cobol.callgraph.nodes.EZRexxProgramNode;
import com.ez.cobol.callgraph.nodes.FortranProgramNode;
import com.ez.cobol.callgraph.nodes.GenericMapNode;
import com.ez.cobol.callgraph.nodes.GenericTransactionNode;
import com.ez.cobol.callgraph.nodes.IMSDBLogicSegmentNode;
import com.ez.cobol.callgraph.nodes.IMSDBNode;
import com.ez.cobol.callgraph.nodes.IMSDBSegmentNode;
import com.ez.cobol.callgraph.nodes.IMSTransactionNode;
import com.ez.cobol.callgraph.nodes.IdmsRecordNode;
import com.ez.cobol.callgraph.nodes.IdmsSetNode;
import com.ez.cobol.callgraph.nodes.JCLJobNode;
import com.ez.cobol.callgraph.nodes.JCLPgmNode;
import com.ez.cobol.callgraph.nodes.JavaProgramNode;
import com.ez.cobol.callgraph.nodes.NaturalMapNode;
import com.ez.cobol.callgraph.nodes.NaturalProgramNode;
import com.ez.cobol.callgraph.nodes.PLIProgramNode;
import com.ez.cobol.callgraph.nodes.PrinterFileNode;
import com.ez.cobol.callgraph.nodes.QueueManagerNode;
import com.ez.cobol.callgraph.nodes.QueueNode;
import com.ez.cobol.callgraph.nodes.ResourceDatacomTableNode;
import com.ez.cobol.callgraph.nodes.ResourceFileNode;
import com.ez.cobol.callgraph.nodes.ResourceSQLTableNode;
import com.ez.cobol.callgraph.nodes.SCLProgramNode;
import com.ez.cobol.callgraph.nodes.ScreenNode;
import com.ez.cobol.callgraph.nodes.SmartDbModuleProgramNode;
import com.ez.cobol.callgraph.nodes.SmartScreenNode;
import com.ez.cobol.callgraph.nodes.SmartSubroutineNode;
import com.ez.cobol.callgraph.nodes.TPMSXMapNode;
import com.ez.cobol.callgraph.nodes.TerminalNode;
import com.ez.cobol.callgraph.nodes.TerminalOrTransactionNode;
import com.ez.cobol.callgraph.nodes.TransactionNode;
import com.ez.cobol.callgraph.nodes.UnknownProgramNode;
import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.gdb.core.utils.Utils;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.UEMouseActionsHook;
import com.ez.graphs.viewer.callgraph.utils.GraphUtils;
import com.ez.graphs.viewer.odb.ui.ResolutionBaseJob;
import com.ez.graphs.viewer.utils.SharedImages;
import com.ez.internal.id.EZEntityID;
import com.ez.internal.utils.Triplet;
import com.ez.mainframe.model.Direction;
import com.ez.workspace.analysis.graph.AnalysisGraphManager;
import com.ez.workspace.analysis.graph.gui.ComponentBuilderInterface;
import com.ez.workspace.analysis.graph.gui.ExportAsCSV;
import com.ez.workspace.analysis.graph.gui.LegendPanel;
import com.ez.workspace.analysis.graph.model.AbstractAnalysisGraphModel;
import com.ez.workspace.analysis.graph.model.GraphFilterInfo;
import com.ez.workspace.analysis.graph.model.GraphInfoAdapter;
import com.ez.workspace.analysis.graph.model.IGraphEdgeLegendInfo;
import com.ez.workspace.analysis.graph.mouseHook.EZMouseTool;
import com.ez.workspace.model.segments.EZSourceJobIDSg;
import com.ez.workspace.model.segments.EZSourceProgramIDSg;
import com.ez.workspace.model.segments.EZSourceScreenIDSg;
import com.ez.workspace.model.segments.EZSourceTransactionIDSg;
import com.ibm.ez.analysis.api.model.ApiInterface;
import com.ibm.ez.analysis.api.model.ApiTargetType;
import com.ibm.ez.analysis.api.model.CatalogAPISg;
import com.ibm.ez.analysis.api.model.Node;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;
import com.tinkerpop.blueprints.impls.orient.OrientElement;
import com.tinkerpop.blueprints.impls.orient.OrientVertex;
import com.tomsawyer.graph.TSGraphMember;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.interactive.command.TSCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Graph job for all call graph kinds; the kind is chosen by which boolean flag is present in the
 * analysis context, and a program call graph is the fallback when no other flag is true.
 */
public class CallGraphJob extends ResolutionBaseJob {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n5737-B16\n\u00a9 Copyright Example Corp. 2003, 2024.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	private static final Logger L = LoggerFactory.getLogger(CallGraphJob.class);

	/**
	 * Analysis context keys whose Boolean value marks the graph kind; computeCgType needs the
	 * value to be true, while GraphInfo only checks that the key is present.
	 */
	public static final String ANALYSIS_SCREEN_KEY = "SCREEN_CALLGRAPH"; //$NON-NLS-1$
	public static final String ANALYSIS_JOB_KEY = "JOB_CALLGRAPH"; //$NON-NLS-1$
	public static final String ANALYSIS_PROGRAM_KEY = "PROGRAM_CALLGRAPH"; //$NON-NLS-1$
	public static final String ANALYSIS_TRANSACTION_KEY = "TRANSACTION_CALLGRAPH"; //$NON-NLS-1$
	/**
	 * Context key under which computeInputsList stores the effective depth limit, which is one
	 * less than cgLimitation for transaction graphs.
	 */
	public static final String CGLIMIT = "CGLIMIT";
	private static final String QUOTE = "\'";
	public static final String ANALYSIS_API_KEY = "API_CALLGRAPH"; //$NON-NLS-1$
	
	public static final String LIMITATION_MARKER="@@@@@EZLEGACY@MAXDEPTH@@@@";
	public static final String RES_TYPE_MARKER="@@@@@EZLEGACY@RESTYPE@@@@";
	
	
	/**
	 * Returns each JCL job's record id and its Steps vertices; the placeholder is replaced with
	 * the comma-separated job sids built in computeInputsList, so the values go in unquoted.
	 */
	private static final String commandJCL_PGM_WITH_SID="select @rid.asString() as jobrid, $a as steps from jcljob "
			+ " let $a = out('Steps') "
			+ " where sid in list(@@@@@EZLEGACY@@@@) ";																				
	
	 /**
	  * Finds transaction proxies of the three transaction classes by name and collects the sids of
	  * programs linked through ResourceLink edges with bRead 1 or 2, then Uses and HasS; the
	  * placeholder takes a quoted, comma-separated name list.
	  */
	 public static final String command_TRAN_PRG="select @rid.asString() as trProxyRid, unionall(in('ResourceLink')[bRead = 1],in('ResourceLink')[bRead = 2]).in('Uses').in('HasS').asSet().sid.asString() as prgCalling from Proxy "
	 		+ "\n where (@class= 'TranProxy' or @class= 'IMSTransactionProxy' or @class= 'GenericTranProxy') and name in list(@@@@@EZLEGACY@@@@)";
	 
	 /**
	  * Matches screen proxies on name+mapSet and returns the linked program sids as a bracketed
	  * string, which processScrToPrg strips and splits; the placeholder takes quoted literals
	  * built in computeInputsList.
	  */
	 private static final String command_SCREEN_PRG="select @rid.asString() as scrRid, $a.asString() as prgs from Proxy\n"
	 		+ "let $a = set(unionall(in('ResourceLink')[bRead = 1],in('ResourceLink')[bRead = 2]).in('Uses').in('HasS').sid) "
	 		+ " where (@class instanceof 'ScreenProxy' or @class='IMSMODProxy' or @class = 'GenericScreenProxy') and name+mapSet in list(@@@@@EZLEGACY@@@@)";
	 

	
	/**
	 * These keys are combined with the project name through CgBuilder.getKey; RESOURCES_INFO is a
	 * prefix to which each resource type from GraphUtils.resourceTypes is appended.
	 */
	public static final String PROGRAMS_INFO_FORWARD = "programs_Info_forward"; //$NON-NLS-1$  
	public static final String PROGRAMS_INFO_BACKWARD = "programs_Info_backward"; //$NON-NLS-1$	
	public static final String RESOURCES_INFO = "resources_Info_"; //$NON-NLS-1$
	public static final String INPUT_ORIDS="input orids as string";

	
	/**
	 * Unprefixed context keys: JCL_PGM_INFO holds the job/step/program rows from processJclToPrg,
	 * and SCR_PRG_INFO holds the screen rids from processScrToPrg.
	 */
	protected static final String JCL_INFO = "JCLStep_Info"; //$NON-NLS-1$
	protected static final String JCL_PGM_INFO = "JCLPGM_Info";	//$NON-NLS-1$
	protected static final String SCR_PRG_INFO = "SCR_Info";	//$NON-NLS-1$
	public static final String TRAN_MAPPED_INFO = "Tran map";
	public static final String SCREEN_MAPPED_INFO = "generic screen mapp";
	/**
	 * Hold the start program ids as a StringBuilder, set by computeInputsList for screen and
	 * transaction graphs.
	 */
	public static final String SCREEN_PRG_RIDS="program's rid from screen cg";
	public static final String TRAN_PRG_RIDS="program's rid from transaction cg";
	
	
	/**
	 * Maximum number of input names written into the tab title when getText truncates.
	 */
	private static final int MAXNAMES = 10;

	/**
	 * Written by getText and used as the starting text by getTooltip, so getText must run before
	 * getTooltip.
	 */
	private String tabName;

	private Direction cgDirection;

	/**
	 * Null or false means unlimited; cgLimitation is read only when this is true and otherwise
	 * stays null.
	 */
	private Boolean isCgLimited;

	private Integer cgLimitation = null;

	/**
	 * @param ezId
	 */
	public CallGraphJob(EZEntityID ezId) {
		// initGraphDetails must run first because it creates graphManager and sets the
		// cross-project attribute that cgToOtherPrj checks when choosing the mouse hook.
		super(ezId);
		initGraphDetails();
		if (GraphUtils.cgToOtherPrj(graphManager)) {
			mouseActionsHook = new UEMouseActionsHook(ezId, this);
		} else {
			mouseActionsHook = new CallGraphMouseActionHook(ezId);
		}
		initContentProviders();
	}

	@Override
	protected void initGraphDetails() {

		// The filter info is shared with GraphInfo here and filled in later by
		// finalTSGraphOperations.
		graphInfo = new GraphInfo(id);
		graphInfo.setCloseHook(this);
		gfi = new GraphFilterInfo();
		graphInfo.setGraphFilterInfo(gfi);
		
		//cg direction
		cgDirection=(Direction)analysis.getContextValue("graph direction: forward or backward or both");
		L.debug("callgraph direction: {}", cgDirection);

		// callgraph is limited?
		isCgLimited=(Boolean)analysis.getContextValue("is graph limited");
		if (isCgLimited != null && isCgLimited) {
			// Read only when the limit flag is true, so for unlimited graphs cgLimitation stays
			// null.
			cgLimitation = (Integer)analysis.getContextValue("limit number for graph levels");
			L.debug("callgraph has limit: {}", cgLimitation);
		} else {
			L.debug("callgraph is unlimited");
		}

		// graphManager is taken from the model so that the attributes set below land on the
		// manager the model uses.
		graphModel = new CallGraphModel(new AnalysisGraphManager(), cgDirection, cgLimitation, analysis);
		// init graph manager
		graphManager = graphModel.getGraphManager();
		
		//for export as csv action
		boolean isPrgCallGraph=analysis.getContextValue(ANALYSIS_PROGRAM_KEY)!=null ? (Boolean)analysis.getContextValue(ANALYSIS_PROGRAM_KEY) : false;
		
		// CSV export and its attributes are set only for program graphs that go forward or
		// backward, and not for any other direction value or a null direction.
		if(cgDirection!=null && ( cgDirection.ordinal()==Direction.BACKWARD.ordinal() || cgDirection.ordinal()==Direction.FORWARD.ordinal()) && isPrgCallGraph){
			ArrayList impl=new ArrayList();
			impl.add(ExportAsCSV.class);
			graphManager.setAttribute("extraExportListImplementors", impl);
			graphManager.setAttribute("graph direction", cgDirection.ordinal());
			graphManager.setAttribute("mainframe project name", analysis.getContextValue("input_project_names"));
			if(cgLimitation!=null)
				graphManager.setAttribute("graph limitation", cgLimitation);
		}
		
		//set graph attribute if is for other prj continue callgraph
		Boolean isOtherPrj = (Boolean) analysis.getContextValue("continueCG_otherPrj_analysis");
		// A null context value is stored as false, so the attribute always holds a boolean.
		markAsUECallgraph( (isOtherPrj != null && isOtherPrj) );

		// The base initialisation runs last, after the model, the manager and all attributes
		// exist.
		super.initGraphDetails();
	}

	private void markAsUECallgraph(boolean b) {
		graphManager.setAttribute("continueCG_otherPrj_analysis", b);
	}

	@Override
	public void buildComponents(Composite composite) {
		super.buildComponents(composite);

		// The custom mouse tool is registered on the canvas created by the base build and becomes
		// the default, so ordinary clicks go through mouseActionsHook.
		canvas.getToolManager().register("mouse", new EZMouseTool(mouseActionsHook));
		canvas.getToolManager().setDefaultTool(canvas.getToolManager().getTool("mouse"));

		// The hook receives the analysis, selection job, graph info and model only after the
		// components exist.
		mouseActionsHook.setAnalysis(analysis);
		mouseActionsHook.setSelectJob(selectJob);
		mouseActionsHook.setGraphInfo(graphInfo);
		mouseActionsHook.setGraphModel(graphModel);
	}

	
	@Override
	protected void computeResults(AbstractAnalysisGraphModel model, IProgressMonitor pmonitor) {
		super.computeResults(model, pmonitor);
		
		// Cross-project graphs get the project list and an empty map for per-project data before
		// the data is collected.
		if (GraphUtils.cgToOtherPrj(graphManager)) {
			graphManager.setAttribute("projects", analysis.getContextValue("projects"));
			graphManager.setAttribute("Projects_TS_map", new HashMap<String, Object>());
		}
		
		SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
		monitor.setTaskName(Messages.getString(CallGraphJob.class, "collectingData.taskName"));

		// One connection is opened here and passed to every helper and to CgBuilder; the finally
		// block releases it even when computing fails.
		Properties env = (Properties) analysis.getContextValue("env");		
		OrientBaseGraph dbg = ConnectionUtils.getNoTxGraph(env);
		try {
			@SuppressWarnings("unchecked")
			List<EZEntityID> inputs = (List<EZEntityID>) analysis.getContextListValue("input_list");
			computeInputsList(inputs, dbg, env, pmonitor);
		} finally {
			ConnectionUtils.releaseGraph(dbg, env);
			dbg=null;
		}
		monitor.setWorkRemaining(0);
	}

	private void computeInputsList(List<EZEntityID> inputs, OrientBaseGraph dbg, Properties env, IProgressMonitor pmonitor) {
		// 300 units in total: 100 are used while collecting inputs and 200 are handed to
		// CgBuilder.
		SubMonitor monitor = SubMonitor.convert(pmonitor, 300);

		String prjName = getPrjName();

		// The triplet order is job, screen, transaction.
		Triplet<Boolean, Boolean, Boolean> type = computeCgType();
		boolean isJobCallGraph = type.getFirst();
		boolean isScreenCallGraph = type.getSecond();
		boolean isTranCallGraph = type.getThird();
		boolean isApiCallGraph = analysis.getContextValue(ANALYSIS_API_KEY)!=null ? (Boolean)analysis.getContextValue(ANALYSIS_API_KEY) : false;
		// Only one path below runs per call; program is the default when no other flag is true.
		boolean isPrgCallGraph = !isJobCallGraph && !isScreenCallGraph && !isTranCallGraph && !isApiCallGraph;

		Set<String> inputORIDs = new HashSet<String>(); 

		// A fresh set replaces any set left from an earlier run; processScrToPrg reads this same
		// context entry.
		analysis.addContextValue(CgBuilder.getKey(prjName, INPUT_ORIDS), inputORIDs);

		// Cached forward/backward program info and per-resource and screen-mapping info are
		// cleared so a rerun starts from an empty state.
		analysis.addContextValue(CgBuilder.getKey(prjName, PROGRAMS_INFO_FORWARD), null);
		analysis.addContextValue(CgBuilder.getKey(prjName, PROGRAMS_INFO_BACKWARD), null);
		for (String key : GraphUtils.resourceTypes) {
			analysis.removeContextValue(CgBuilder.getKey(prjName, RESOURCES_INFO + key));
		}
		analysis.removeContextValue(CgBuilder.getKey(prjName, SCREEN_MAPPED_INFO));

		// sbInfo collects comma-separated literals for job, screen or transaction inputs.
		// prgForwORBack holds sids that seed both directions. assPrgForwORBack holds assembler
		// sids to resolve. prgWithoutSid holds quoted type+name literals. prgSIDs holds sids to
		// translate into Program rids.
		StringBuilder sbInfo = new StringBuilder();
		Set<Integer> prgForwORBack = new HashSet<Integer>(); 
		Set<Integer> assPrgForwORBack = new HashSet<Integer>();
		Set<String> prgWithoutSid = new HashSet<String>();
		Set<Integer> prgSIDs = new HashSet<Integer>();
		for (EZEntityID entity : inputs) {
			// Program inputs are classified one at a time and never touch sbInfo.
			if (isPrgCallGraph) {// program callgraph
				EZSourceProgramIDSg prgIdSg = entity.getSegment(EZSourceProgramIDSg.class);
				Triplet<Integer, Integer, Set<String>> res = classifyPrg(dbg, prgIdSg,prgSIDs);
				if (res.getFirst() != null) {
					prgForwORBack.add(res.getFirst());
				}
				if (res.getSecond() != null) {
					assPrgForwORBack.add(res.getSecond());
				}
				prgWithoutSid.addAll(res.getThird());
				continue;
			}

			// The separator is added before every entry after the first, so no trailing comma is
			// left.
			if (sbInfo.length() > 0) {
				sbInfo.append(", ");
			}

			if (isJobCallGraph) {//jclJob

				EZSourceJobIDSg jobIdSg = entity.getSegment(EZSourceJobIDSg.class);
				// Job sids are numeric, so they are appended without quotes.
				Integer sid = jobIdSg.getJobId();
				sbInfo.append(sid);

			} else if (isScreenCallGraph) {//screen callgraph

				EZSourceScreenIDSg scrIdSg = entity.getSegment(EZSourceScreenIDSg.class);
				String scr = escapeLiteral(scrIdSg.getScreenName());
				// Appending the map set matches the name+mapSet clause in command_SCREEN_PRG; for
				// example, screen ABC with map set SET1 becomes 'ABCSET1'. Screen type 65 and
				// screens without a map set use the name alone.
				if (scrIdSg.getMapSet() != null && scrIdSg.getScreenType()!=65) {
					sbInfo.append(QUOTE + scr + escapeLiteral(scrIdSg.getMapSet())+ QUOTE);
				} else {
					sbInfo.append(QUOTE + scr + QUOTE);
				}

			} else if (isTranCallGraph) {// transaction cg
				EZSourceTransactionIDSg trIdSg = entity.getSegment(EZSourceTransactionIDSg.class);
				sbInfo.append(QUOTE + escapeLiteral(trIdSg.getTransactionName()) + QUOTE);

			} 

		}

		Set<String> startPrgs = new HashSet<String>();
		Set<Integer> prgBackwardSid = new HashSet<Integer>();
		Set<Integer> prgForwardSid = new HashSet<Integer>();

		// Each kind runs its query only when at least one literal was collected; API graphs work
		// from the input segments directly.
		if (isScreenCallGraph && sbInfo.length() > 0){

			// Screens may yield transaction names, found through the IMS mapping in backward
			// graphs; those names then go through the transaction context with the final flag
			// false, while true transaction graphs pass true.
			StringBuilder tranSB = processScrToPrg(dbg, sbInfo, prgForwORBack,prgSIDs);
			if (tranSB.length() > 0) {
				startPrgs.addAll(((CallGraphModel) graphModel).createTransactionContext(prjName, dbg, tranSB, prgBackwardSid, prgForwardSid, prgSIDs, false));
			}
		} else if (isTranCallGraph && sbInfo.length() > 0) {
			startPrgs.addAll(((CallGraphModel) graphModel).createTransactionContext(prjName, dbg, sbInfo, prgBackwardSid, prgForwardSid, prgSIDs, true));
		} else if (isJobCallGraph && sbInfo.length() > 0) {
			startPrgs.addAll(processJclToPrg(dbg, sbInfo, prgForwORBack, prgWithoutSid));
		}else if(isApiCallGraph){
			processApiToPrg(dbg, inputs, startPrgs,prgForwardSid);
		}
		
		
		// Turns the collected sids into Program record ids. Screen graphs and backward transaction
		// graphs use them as start programs; other graphs add them to inputORIDs. The set is
		// cleared afterwards.
		if (!prgSIDs.isEmpty()){
			String query="select @rid.asString() as prgRid from Program where sid in ? ";
			 CloseableIterable<OrientElement> res = dbg.command(new OCommandSQL(query)).execute(new Object[]{prgSIDs});		
				if (res.iterator().hasNext()) {
					for (OrientElement elem : res) {
						String rid = elem.getProperty("prgRid");
						if (isScreenCallGraph || (isTranCallGraph && Direction.doBackward(cgDirection))) { //for  SCREEN | TRANSACTION (backward)
							startPrgs.add(rid);
						} else
							inputORIDs.add(rid);						
					}						
				}
				prgSIDs.clear();
		}

		// This must run before the copies below because resolveAssembler can swap assembler
		// ancestor sids in prgForwORBack for child sids.
		prgWithoutSid.addAll(resolveAssembler(dbg, prgForwORBack, assPrgForwORBack));

		// The same sids seed both the backward and forward passes.
		prgBackwardSid.addAll(prgForwORBack);
		prgForwardSid.addAll(prgForwORBack);
		Integer limit = cgLimitation;
		// Transaction graphs spend one level less; for example, a limit of 3 is stored as 2. A
		// null limit stays null.
		if (isTranCallGraph && cgLimitation != null) {
			limit = cgLimitation - 1;
		}
		analysis.addContextValue(CGLIMIT, limit);

		// Set.toString gives a bracketed list such as [#12:3, #12:4], which is used as the query
		// target; the rids returned replace the set's contents.
		String q = String.format("select @rid.asString() as r from %s", inputORIDs);
		CloseableIterable<OrientElement> prgUpdate = dbg.command(new OCommandSQL(q)).execute();
		inputORIDs.clear();
		for (OrientElement oe : prgUpdate) {
			inputORIDs.add((String) oe.getProperty("r"));
		}
		

		L.debug("computing programs calls");

		Set<String> idsSet = new HashSet<String>();
		// Non-program graphs start from the programs found above, and startPrgs is emptied after
		// the copy; program graphs start from the input record ids.
		if (!isPrgCallGraph) {
			idsSet.addAll(startPrgs);
			startPrgs.clear();
		} else {
			idsSet.addAll(inputORIDs);
		}
		if(isScreenCallGraph) {
			analysis.addContextValue(SCREEN_PRG_RIDS, Utils.makeStringBuilder(idsSet));
		}
		if(isTranCallGraph) {
			analysis.addContextValue(TRAN_PRG_RIDS, Utils.makeStringBuilder(idsSet));
		}
		

		monitor.worked(100);
		monitor.setTaskName(Messages.getString(CallGraphJob.class, "collectingData.taskName"));

		// The builder uses the same open connection, which computeResults releases after this
		// method returns.
		CgBuilder cgBuilder = new CgBuilder(prjName, dbg, analysis, cgDirection);
		cgBuilder.computeCg(prgBackwardSid, prgForwardSid, prgWithoutSid, idsSet, 
				monitor.newChild(200));
		
		monitor.done();
		
	}

	/**
	 * Resolves assembler inputs through their child proxies and returns quoted type+name literals
	 * for children that have no sid. A child with a sid replaces its ancestor's sid in
	 * prgForwORBack and the ancestor's rid in the input rids. Each child rid is added to the input
	 * rids.
	 */
	private Set<String> resolveAssembler(OrientBaseGraph dbg, Set<Integer> prgForwORBack, Set<Integer> assPrgForwORBack) {
		Set<String> assWithoutSid = new HashSet<String>();
		
		// Proxies with aliasType 0 whose Ancestor proxy points through ProxyFor to a program whose
		// sid is in the set; crid is the child's program rid, or the proxy's own rid when it has
		// none.
		if (!assPrgForwORBack.isEmpty()) {
			
				//assembler without sid
			CloseableIterable<OrientElement> childrenPrg = dbg
					.command(new OCommandSQL("select $child.sid as csid, name, type, $anc.sid as asid, $anc.@rid.asString() as arid, "//
					+ " $child.asString() as crid "//
					+ " from ProgramProxy "//
					+ " \n let $anc = out('Ancestor')[0].out('ProxyFor')[0], "//
					+ " \n $child = ifnull(out('ProxyFor')[0], @rid, out('ProxyFor')[0].@rid) "//
					+ " where aliasType = 0 "//
					+ " and $anc.sid in ? ")).execute(assPrgForwORBack);
			
			//remove from prgForwORBack assembler ancestor with sid and add to the list the child without sid or replace the ancestor proxy with the child proxy (child with version or unknown)
			if (childrenPrg.iterator().hasNext()) {
				Set<String> inputORIDs = getInputOrids();
				for (OrientElement elem : childrenPrg) {
					Integer sid = elem.getProperty("csid");
					String crid = elem.getProperty("crid");
					Integer asid = elem.getProperty("asid");
					
					inputORIDs.add(crid);//add the child orid to inputOrids
					
					// A sid of -1 is treated the same as a null sid.
					if (sid==null || sid==-1) { //child proxy has no sid
						String name = elem.getProperty("name");
						String type = elem.getProperty("type").toString();
						assWithoutSid.add(QUOTE.concat(escapeLiteral(type)).concat(escapeLiteral(name)).concat(QUOTE));//add the name of child program
					} else { //child proxy has sid => replace the ancestor proxy with it
						prgForwORBack.add(sid);
						
						String arid = elem.getProperty("arid");
						prgForwORBack.remove(asid);
						inputORIDs.remove(arid);//remove assembler prg ancestor orid from inputORIDs
					}
					
					// Ancestors that have children are dropped here, so the next query sees only
					// assembler programs that have no children.
					assPrgForwORBack.remove(asid);
				}
			}
			//for the remaining assembler progs
			if (!assPrgForwORBack.isEmpty()) {
				// For the remaining assembler sids, only their proxy rids are added to the input
				// set.
				CloseableIterable<OrientElement> prgInfo = dbg
						.command(new OCommandSQL("select @rid.asString() as arid "//
						+ " from ProgramProxy "//
						+ " where sid in ? ")).execute(assPrgForwORBack);
				Set<String> inputORIDs = getInputOrids();
				for (OrientElement elem : prgInfo) {
					inputORIDs.add(elem.getProperty("arid"));
				}	
			}
		}

		return assWithoutSid;
	}

	/**
	 * Collects target names from API inputs: an API node adds each of its child services, and a
	 * SERVICE node adds itself. Program targets are resolved by name into start rids and forward
	 * sids, and IMS transaction targets go through the model's transaction context.
	 */
	private void processApiToPrg(OrientBaseGraph dbg, List<EZEntityID> inputs, Set<String> startPrgs,Set<Integer> prgForwardSid) {
		Set<String> progNames=new HashSet<String>();
		Set<String> cicsTrans = new HashSet<String>();//names of the cics transactions to be searched
		Set<String> imsTrans = new HashSet<String>();//names of the ims transactions to be searched
		for (EZEntityID id : inputs) {
			CatalogAPISg sg = id.getSegment(CatalogAPISg.class);
			// Inputs without a catalog segment are skipped.
			if(sg!=null){
				ApiInterface n = sg.getNode();
				switch (n.getType()) {
					case API:
						List<Node> nodes = ((Node)n).getChildren();
						if(nodes!=null){
							for(Node serv:nodes){
								processApiServices(progNames, cicsTrans, imsTrans, serv);
							}
						}
						break;
					case SERVICE:
						processApiServices(progNames, cicsTrans, imsTrans, (Node)n);
						break;
					default:
						break;
				}
			}
		}
		
		if(!progNames.isEmpty()){
			String query="select @rid as rid, name, sid, type from ProgramProxy where name in ? ";
			CloseableIterable<OrientElement> res = dbg.command(new OCommandSQL(query)).execute(new Object[]{new ArrayList<String>(progNames)});
			for(OrientElement oe: res){
				 // The rid column holds a vertex, so its identity is turned into a string.
				 startPrgs.add(((OrientVertex)oe.getProperty("rid")).getIdentity().toString());
				 prgForwardSid.add(oe.getProperty("sid"));
			}
		}
		if(!imsTrans.isEmpty()){
			//compute transactions input
			StringBuilder sbInfo = new StringBuilder();
			for(String name:imsTrans){
				sbInfo.append(QUOTE).append(escapeLiteral(name)).append(QUOTE).append(",");
			}
			// Drops the trailing comma; for example, 'T1','T2', becomes 'T1','T2'.
			sbInfo.deleteCharAt(sbInfo.length()-1);
			
			String prjName = getPrjName();
			
			startPrgs.addAll(((CallGraphModel) graphModel).createTransactionContext(prjName, dbg, sbInfo, null, prgForwardSid, prgForwardSid, false));
		}
		
	}

	/**
	 * Files the service's target name into the program, CICS transaction or IMS transaction set by
	 * its target type; other types are ignored.
	 */
	private void processApiServices(Set<String> progs, Set<String> cicsTrans, Set<String> imsTrans, Node serv) {
		String targetName = (String) serv.getInfo().get("target");
		ApiTargetType targetType = serv.getTargetType();
		switch (targetType) {
		case PROGRAM:
			progs.add(targetName);
			break;
		case TRANSACTION:
			cicsTrans.add(targetName);
			break;
		case IMS_TRANSACTION:
			imsTrans.add(targetName);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the sid to seed both directions, the same sid again when the program is assembler,
	 * and quoted type+name literals for programs that have no usable sid. Each literal is the type
	 * id followed by the name; for example, type 2 and name PAYROLL give '2PAYROLL'.
	 */
	private Triplet<Integer, Integer, Set<String>> classifyPrg(OrientBaseGraph dbg, EZSourceProgramIDSg prgIdSg, Set<Integer> prgSIDs) {
		Integer prgForwORBack = null;
		Integer assPrgForwORBack = null;
		Set<String> prgWithoutSid = new HashSet<String>();

		Integer sid = prgIdSg.getProgramId();
		
		// Only occurrences that have a real sid go to prgSIDs; all other inputs contribute their
		// ODB rid, if they have one, to the input rids.
		if (sid != null && sid != -1 && prgIdSg.getOccur() != null && prgIdSg.getOccur()) { //prg has sid and is occurrence
			prgSIDs.add(sid);
		} else if (prgIdSg.getOdbRID() != null) { //prg has no sid or is not occurrence?
			getInputOrids().add(prgIdSg.getOdbRID());
		}

		// Unlike the check above, a null occurrence flag counts as an occurrence here, so such a
		// program still seeds both directions.
		if (sid != null && sid != -1 && (prgIdSg.getOccur() == null || prgIdSg.getOccur())) {
			if (prgIdSg.getTypeId() == 8 || prgIdSg.getTypeId() == 13) { // ASM mainprg or subprg
				assPrgForwORBack = sid;
			}
			prgForwORBack = sid;
		} else {
			// Reached when the sid is missing or -1, or when the input is explicitly not an
			// occurrence.
			boolean considerPrg = true;
			if (prgIdSg.getTypeId() == 8) { //is asm
				// Looks for type 15 or 16 proxies whose Ancestor is a type-8 program with this
				// name; if any exist, their literals replace the program itself and its rid is
				// taken out of the input rids.
				String query = "select type.append(name) as det from ProgramProxy \n"
						+ " let $a = out('Ancestor')[0] \n" 
						+ " where ( type = 15 or type = 16 ) and ( ($a.name= 'MARKER' and $a.type=8) ) ";
				// quotes and backslashes in the program name are escaped so they cannot end the string literal
				CloseableIterable<OrientElement> res = dbg.command(new OCommandSQL(query.replace("MARKER", escapeLiteral(prgIdSg.getProgramName())))).execute();
				if (res.iterator().hasNext()) {
					considerPrg = false;
					for (OrientElement oe : res) {
						String det = oe.getProperty("det");
						prgWithoutSid.add(QUOTE.concat(escapeLiteral(det)).concat(QUOTE));
					}
				}
			}

			if (considerPrg) {
				prgWithoutSid.add(QUOTE.concat(prgIdSg.getTypeId().toString()).concat(escapeLiteral(prgIdSg.getProgramName())).concat(QUOTE));
			} else {
				getInputOrids().remove(prgIdSg.getOdbRID());
			}
		}
		return new Triplet<Integer, Integer, Set<String>>(prgForwORBack, assPrgForwORBack, prgWithoutSid);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Set<String> processJclToPrg(OrientBaseGraph dbg, StringBuilder sbInfo, Set<Integer> prgForwORBack, Set<String> prgWithoutSid) {
		String query = commandJCL_PGM_WITH_SID.replace("@@@@@EZLEGACY@@@@", sbInfo.toString());

		CloseableIterable<OrientElement> res = dbg.command(new OCommandSQL(query)).execute();

		Set<String> inputORIDs = getInputOrids();

		List<String[]> info = new ArrayList<String[]>();			
		Set<String> startPrgs = new HashSet<String>();

		for (OrientElement oe : res) {
			String jRid = oe.getProperty("jobrid");
			inputORIDs.add(jRid);

			Iterable<OrientVertex> steps = oe.getProperty("steps");
			for (OrientVertex stepV : steps) {
				Iterator<Vertex> jclPgmVIt = stepV.getVertices(com.tinkerpop.blueprints.Direction.OUT, "ExecPGM").iterator();
				String stepRid = stepV.getId().toString();
				boolean hasPgms = false;
				while (jclPgmVIt.hasNext()) { // there are exec pgms						
					Vertex jclPgmV = jclPgmVIt.next();
					// Only the first program context of each JCL program vertex is followed.
					Iterator<Vertex> it = jclPgmV.getVertices(com.tinkerpop.blueprints.Direction.IN, "ContextOf").iterator();//jcl pgm with program_context(to catch resolved jcl pgm)

					hasPgms = true;

					boolean matchPgmToPrg = false;
					if (it.hasNext()) { // to a program_context							
						Vertex pgmContextV = it.next();
						Iterable<Edge> edges = pgmContextV.getEdges(com.tinkerpop.blueprints.Direction.IN, "InContext");//prgProxy or imsDBproxy with program_context entry to identify programs (to catch resolved jcl pgm)

						for (Edge e : edges) {

							Boolean isPgm = e.getProperty("pgm");
							if (isPgm != null && isPgm) {
								OrientVertex prgProxyV = (OrientVertex) e.getVertex(com.tinkerpop.blueprints.Direction.OUT);										
								Integer sid = prgProxyV.getProperty("sid");

								String rid = ((CallGraphModel) graphModel).getPrgOrProxyRid(prgProxyV);

								info.add(new String[] { jRid, stepRid, rid });
								startPrgs.add(rid);
								// Proxies with a sid seed both directions; those without one are
								// passed on as quoted type+name literals.
								if (sid != null && sid != -1) {
									prgForwORBack.add(sid);
								} else {
									String name = prgProxyV.getProperty("name");
									String type =prgProxyV.getProperty("type").toString();
									prgWithoutSid.add(QUOTE.concat(escapeLiteral(type)).concat(escapeLiteral(name)).concat(QUOTE));
								}
								matchPgmToPrg = true;
							}
						}
					}
					if (!matchPgmToPrg) {
						info.add(new String[] { jRid, stepRid, null, jclPgmV.getId().toString() });							
					}
				}
				if (!hasPgms) {
					info.add(new String[] { jRid, stepRid, null, null });
				}
			}
		}
		analysis.addContextValue(JCL_PGM_INFO, info);
		return startPrgs;
	}

	@SuppressWarnings("unchecked")
	private StringBuilder processScrToPrg(OrientBaseGraph dbg, StringBuilder sbInfo, Set<Integer> prgForwORBack, Set<Integer> prgSIDs) {
		String query = command_SCREEN_PRG.replace("@@@@@EZLEGACY@@@@", sbInfo.toString());

		CloseableIterable<OrientElement> res = dbg.command(new OCommandSQL(query)).execute();

		List<String> info = new ArrayList<String>();			
		StringBuilder tranSB = new StringBuilder();

		String prjName = getPrjName();
		Set<String> inputORIDs = analysis.getContextSetValue(CgBuilder.getKey(prjName, INPUT_ORIDS));

		for (OrientElement oe : res) {
			String sRid = oe.getProperty("scrRid");
			inputORIDs.add(sRid);

			String prgs = oe.getProperty("prgs");
			// Strips the surrounding brackets; for example, "[12, 15]" becomes "12, 15" and gives
			// sids 12 and 15.
			prgs = prgs.substring(1, prgs.length() - 1);
			if (!prgs.isEmpty()) {
				String[] prgSids = prgs.split(",");
				for (String sid : prgSids) {
					Integer prgSid = Integer.valueOf(sid.trim());
					prgForwORBack.add(prgSid);
					prgSIDs.add(prgSid);
				}
			} else if ((cgLimitation==null || cgLimitation > 0)){
				L.debug("try to see if the screen is generic and is mapped with a program");
				OrientVertex sRidV = dbg.getVertex(sRid);
				Iterator<Vertex> it = sRidV.getVertices(com.tinkerpop.blueprints.Direction.OUT, "ScreenMapping").iterator();
				if(it.hasNext()){
					OrientVertex mappedPrgProxyV = (OrientVertex)it.next();
					Integer prgSid = mappedPrgProxyV.getProperty("sid");
					prgForwORBack.add(prgSid);
					prgSIDs.add(prgSid);
				}				
			}

			info.add(sRid);
			// Goes from the screen through IMSModProxyOf and then, against the direction of
			// tranCODE, to the transaction proxy; only the first match at each step is used.
			if(Direction.doBackward(cgDirection) && (cgLimitation==null || cgLimitation > 0)){
				OrientVertex sRidV = dbg.getVertex(sRid);
				Iterator<Vertex> it = sRidV.getVertices(com.tinkerpop.blueprints.Direction.OUT, "IMSModProxyOf").iterator();
				if(it.hasNext()){
					Vertex mflInfo = it.next();
					Iterator<Vertex> itt =mflInfo.getVertices(com.tinkerpop.blueprints.Direction.IN, "tranCODE").iterator();
					if(itt.hasNext()){
						Vertex mappedTranProxy = itt.next();
						String tranName = QUOTE.concat(escapeLiteral(mappedTranProxy.getProperty("name").toString())).concat(QUOTE);
						if(tranSB.length()>0){
							tranSB.append(", ");
						}
						tranSB.append(tranName);
					}
				}
			}

		}
		analysis.addContextValue(SCR_PRG_INFO, info);
		return tranSB;
	}

	private String getPrjName() {
		return (String) analysis.getContextValue("input_project_names");
	}

	/**
	 * Escapes a value for a single-quoted SQL literal: backslashes are doubled first, then quotes
	 * get a backslash, so O'K becomes O\'K. Null is returned unchanged.
	 */
	private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * The input rid set owned by the model, used by the classification and JCL helpers.
	 */
	private Set<String> getInputOrids() {
		return ((CallGraphModel) graphModel).getInputOrids();
	}

	private Triplet<Boolean, Boolean, Boolean> computeCgType() {
		// A missing key counts as false.
		boolean isJobCg = analysis.getContextValue(ANALYSIS_JOB_KEY)!=null ? (Boolean)analysis.getContextValue(ANALYSIS_JOB_KEY) : false;
		boolean isScreenCg = analysis.getContextValue(ANALYSIS_SCREEN_KEY)!=null ? (Boolean)analysis.getContextValue(ANALYSIS_SCREEN_KEY) : false;
		boolean isTranCg = analysis.getContextValue(ANALYSIS_TRANSACTION_KEY)!=null ? (Boolean)analysis.getContextValue(ANALYSIS_TRANSACTION_KEY) : false;
		return new Triplet<Boolean, Boolean, Boolean>(isJobCg, isScreenCg, isTranCg);
	}

	@Override
	protected IStatus finalTSGraphOperations(IProgressMonitor pmonitor, IStatus result) {
		SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
		monitor.setTaskName(Messages.getString(CallGraphJob.class, "dolayout.taskName"));
		// Filters are registered and initialised only after the base operations; the node
		// collection covers every graph of the model, and the HashSet drops duplicates.
		IStatus statusResult = super.finalTSGraphOperations(monitor,result);
		if (gfi != null) {
			addFilters(gfi);
			Collection<TSGraphMember> allNodes = new HashSet<TSGraphMember>();
			for (TSEGraph gr : graphModel.getGraphs()) {
				allNodes.addAll(gr.nodes());
			}
			if(graphModel!=null){
				gfi.initFilters(graphManager, graphModel.getGraph(), canvas,
						graphInfo.getOverviewComponent(), allNodes);
			}
		}
		monitor.setWorkRemaining(0);
		return statusResult;
	}

	@Override
	public void makeGraphActions() {
		// Edge and icon actions are added on top of the base actions; getMenuItems,
		// getToolBarItems and changeActionsState contribute and toggle the same groups.
		super.makeGraphActions();
		createEdgesActions();
		createIconActions();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List getMenuItems() {
		List menus = super.getMenuItems();
		contributeEdgesEntries(menus);
		contributeIconEntries(menus);
		return menus;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List getToolBarItems() {
		// Edge and icon entries come first, then a separator, then the base toolbar items.
		List defaultTools = super.getToolBarItems();
		List toolbars = new ArrayList();
		contributeEdgesEntries(toolbars);
		contributeIconEntries(toolbars);
		toolbars.add(new Separator());
		toolbars.addAll(defaultTools);
		return toolbars;

	}

	@Override
	public void changeActionsState(boolean state) {
		super.changeActionsState(state);
		changeEdgesActionsState();
		changeIconsActionsState(state);
	}

	@Override
	protected TSCommand doLayout(int type, TSEGraph graph) {
		TSCommand layoutCommand = null;
		switch (type) {
		case HIERARCHICAL_LAYOUT:
			L.debug("do specific constraints layout");
			layoutCommand = ((CallGraphModel) graphModel).createCustomHLayoutCommand(graph);
			if (layoutCommand == null) {
				layoutCommand = super.doLayout(type, graph);//if not defined do automatic
			}
			break;
		default:
			layoutCommand = super.doLayout(type, graph);
			break;
		}
		return layoutCommand;
	}

	private void addEntriesToLegend(LegendPanel legend, int uiStyle, GraphFilterInfo gfi) {
		// add nodes
		if (legend != null)
			legend.setFilters(gfi);
		// Here only the presence of the job key is checked, not its value.
		boolean isJobCallgraph = analysis.getContextValue(ANALYSIS_JOB_KEY) != null ? true : false;
		com.ez.cobol.callgraph.utils.Utils.addMainframeNodesToLegend(legend, uiStyle, isJobCallgraph, graphModel.getNodeTypesForLegend());
		addEdgesToLegend(legend);
		Utils.addRestrictionMarkersToLegend(legend, graphModel.getRestrictionTypesForLegend());
	}
	
	/**
	 * Edge entries are sorted by label so the legend order does not depend on the order of the
	 * set.
	 */
	private void addEdgesToLegend(LegendPanel legend) {
		Set<IGraphEdgeLegendInfo> edgeTypesSetForLegend = graphModel.getEdgeTypesForLegend();
		// convert set to list
		List<IGraphEdgeLegendInfo> edgeTypesList = new ArrayList<IGraphEdgeLegendInfo>(edgeTypesSetForLegend);
		// sort
		Collections.sort(edgeTypesList, new Comparator<IGraphEdgeLegendInfo>() {
			@Override
			public int compare(IGraphEdgeLegendInfo o1, IGraphEdgeLegendInfo o2) {
				return o1.getLegendLabel().compareTo(o2.getLegendLabel());
			}
		});
		// add to legend
		for (IGraphEdgeLegendInfo edgeLegendInfo : edgeTypesList) {
			legend.placeLegendEntry(edgeLegendInfo.getLegendImagePath(), edgeLegendInfo.getLegendLabel());
		}
	}

	/**
	 * Registers each node class that the filter panel can show or hide.
	 */
	private void addFilters(GraphFilterInfo gfi) {
		gfi.registerFilterType(ADSDialogProgramNode.class);
		gfi.registerFilterType(ADSProcessProgramNode.class);
		gfi.registerFilterType(AlgolProgramNode.class);
		gfi.registerFilterType(AssemblerProgramNode.class);
		gfi.registerFilterType(AsmCsectProgramNode.class);	
		gfi.registerFilterType(AsmEntryProgramNode.class);
		gfi.registerFilterType(CLProgramNode.class);
		gfi.registerFilterType(CobolProgramNode.class);
		gfi.registerFilterType(FortranProgramNode.class);
		gfi.registerFilterType(JCLJobNode.class);
		gfi.registerFilterType(JCLPgmNode.class);
		gfi.registerFilterType(NaturalProgramNode.class);
		gfi.registerFilterType(PLIProgramNode.class);
		gfi.registerFilterType(EZRexxProgramNode.class);
		gfi.registerFilterType(SCLProgramNode.class);
		gfi.registerFilterType(SmartDbModuleProgramNode.class);
		gfi.registerFilterType(SmartSubroutineNode.class);
		gfi.registerFilterType(UnknownProgramNode.class);
		gfi.registerFilterType(AdabasNode.class);
		gfi.registerFilterType(AdsMapNode.class);
		gfi.registerFilterType(ResourceFileNode.class);
		gfi.registerFilterType(ResourceSQLTableNode.class);
		gfi.registerFilterType(ResourceDatacomTableNode.class);
		gfi.registerFilterType(NaturalMapNode.class);
		gfi.registerFilterType(IdmsSetNode.class);
		gfi.registerFilterType(IdmsRecordNode.class);
		gfi.registerFilterType(TransactionNode.class);
		gfi.registerFilterType(QueueNode.class);
		gfi.registerFilterType(QueueManagerNode.class);
		gfi.registerFilterType(PrinterFileNode.class);
		gfi.registerFilterType(SmartScreenNode.class);
		gfi.registerFilterType(CLFileNode.class);
		gfi.registerFilterType(IMSDBNode.class);
		gfi.registerFilterType(TerminalNode.class);
		gfi.registerFilterType(TerminalOrTransactionNode.class);
		gfi.registerFilterType(TPMSXMapNode.class);
		gfi.registerFilterType(DBFileNode.class);
		gfi.registerFilterType(DALFileNode.class);
		gfi.registerFilterType(DBINode.class);
		gfi.registerFilterType(IMSDBSegmentNode.class);
		gfi.registerFilterType(IMSDBLogicSegmentNode.class);

		gfi.registerFilterType(ScreenNode.class);
		gfi.registerFilterType(IMSTransactionNode.class);
		gfi.registerFilterType(ApiNode.class);
		gfi.registerFilterType(ApiServiceNode.class);
		gfi.registerFilterType(GenericTransactionNode.class);
		gfi.registerFilterType(GenericMapNode.class);
		gfi.registerFilterType(JavaProgramNode.class);
	}

	@Override
	public void closing() {
		super.closing();

	}

	/**
	 * Tab metadata for the graph: icon, title, tooltip and legend, all derived from the outer
	 * job's analysis context and its direction and limit fields.
	 */
	public class GraphInfo extends GraphInfoAdapter {

		public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n5737-B16\n\u00a9 Copyright Example Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

		GraphFilterInfo gfi = null;
		private Image screenImage;
		private Image transactionImage;
		private Image jobImage;

		/**
		 * Registers the four call graph icons under fixed keys so that getImage can look them up.
		 */
		public GraphInfo(EZEntityID id) {
			super(id);
			SharedImages.registerImage("screenCallgraph", "icons/screen_callgraph.png"); //$NON-NLS-1$
			SharedImages.registerImage("transactionCallgraph", "icons/Transaction.png"); //$NON-NLS-1$
			SharedImages.registerImage("jobCallgraph", "icons/jobcallgraph.png"); //$NON-NLS-1$
			SharedImages.registerImage("programCallgraph", "icons/programcall.png"); //$NON-NLS-1$
		}

		public void disposeImage() {
		}

		/**
		 * Picks the icon by the first key present, checked in the order screen, transaction, job;
		 * any other graph, API included, gets the program icon. Each image is fetched once and
		 * then cached.
		 */
		public Image getImage() {
			if (analysis.getContextValue(ANALYSIS_SCREEN_KEY) != null) {//is a screen call graph
				if (screenImage == null) {
					screenImage = SharedImages.getImage("screenCallgraph");
				}
				return screenImage;
			} else if (analysis.getContextValue(ANALYSIS_TRANSACTION_KEY) != null) {//is a transaction call graph	
				if (transactionImage == null) {
					transactionImage = SharedImages.getImage("transactionCallgraph");
				}
				return transactionImage;
			}else if(analysis.getContextValue(ANALYSIS_JOB_KEY) != null) {
				if (jobImage == null) {
					jobImage = SharedImages.getImage("jobCallgraph");
				}
				return jobImage;
			}
			
			if (image == null) {
				image = SharedImages.getImage("programCallgraph");
			}
			return image;
		}

		@Override
		@SuppressWarnings({ "unchecked" })
		public String getText() {
			return getText(true);
		}

		/**
		 * Joins input names with ", ". When truncating, it stops after MAXNAMES names and records
		 * how many were left; for example, 12 inputs give 10 names, the count "2", and the
		 * "tab.name.with.more" message.
		 */
		public String getText(boolean truncate) {
			StringBuffer buf = new StringBuffer();
			List<EZEntityID> inputs = (List<EZEntityID>) analysis.getContextListValue("input_list");
			String inputsTextCount = "";//$NON-NLS-1$
			if(inputs!=null) {
				int idx = 0;
				int all = inputs.size();
				for(EZEntityID input : inputs) {
					if(truncate && idx>=MAXNAMES) {
						inputsTextCount += (all-idx);
						break;
					}
					idx++;
					if(analysis.getContextValue(ANALYSIS_TRANSACTION_KEY)!=null){
						EZSourceTransactionIDSg trIdSg =input.getSegment(EZSourceTransactionIDSg.class);
						buf.append(trIdSg.getTransactionName());
					}else if(analysis.getContextValue(ANALYSIS_SCREEN_KEY)!=null){
						EZSourceScreenIDSg scrIdSg = input.getSegment(EZSourceScreenIDSg.class);
						buf.append(scrIdSg.getScreenNameToPrint());
					}else if(analysis.getContextValue(ANALYSIS_JOB_KEY)!=null){
						EZSourceJobIDSg jobIdSg = input.getSegment(EZSourceJobIDSg.class);
						buf.append(jobIdSg.getJobExpandedName());
					}else if(analysis.getContextValue(ANALYSIS_API_KEY)!=null){
						CatalogAPISg apiSg = input.getSegment(CatalogAPISg.class);
						buf.append(apiSg.getNode().getName());
					}else{
						EZSourceProgramIDSg prgIdSg = input.getSegment(EZSourceProgramIDSg.class);
						buf.append(prgIdSg.getListableName());
					}
					// Adds a separator after every name except the last one written; with 3
					// inputs, commas follow the first and second names.
					if(idx != (truncate ? Math.min(all, MAXNAMES) : all)) {
						buf.append(", ");
					}
				}
			}
			// The type label follows the same key-presence order as the name branch, but with job
			// checked first.
			String type;
			if (analysis.getContextValue(ANALYSIS_JOB_KEY) != null) {
				type = Messages.getString(CallGraphJob.class, "job.type");
			} else if (analysis.getContextValue(ANALYSIS_SCREEN_KEY) != null) {//is a screen call graph
				type = Messages.getString(CallGraphJob.class, "screen.type");
			} else if (analysis.getContextValue(ANALYSIS_TRANSACTION_KEY) != null) {//is a transaction call graph
				type = Messages.getString(CallGraphJob.class, "transaction.type");
			} else if (analysis.getContextValue(ANALYSIS_API_KEY) != null) {
				type = Messages.getString(CallGraphJob.class, "api.type");
			} else {
				type = Messages.getString(CallGraphJob.class, "program.type");
			}
			

			if(inputsTextCount.isEmpty()) {
				tabName = Messages.getString(CallGraphJob.class,
						"tab.name",//$NON-NLS-1$
						new String[] { buf.toString(), analysis.getContextValue("input_project_names").toString(), type });
			} else {
				tabName = Messages.getString(CallGraphJob.class,
						"tab.name.with.more",//$NON-NLS-1$
						new String[] { buf.toString(), inputsTextCount, analysis.getContextValue("input_project_names").toString(), type });
			}
			return tabName;

		}

		public String getTooltip() {
			// Starts from tabName, so it depends on getText having set it, and then appends the
			// direction and limit text.
			StringBuffer buf = new StringBuffer(tabName);
			if (cgDirection != null) {
				if (isCgLimited != null && isCgLimited) {
					buf.append(Messages.getString(CallGraphJob.class, "tooltip.text.cgDir.cgLim",//$NON-NLS-1$
							new String[] { cgDirection.toString(), cgLimitation.toString() }));
				} else {
					buf.append(Messages.getString(CallGraphJob.class, "tooltip.text.cgDir",//$NON-NLS-1$
							new String[] { cgDirection.toString() }));
				}
			} else if (isCgLimited != null && isCgLimited) {
				buf.append(Messages.getString(CallGraphJob.class, "tooltip.text.cgLim",//$NON-NLS-1$
						new String[] { cgLimitation.toString() }));
			}
			
			if (GraphUtils.cgToOtherPrj(graphManager)) {
				buf.append(Messages.getString(CallGraphJob.class, "tooltip.expand.other.prj"));
			}
			
			return buf.toString();
		}

		public ComponentBuilderInterface getLegendControl() {
			return new ComponentBuilderInterface() {

				// Builds the legend inside a scrolled composite, sized to the packed legend, and
				// stores it in the inherited legend field that getPercent and dispose use.
				public Composite buildComponent(Composite parent) {
					ScrolledComposite sc = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
					// create the object
					legend = new LegendPanel(sc, SWT.NONE);
					com.ez.cobol.callgraph.utils.Utils.setImageProvider(legend);
					addEntriesToLegend(legend, graphModel.getUIStyle(), gfi);
					// put the legend in the scrolledcomposite
					sc.setContent(legend);
					sc.setExpandHorizontal(true);
					sc.setExpandVertical(true);

					legend.pack();
					sc.setMinSize(legend.getSize());

					return sc;
				}

				// Gives the share of the viewer's width left after the legend; for example, a
				// viewer 800 wide with a legend 200 wide gives 75. It uses the legend created by
				// buildComponent.
				public int getPercent() {
					// get the legend size 
					int legendW = legend.getSize().x;
					// viewer = legend's scrollcomposite parent
					int x = legend.getParent().getParent().getSize().x;
					// percent
					return 100 * (x - legendW) / x;
				}

			};

		}

		public boolean hasLegend() {
			return true;
		}

		public ISelectionListener getSelectionListener() {
			return null;
		}

		public GraphFilterInfo getGraphFilterInfo() {
			return gfi;
		}

		@Override
		public void setGraphFilterInfo(GraphFilterInfo gfi) {
			this.gfi = gfi;
		}

		@Override
		public void dispose() {
			// Releases the filter info and the legend and drops the cached image references before
			// the base dispose runs.
			gfi=null;
			if(legend!=null){
				legend.dispose();
				legend=null;
			}
			if (screenImage != null) {
				screenImage = null;
			}
			if (transactionImage != null) {
				transactionImage = null;
			}
			if (jobImage != null) {
				jobImage = null;
			}
			super.dispose();
		}

	}

}
