/*
 * Builds the program flow graph of one selected program, or, when a path is selected, writes a
 * graph file for each available program. computeResults opens a non-transactional OrientDB graph
 * and hands it to computeValues. computeValues finds the program vertex and runs one query over
 * its paragraphs. Through processInfo it parses the GoTo, CallProc and ADSCall edge columns, and
 * it stores paragraphs, edges and resources as analysis context values under the keys declared
 * below. The constructor runs initGraphDetails, which creates the graph info, the shared filter
 * info and the model. buildComponents, the action builders, the legend and the type-5 custom
 * layout then work against those objects.
 */
package com.ez.graphs.viewer.callgraph.programflow;

import com.ez.cobol.callgraph.nodes.ADSDialogProgramNode;
import com.ez.cobol.callgraph.nodes.AdabasNode;
import com.ez.cobol.callgraph.nodes.AdsMapNode;
import com.ez.cobol.callgraph.nodes.AlgolProgramNode;
import com.ez.cobol.callgraph.nodes.AsmCsectProgramNode;
import com.ez.cobol.callgraph.nodes.AsmEntryProgramNode;
import com.ez.cobol.callgraph.nodes.AssemblerProgramNode;
import com.ez.cobol.callgraph.nodes.CLProgramNode;
import com.ez.cobol.callgraph.nodes.CobolProgramNode;
import com.ez.cobol.callgraph.nodes.DALFileNode;
import com.ez.cobol.callgraph.nodes.DBFileNode;
import com.ez.cobol.callgraph.nodes.DBINode;
import com.ez.cobol.callgraph.nodes.EZRexxProgramNode;
import com.ez.cobol.callgraph.nodes.FortranProgramNode;
import com.ez.cobol.callgraph.nodes.GenericTransactionNode;
import com.ez.cobol.callgraph.nodes.IMSDBLogicSegmentNode;
import com.ez.cobol.callgraph.nodes.IMSDBNode;
import com.ez.cobol.callgraph.nodes.IMSDBSegmentNode;
import com.ez.cobol.callgraph.nodes.IMSTransactionNode;
import com.ez.cobol.callgraph.nodes.IdmsRecordNode;
import com.ez.cobol.callgraph.nodes.IdmsSetNode;
import com.ez.cobol.callgraph.nodes.JavaProgramNode;
import com.ez.cobol.callgraph.nodes.NaturalMapNode;
import com.ez.cobol.callgraph.nodes.NaturalProgramNode;
import com.ez.cobol.callgraph.nodes.PLIProgramNode;
import com.ez.cobol.callgraph.nodes.ParagraphNode;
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
import com.ez.cobol.callgraph.utils.Utils;
import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.graphs.viewer.callgraph.Activator;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.callgraph.utils.GraphUtils;
import com.ez.graphs.viewer.odb.ui.ResolutionBaseJob;
import com.ez.graphs.viewer.utils.ProgFlowNodeLegendInfo;
import com.ez.graphs.viewer.utils.SharedImages;
import com.ez.internal.analysis.config.inputs.EZFlowChartPrg;
import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.model.ProgramType;
import com.ez.report.application.model.BaseMainframeResource4GUI;
import com.ez.report.application.model.PrgOrIncludeWithPathInput;
import com.ez.workspace.analysis.EZAnalysis;
import com.ez.workspace.analysis.EZAnalysisType;
import com.ez.workspace.analysis.graph.AnalysisGraphManager;
import com.ez.workspace.analysis.graph.gui.ComponentBuilderInterface;
import com.ez.workspace.analysis.graph.gui.EZFitInCanvasCommand;
import com.ez.workspace.analysis.graph.gui.LegendPanel;
import com.ez.workspace.analysis.graph.job.GraphTSJobAdapter;
import com.ez.workspace.analysis.graph.model.AbstractAnalysisGraphModel;
import com.ez.workspace.analysis.graph.model.GraphFilterInfo;
import com.ez.workspace.analysis.graph.model.GraphInfoAdapter;
import com.ez.workspace.analysis.graph.model.IGraphEdgeLegendInfo;
import com.ez.workspace.analysis.graph.model.IGraphNodeLegendInfo;
import com.ez.workspace.analysis.graph.mouseHook.EZMouseTool;
import com.ez.workspace.model.EZWorkspace;
import com.ez.workspace.model.segments.EZSourceProgramIDSg;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;
import com.tomsawyer.graph.TSGraphMember;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.interactive.command.TSCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ProgramFlowGraphJob is the job used for building the graph representing the program flow
 *
 */
public class ProgramFlowGraphJob extends ResolutionBaseJob {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5737-B16\n\u00a9 Copyright IBM Corp. 2003, 2023.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$

	private static final Logger L = LoggerFactory.getLogger(ProgramFlowGraphJob.class);
	/**
	 * Created in makeGraphActions only when the input is not an ADS process program, and otherwise
	 * left null. getToolBarItems and changeActionsState check for null before using it.
	 */
	private Action flowChartAction = null;
	/**
	 * Radio action for the custom resources layout, type 5. It is created in makeGraphActions and
	 * dropped in closing, so changeActionsState checks it for null.
	 */
	private GraphTSJobAdapter.ProgressAction customLayout = null;

	/**
	 * Keys under which computeValues publishes its results in the analysis context.
	 * PARAGRAPHS_INFO holds a map keyed by ordinal number. The GoTo, CallProc and ADS keys hold
	 * lists of Object[] rows built by processInfo.
	 */
	public static final String PARAGRAPHS_INFO = "paragraphs information";
	public static final String GO_TO_INFO = "go to statements information";
	public static final String PROGRAM_TYPE = "PROGRAM_TYPE";
	public static final String PROGRAM_VERTEX_ID = "PROGRAM_VERTEX_ID";
	public static final String PL1_CALL_INTERNAL_PROC_INFO = "PL1 call internal proc statements information";
	public static final String ADS_CALL_INFO = "ADS call statement";
	public static final String IS_IMS_SEGMENTS_HIERACHY = "is_IMS_segments_hierarchy";

	/**
	 * Selects the children of the program's first HasCB child (its paragraph blocks). For each one
	 * it returns the paragraph's own properties and, per outgoing GoTo, CallProc or ADSCall edge,
	 * parallel lists rendered as strings under the prefixes gt, cp and ads. Only gt has a fourth
	 * column. The placeholder is replaced by the program record id before execution.
	 */
	private static final String query_info = //
			"select @rid.asString() as paraRid, name, ordinalNumber, isPrgExit, isExitPara, referenceCount, parafallthroughtype, numOfStmt, numOfLines," //
					+ "\noutE('GoTo').toOrdinalNumber.asString() as gt1, outE('GoTo').conditionalType.asString() as gt2, out('GoTo').typeId.asString() as gt3, out('GoTo').@rid.asString() as gt4," //
					+ "\noutE('CallProc').toOrdinalNumber.asString() as cp1, out('CallProc').typeId.asString() as cp2, out('CallProc').@rid.asString() as cp3," //
					+ "\noutE('ADSCall').toOrdinalNumber.asString() as ads1, out('ADSCall').typeId.asString() as ads2, out('ADSCall').@rid.asString() as ads3\n" //
					+ "from (select expand (out('HasCB')[0].out('HasCB')) from @@@@@EZLEGACY@@@@ FETCHPLAN in_*:-2 out_*:-2)";

	/**
	 * @param id
	 */
	public ProgramFlowGraphJob(EZEntityID id) {
		// Running initGraphDetails right after super(id) requires the superclass constructor to
		// have set analysis, because both the model constructor and isIMSHierarchicalModel use it.
		super(id);

		// a mouse actions hook specific to the flow graph
		mouseActionsHook = new FlowGraphMouseActionHook(id);
		// Must run after the hook is created, so that buildComponents later finds graphInfo and
		// graphModel ready to hand to the hook.
		initGraphDetails();
	}

	@Override
	protected void initGraphDetails() {
		// The job registers itself as close hook of the graph info it owns.
		graphInfo = new ProgFlowGraphInfo(id);
		graphInfo.setCloseHook(this);
		// One GraphFilterInfo instance is shared by the job field gfi and the graph info. The
		// legend filters and finalTSGraphOperations therefore act on the same filter state.
		gfi = new GraphFilterInfo();
		graphInfo.setGraphFilterInfo(gfi);
		// register the filter types
		addFilters(gfi);
		// The model receives a fresh AnalysisGraphManager, and graphManager is read back from the
		// model, so the job and the model work on the same manager.
		graphModel = new FlowGraphModel(new AnalysisGraphManager(), analysis);
		((FlowGraphModel) graphModel).setIMSHierarchicalModel(isIMSHierarchicalModel());
		graphManager = graphModel.getGraphManager();

		// Content providers are set up before the superclass finishes its own initialisation.
		initContentProviders();
		super.initGraphDetails();
	}

	/**
	 * @return whether IMS segments are shown as a hierarchy
	 */
	public boolean isIMSHierarchicalModel() {
		// The context must hold a Boolean under this key. A missing value makes the unboxing throw
		// a NullPointerException.
		return (Boolean)analysis.getContextValue(IS_IMS_SEGMENTS_HIERACHY);
	}

	@Override
	public void buildComponents(Composite composite) {
		// The canvas exists only after the superclass has built the components, so the mouse tool
		// is registered afterwards.
		super.buildComponents(composite);
		// The EZMouseTool wraps the flow-graph hook and becomes the default tool. Clicks therefore
		// go to FlowGraphMouseActionHook.
		canvas.getToolManager().register("mouse", new EZMouseTool(mouseActionsHook));
		canvas.getToolManager().setDefaultTool(canvas.getToolManager().getTool("mouse"));
		mouseActionsHook.setAnalysis(analysis);
		mouseActionsHook.setSelectJob(selectJob);
		mouseActionsHook.setGraphInfo(graphInfo);
		mouseActionsHook.setGraphModel(graphModel);
	}

	/**
	 * Collects the data of one program. It stores the type, looks up the program vertex by sid,
	 * queries its paragraphs and their GoTo, CallProc and ADSCall edges, and then rebuilds each
	 * resource type. With a non-null path it also loads the model and writes the graph to a file.
	 * Progress comes from the given monitor, in children of 100 ticks per resource type.
	 */
	private void computeValues(AbstractAnalysisGraphModel graphModel, IProgressMonitor pmonitor, int prgTypeId, int prgId, String programName, String path,
			OrientBaseGraph dbg, Properties env) {
		SubMonitor monitor = SubMonitor.convert(pmonitor);

		// PROGRAM_TYPE is set before the lookup, so it is present even when the program is not
		// found. Of the paragraph keys, only PARAGRAPHS_INFO is removed before querying.
		analysis.addContextValue(PROGRAM_TYPE, prgTypeId);
		analysis.removeContextValue(PARAGRAPHS_INFO);

		String query = "select @rid.asString() as rid from program where sid = ? ";

		// Positional parameter: prgId fills the single '?'. Only the first matching vertex is
		// used.
		CloseableIterable<Vertex> res = dbg.command(new OCommandSQL(query)).execute(prgId);
		if ( res != null && res.iterator().hasNext() ) {
			Vertex v = res.iterator().next();
			String pRid = v.getProperty("rid");
			analysis.addContextValue(PROGRAM_VERTEX_ID, pRid);
			// Closed here because res is reassigned to the paragraph query below.
			res.close();

			// compute paragraphs info
			long start = System.currentTimeMillis();
			L.debug("start computing paragraphs");
			// Placing the program record id in the FROM clause makes the subquery expand from that
			// vertex.
			String infoQuery = query_info.replace("@@@@@EZLEGACY@@@@", pRid);
			res = dbg.command(new OCommandSQL(infoQuery)).execute();
			L.info("executed query {}", infoQuery);

			if ( res != null && res.iterator().hasNext() ) {
				// The LinkedHashMap keeps the query order. A repeated ordinal number replaces the
				// earlier value but keeps its first position.
				Map<Integer, Object[]> paraMap = new LinkedHashMap<Integer, Object[]>();
				List<Object[]> goToInfo = new ArrayList<Object[]>();
				List<Object[]> callProcInfo = new ArrayList<Object[]>();
				List<Object[]> adsCallInfo = new ArrayList<Object[]>();
				for (Vertex paraCBV : res) {
					String paraName = paraCBV.getProperty("name");
					String paraRid = paraCBV.getProperty("paraRid");
					Integer ordinalNumber = paraCBV.getProperty("ordinalNumber");
					Boolean isExitPara = paraCBV.getProperty("isExitPara");
					Boolean isPrgExit = paraCBV.getProperty("isPrgExit");
					Integer referenceCount = paraCBV.getProperty("referenceCount");
					Integer parafallthroughtype = paraCBV.getProperty("parafallthroughtype");
					Integer numOfStmt = paraCBV.getProperty("numOfStmt");
					Integer numOfLines = paraCBV.getProperty("numOfLines");
					paraCBV.getId().toString();

					// Consumers index this array by position: 0 rid, 1 name, 2 ordinal, 3
					// isExitPara, 4 isPrgExit, 5 referenceCount, 6 fall-through type, 7
					// statements, 8 lines. Note that 3 and 4 are swapped relative to the query's
					// column order.
					Object[] info = new Object[] { paraRid, paraName, ordinalNumber, isExitPara, isPrgExit, referenceCount, parafallthroughtype, numOfStmt,
							numOfLines };
					paraMap.put(ordinalNumber, info);

					// Each parser appends zero or more rows tagged with this paragraph's ordinal
					// number, so one paragraph can contribute several edges.
					processInfo(goToInfo, ordinalNumber, paraCBV, "gt");
					processInfo(callProcInfo, ordinalNumber, paraCBV, "cp");
					processInfo(adsCallInfo, ordinalNumber, paraCBV, "ads");
				}
				L.debug("end computing paragraphs in " + (System.currentTimeMillis() - start) + " ms");
				// Published only after the loop, and only when the query returned at least one
				// paragraph.
				analysis.addContextValue(PARAGRAPHS_INFO, paraMap);
				analysis.addContextValue(GO_TO_INFO, goToInfo);
				analysis.addContextValue(PL1_CALL_INTERNAL_PROC_INFO, callProcInfo);
				analysis.addContextValue(ADS_CALL_INFO, adsCallInfo);

				// get resources
				boolean isIMSHierarchy = isIMSHierarchicalModel();
				start = System.currentTimeMillis();
				// The builder starts with the program record id and is passed to every
				// buildResources and buildExtResources call below.
				StringBuilder idsSb = new StringBuilder();
				idsSb.append(pRid);
				// build resources
				for (String resType : GraphUtils.resourceTypes) {
					long lstart = System.currentTimeMillis();
					analysis.removeContextValue("resources_Info_" + resType);
					analysis.addAllContextValues(GraphUtils.buildResources(null, resType, dbg, idsSb, true, isIMSHierarchy, monitor.newChild(100)));

					L.debug("computing " + resType + " in " + (System.currentTimeMillis() - lstart) + " ms");
					if ( monitor.isCanceled() ) {
						break;
					}

				}

				// Same pattern for the extended resource types, but without the IMS hierarchy
				// flag. Cancellation again leaves the types not yet processed untouched.
				for (String resType : GraphUtils.extResourceTypes) {
					long lstart = System.currentTimeMillis();
					analysis.removeContextValue("resources_Info_" + resType);
					analysis.addAllContextValues(GraphUtils.buildExtResources(null, resType, dbg, idsSb, true, monitor.newChild(100)));
					L.debug("computing " + resType + " in " + (System.currentTimeMillis() - lstart) + " ms");
					if ( monitor.isCanceled() ) {
						break;
					}
				}
				L.debug("computing resouces in " + (System.currentTimeMillis() - start) + " ms");

			}
			// Closes the paragraph result set, or the first result set when it was empty.
			if ( res != null ) {
				res.close();
			}
		} else {
			// When the program is not found, no paragraph or resource values are stored.
			L.debug("program having id " + prgId + "not found in orientDB");
		}

		// A path is only given in batch mode. The model is loaded from the values just stored,
		// written as programName under path, and the TSEGraph is disposed, so nothing stays in
		// memory between programs.
		if ( path != null ) {
			graphModel.loadGraph(new NullProgressMonitor());

			TSEGraph newGraph = graphModel.getGraph();
			// write the graph to a file
			((FlowGraphModel) graphModel).writeGraphToFile(newGraph, programName, path.toString());
			newGraph.dispose();
		}
	}

	/**
	 * Turns one edge kind of a paragraph into rows. Each column string is a bracketed,
	 * comma-separated list, with values aligned by index. Example for prefix gt with gt1 "[3, 7]",
	 * gt2 "[0, 1]", gt3 "[12, 12]", gt4 "[#25:4, #25:9]" on ordinal 2: the rows are {2, 3, 0,
	 * "12", "#25:4"} and {2, 7, 1, "12", "#25:9"}.
	 */
	private void processInfo(List<Object[]> info, Integer ordinalNumber, Vertex paraCBV, String prefix) {
		String column1 = paraCBV.getProperty(prefix + "1");
		// Null, or a string of at most two characters such as "[]", means the paragraph has no
		// edges of this kind.
		if ( column1 == null || column1.length() <= 2 )
			return;
		// Drops the surrounding brackets before splitting on commas. Column 1 determines how many
		// rows are produced.
		column1 = column1.substring(1, column1.length() - 1);
		String[] column1Values = column1.split(",");

		String column2 = paraCBV.getProperty(prefix + "2");
		column2 = column2.substring(1, column2.length() - 1);
		String column2Values[] = column2.split(",");

		String column3 = paraCBV.getProperty(prefix + "3");
		column3 = column3.substring(1, column3.length() - 1);
		String column3Values[] = column3.split(",");

		String column4 = paraCBV.getProperty(prefix + "4");
		// Only the gt prefix has a fourth column. For cp and ads the rows are {ordinal, target
		// ordinal, typeId, rid}, with column 2 kept as a string, not an Integer.
		if ( column4 != null ) {
			column4 = column4.substring(1, column4.length() - 1);
			String column4Values[] = column4.split(",");

			for (int i = 0; i < column1Values.length; i++) {
				// Integer.valueOf throws NumberFormatException if a target ordinal or conditional
				// type is not numeric.
				info.add(new Object[] { ordinalNumber, Integer.valueOf(column1Values[i].trim()), Integer.valueOf(column2Values[i].trim()), column3Values[i].trim(), column4Values[i].trim() });
			}
		} else for (int i = 0; i < column1Values.length; i++) {
			info.add(new Object[] { ordinalNumber, Integer.valueOf(column1Values[i].trim()), column2Values[i].trim(), column3Values[i].trim() });
		}
	}

	/**
	 * The total work is 500 plus 100 per resource type. For example, with 4 resource types there
	 * are 900 ticks: 100 go to the superclass and 800 to collecting program data.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void computeResults(AbstractAnalysisGraphModel graphModel, IProgressMonitor pmonitor) {
		SubMonitor monitor = SubMonitor.convert(pmonitor, 500 + (100 * GraphUtils.resourceTypes.size()));
		monitor.setTaskName(Messages.getString(ProgramFlowGraphJob.class, "collectingData.taskName"));
		super.computeResults(graphModel, monitor.newChild(100));

		// The env properties select the database, and the same properties are needed to release
		// the connection in the finally block.
		Properties env = (Properties) analysis.getContextValue("env");
		OrientBaseGraph dbg = ConnectionUtils.getNoTxGraph(env);
		// the connection is always released at the end
		try {
			// now check if we have path and if so load all the programs
			List<EZEntityID> inputs = (List<EZEntityID>) analysis.getContextListValue("input_list");
			Object path = analysis.getContextValue("selected path");
			// A non-blank selected path switches to batch mode, where every available resource is
			// processed and written to that path.
			if ( (path != null) && (!path.toString().trim().equals("")) ) {
				List<BaseMainframeResource4GUI> availableResources = (List<BaseMainframeResource4GUI>) analysis.getContextListValue("available resources");
				// The data share is split evenly: setWorkRemaining(n) followed by newChild(1) per
				// program gives each program 1/n of it.
				SubMonitor programsMonitor = monitor.newChild(400 + (100 * GraphUtils.resourceTypes.size())).setWorkRemaining(availableResources.size());
				for (BaseMainframeResource4GUI element4GUI : availableResources) {
					PrgOrIncludeWithPathInput element = (PrgOrIncludeWithPathInput) element4GUI.getObject();
					int prgTypeId = element.getTypeCode();
					int prgId = element.getProgramID();
					String programName = element.getListableName();
					// Each program runs through computeValues separately, which first drops the
					// paragraphs and resources of the program before.
					computeValues(graphModel, programsMonitor.newChild(1), prgTypeId, prgId, programName, path.toString(), dbg, env);
				}
			} else {
				// single input: use its program type and id
				EZEntityID entity = inputs.get(0);
				EZSourceProgramIDSg prgIdSg = entity.getSegment(EZSourceProgramIDSg.class);

				int prgId = prgIdSg.getProgramId();
				int prgTypeId = prgIdSg.getTypeId();
				String emptyName = "";
				// An empty name and a null path make computeValues only store context values,
				// without loading or writing a graph.
				computeValues(graphModel, monitor.newChild(400 + (100 * GraphUtils.resourceTypes.size())), prgTypeId, prgId, emptyName, null, dbg, env);
			}
		} finally {
			// Runs on success, exception or cancellation, so the database connection is handed
			// back in every case.
			ConnectionUtils.releaseGraph(dbg, env);
			dbg = null;
		}

	}

	@Override
	public void makeGraphActions() {
		super.makeGraphActions();

		int dl = getDefaultLayout();
		// Running the action lays out with type 5, sends the resulting commands to the canvas, and
		// records type 5 as the current layout.
		customLayout = new GraphTSJobAdapter.ProgressAction(this, Messages.getString(ProgramFlowGraphJob.class, "resLayout.action.text"), IAction.AS_RADIO_BUTTON) {
			public void execute(IProgressMonitor monitor) {
				monitor.beginTask(Messages.getString(ProgramFlowGraphJob.class, "resourceLay.task.text"), -1);

				List<TSCommand> cmds = ProgramFlowGraphJob.this.doLayout(5);
				ProgramFlowGraphJob.this.transmitCommands(cmds);
				ProgramFlowGraphJob.this.currentLayoutType = 5;

				monitor.done();
			}
		};
		// getDefaultLayout returns 5 here, so the custom layout starts checked unless a subclass
		// overrides it.
		if ( dl == 5 ) {
			customLayout.setChecked(true);
		} else {
			customLayout.setChecked(false);
		}
		customLayout.setToolTipText(Messages.getString(ProgramFlowGraphJob.class, "resLay.action.tooltip"));
		ImageDescriptor id = Activator.getImageDescriptor("icons//resourcesLayout.png");
		customLayout.setImageDescriptor(id);

		createEdgesActions();
		createIconActions();

		// The program type of the first input decides whether the flow chart action is offered.
		List inputs = analysis.getContextListValue("input_list");
		final EZEntityID inputEntityId = (EZEntityID) inputs.get(0);
		EZSourceProgramIDSg prgIdSg = inputEntityId.getSegment(EZSourceProgramIDSg.class);
		int programType = prgIdSg.getTypeId();

		// For ADS process programs the action is not created, and it is left out of the toolbar.
		if ( programType != (ProgramType.ADS_PROCESS.getProgramTypeId()) ) {
			L.debug("create 'flow chart' action for program type id " + programType);

			// flowchart action shown in the toolbar
			flowChartAction = new Action() {
				@Override
				public void run() {
					EZFlowChartPrg inputType = new EZFlowChartPrg();
					if ( inputType != null ) {
						L.debug("analysis inputType" + inputType.getName());
						inputType.setEntID(inputEntityId);
						List<EZAnalysisType> analysisType = EZWorkspace.getInstance().getSpecificAnalysisType(inputType);
						if ( analysisType != null ) {
							L.debug("analysisType:" + analysisType.get(0).getName());
							EZAnalysis analysis = analysisType.get(0).getImplementorInstance();
							List inputs = new ArrayList();
							inputs.add(inputType);
							analysis.setInputs(inputs);
							L.debug("before execute flow chart");
							analysis.execute();

							flowChartAction.setChecked(false);
						}
					}
				}
			};
			flowChartAction.setText(Messages.getString(ProgramFlowGraphJob.class, "flowchart.action.text"));
			flowChartAction.setToolTipText(Messages.getString(ProgramFlowGraphJob.class, "flowchart.action.tooltip"));
			// This id is the local ImageDescriptor declared above, not the inherited entity id.
			id = Activator.getImageDescriptor("icons/programflowchart.png");
			flowChartAction.setImageDescriptor(id);
			flowChartAction.setChecked(false);

		}
	}

	/**
	 * Menu order: fit, navigation (select, pan, both zooms, nedges), layouts, then redraw, edge
	 * and icon entries. The flow chart action is not in the menu.
	 */
	@Override
	public List getMenuItems() {
		List menuItems = new ArrayList();
		menuItems.add(new ActionContributionItem(this.fitAction));
		menuItems.add(new Separator());
		// select, pan, zoom
		menuItems.add(new ActionContributionItem(this.select));
		menuItems.add(new ActionContributionItem(this.pan));
		menuItems.add(new ActionContributionItem(this.mzoom));
		menuItems.add(new ActionContributionItem(this.izoom));
		menuItems.add(new ActionContributionItem(this.nedges));
		// layouts
		menuItems.add(new Separator());
		menuItems.add(new ActionContributionItem(this.customLayout));
		menuItems.add(new ActionContributionItem(this.hierarchical));
		menuItems.add(new ActionContributionItem(this.symmetric));
		menuItems.add(new ActionContributionItem(this.circular));
		menuItems.add(new ActionContributionItem(this.orthogonal));

		contributeRedrawEntry(menuItems);
		contributeEdgesEntries(menuItems);
		contributeIconEntries(menuItems);
		return menuItems;
	}

	@Override
	public List getToolBarItems() {
		// Toolbar order differs from the menu: flow chart (if created), icon and edge entries,
		// redraw, fit, navigation, layouts.
		List toolbars = new ArrayList();
		if ( flowChartAction != null ) {
			L.debug("add 'flow chart' toolbar action");
			toolbars.add(new Separator());
			toolbars.add(new ActionContributionItem(flowChartAction));
		}

		contributeIconEntries(toolbars);
		contributeEdgesEntries(toolbars);

		contributeRedrawEntry(toolbars);
		toolbars.add(new Separator());
		toolbars.add(new ActionContributionItem(this.fitAction));
		toolbars.add(new Separator());
		// select, pan, zoom
		toolbars.add(new ActionContributionItem(this.select));
		toolbars.add(new ActionContributionItem(this.pan));
		toolbars.add(new ActionContributionItem(this.mzoom));
		toolbars.add(new ActionContributionItem(this.izoom));
		toolbars.add(new ActionContributionItem(this.nedges));
		toolbars.add(new Separator());
		// layouts
		toolbars.add(new ActionContributionItem(this.customLayout));
		toolbars.add(new ActionContributionItem(this.hierarchical));
		toolbars.add(new ActionContributionItem(this.symmetric));
		toolbars.add(new ActionContributionItem(this.circular));
		toolbars.add(new ActionContributionItem(this.orthogonal));

		return toolbars;
	}

	@Override
	public void changeActionsState(boolean state) {
		// The edge actions are refreshed without the state argument, while the icon actions
		// receive it.
		super.changeActionsState(state);
		changeEdgesActionsState();
		changeIconsActionsState(state);

		if ( customLayout != null ) {
			customLayout.setEnabled(state);
		}

		if ( flowChartAction != null ) {
			flowChartAction.setEnabled(state);
		}

	}

	/**
	 * Collects the nodes of every graph in the model into a set, so a node held by several graphs
	 * counts once. It then initialises the filters with the current graph, the canvas and the
	 * overview. When gfi is null, filters are skipped and the superclass status is returned as is.
	 */
	@Override
	protected IStatus finalTSGraphOperations(IProgressMonitor monitor, IStatus result) {
		IStatus statusResult = super.finalTSGraphOperations(monitor, result);
		// initialize the filters with the nodes of all graphs
		if ( gfi != null ) {
			Collection<TSGraphMember> allNodes = new HashSet<TSGraphMember>();

			@SuppressWarnings("rawtypes")
			List<TSEGraph> list = graphModel.getGraphs();
			for (TSEGraph gr : list) {
				allNodes.addAll(gr.nodes());
			}

			gfi.initFilters(graphManager, graphModel.getGraph(), canvas, graphInfo.getOverviewComponent(), allNodes);
			return statusResult;
		}
		return statusResult;
	}

	/**
	 * Graph information of the program flow graph, with legend and filter support.
	 */
	public class ProgFlowGraphInfo extends GraphInfoAdapter {

		public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5737-B16\n\u00a9 Copyright IBM Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$

		/**
		 * Holds its own reference to the filter info, set from initGraphDetails through
		 * setGraphFilterInfo and cleared in dispose. The legend built by getLegendControl reads
		 * this reference.
		 */
		GraphFilterInfo gfi = null;

		public ProgFlowGraphInfo(EZEntityID id) {
			super(id);
			// Registers the icon under the key "programFlow", which getImage resolves lazily.
			SharedImages.registerImage("programFlow", "icons/resourcesLayout.png");
		}

		public void disposeImage() {

		}

		public Image getImage() {
			// The image is looked up once and cached in the inherited field.
			if ( image == null ) image = SharedImages.getImage("programFlow");
			return image;
		}

		@Override
		public String getText() {
			StringBuffer buf = new StringBuffer();
			List<EZEntityID> inputs = (List<EZEntityID>) ProgramFlowGraphJob.this.analysis.getContextListValue("input_list");
			for (Object obj : inputs) {
				if ( obj instanceof EZEntityID ) {
					EZEntityID entity = (EZEntityID) obj;
					EZSourceProgramIDSg prgSg = entity.getSegment(EZSourceProgramIDSg.class);
					buf.append(prgSg.getProgramName());
					// The separator is omitted after the element whose first index is the last
					// position in the list.
					if ( inputs.indexOf(entity) != (inputs.size() - 1) ) buf.append(", ");
				}
			}
			return Messages
					.getString(ProgramFlowGraphJob.class, "prg.flow.graph.analysis", new String[] { buf.toString(), ProgramFlowGraphJob.this.analysis.getContextValue("input_project_names").toString() });
		}

		public ComponentBuilderInterface getLegendControl() {
			return new ComponentBuilderInterface() {

				private LegendPanel legend;

				public Composite buildComponent(Composite parent) {
					// The legend is packed before setMinSize, so the scrolled composite shows
					// scrollbars once its area is smaller than the legend.
					ScrolledComposite sc = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
					legend = new LegendPanel(sc, SWT.NONE);
					int uiStyle = ProgramFlowGraphJob.this.graphModel.getUIStyle();
					addEntriesToLegend(legend, uiStyle, ProgFlowGraphInfo.this.gfi);
					sc.setContent(legend);
					sc.setExpandHorizontal(true);
					sc.setExpandVertical(true);
					legend.pack();
					sc.setMinSize(legend.getSize());
					return sc;
				}

				@SuppressWarnings("synthetic-access")
				public int getPercent() {
					int legendW = legend.getSize().x;
					int x = legend.getParent().getParent().getSize().x;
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

		/**
		 * Clears both this filter reference and the job's legend field before the superclass
		 * disposes.
		 */
		@Override
		public void dispose() {
			gfi = null;
			ProgramFlowGraphJob.this.legend = null;
			super.dispose();
		}
	}

	/**
	 * Filters are attached only when a legend exists. Node entries are placed before edge entries.
	 */
	private void addEntriesToLegend( LegendPanel legend, int uiStyle, GraphFilterInfo gfi ) {

		if ( legend != null ) {
			legend.setFilters(gfi);
		}

		// initialize the image provider for the legend entries
		Utils.setImageProvider(legend);

		addNodesToLegend(legend, uiStyle);
		addEdgesToLegend(legend);
	}

	/**
	 * Entries are sorted by legend label. In image style a node uses its legend image, except
	 * ProgFlowNodeLegendInfo entries, which use the colorbox. In colorbox style all nodes use the
	 * colorbox. Any other style passes a null image path.
	 */
	private void addNodesToLegend(final LegendPanel legend, int uiStyle) {
		// generate all nodes entries
		Set<IGraphNodeLegendInfo> nodeTypesSetForLegend = graphModel.getNodeTypesForLegend();
		List<IGraphNodeLegendInfo> nodeTypesList = new ArrayList<>(nodeTypesSetForLegend);
		Collections.sort(nodeTypesList, new Comparator<IGraphNodeLegendInfo>() {
			@Override
			public int compare(IGraphNodeLegendInfo nodeType1, IGraphNodeLegendInfo nodeType2) {
				return (nodeType1.getLegendLabel()).compareTo(nodeType2.getLegendLabel());
			}
		});
		// the image depends on the UI style; program flow node types always use the colorbox
		for (IGraphNodeLegendInfo nodeLegendInfo : nodeTypesList) {
			String imagePath = null;
			if ( uiStyle == AbstractAnalysisGraphModel.UI_STYLE_IMAGES ) {
				imagePath = nodeLegendInfo.getLegendImagePath();
				if ( nodeLegendInfo instanceof ProgFlowNodeLegendInfo ) {
					imagePath = nodeLegendInfo.getColorboxImagePath();
				}
			} else if ( uiStyle == AbstractAnalysisGraphModel.UI_STYLE_COLORBOX ) {
				imagePath = nodeLegendInfo.getColorboxImagePath();
			}
			legend.placeLegendEntry(nodeLegendInfo.getNodeTypeClass(), imagePath, nodeLegendInfo.getLegendLabel());
		}
	}

	/**
	 * Edge entries are sorted by label and placed without a node class.
	 */
	private void addEdgesToLegend(final LegendPanel legend) {
		// generate all edges entries
		Set<IGraphEdgeLegendInfo> edgeTypesSetForLegend = graphModel.getEdgeTypesForLegend();
		List<IGraphEdgeLegendInfo> edgeTypesList = new ArrayList<>(edgeTypesSetForLegend);
		Collections.sort(edgeTypesList, new Comparator<IGraphEdgeLegendInfo>() {
			@Override
			public int compare(IGraphEdgeLegendInfo edgeType1, IGraphEdgeLegendInfo edgeType2) {
				return (edgeType1.getLegendLabel()).compareTo(edgeType2.getLegendLabel());
			}
		});
		// edges always use the legend image
		for (IGraphEdgeLegendInfo edgeLegendInfo : edgeTypesList) {
			legend.placeLegendEntry(edgeLegendInfo.getLegendImagePath(), edgeLegendInfo.getLegendLabel());
		}
	}

	/**
	 * Registers the node types that can be filtered in the graph
	 * @param gfi configurable graph filter information
	 */
	private void addFilters( GraphFilterInfo gfi ) {
		// para
		gfi.registerFilterType(ParagraphNode.class);

		// program
		gfi.registerFilterType(ADSDialogProgramNode.class);
		gfi.registerFilterType(AlgolProgramNode.class);
		gfi.registerFilterType(AssemblerProgramNode.class);
		gfi.registerFilterType(AsmCsectProgramNode.class);
		gfi.registerFilterType(AsmEntryProgramNode.class);
		gfi.registerFilterType(CLProgramNode.class);
		gfi.registerFilterType(CobolProgramNode.class);
		gfi.registerFilterType(FortranProgramNode.class);
		gfi.registerFilterType(NaturalProgramNode.class);
		gfi.registerFilterType(PLIProgramNode.class);
		gfi.registerFilterType(EZRexxProgramNode.class);
		gfi.registerFilterType(SCLProgramNode.class);
		gfi.registerFilterType(SmartDbModuleProgramNode.class);
		gfi.registerFilterType(SmartSubroutineNode.class);
		gfi.registerFilterType(JavaProgramNode.class);
		gfi.registerFilterType(UnknownProgramNode.class);

		// programResource
		gfi.registerFilterType(AdabasNode.class);
		gfi.registerFilterType(AdsMapNode.class);
		gfi.registerFilterType(ResourceFileNode.class);
		gfi.registerFilterType(IdmsRecordNode.class);
		gfi.registerFilterType(IdmsSetNode.class);
		gfi.registerFilterType(IMSDBNode.class);
		gfi.registerFilterType(NaturalMapNode.class);
		gfi.registerFilterType(PrinterFileNode.class);
		gfi.registerFilterType(QueueNode.class);
		gfi.registerFilterType(QueueManagerNode.class);
		gfi.registerFilterType(SmartScreenNode.class);
		gfi.registerFilterType(ResourceSQLTableNode.class);
		gfi.registerFilterType(TerminalNode.class);
		gfi.registerFilterType(TerminalOrTransactionNode.class);
		gfi.registerFilterType(TransactionNode.class);
		gfi.registerFilterType(ResourceDatacomTableNode.class);
		gfi.registerFilterType(TPMSXMapNode.class);

		// programResourceInternal
		gfi.registerFilterType(DBFileNode.class);
		gfi.registerFilterType(DALFileNode.class);
		gfi.registerFilterType(DBINode.class);
		gfi.registerFilterType(IMSDBSegmentNode.class);
		gfi.registerFilterType(IMSDBLogicSegmentNode.class);
		gfi.registerFilterType(ScreenNode.class);
		gfi.registerFilterType(IMSTransactionNode.class);
		gfi.registerFilterType(GenericTransactionNode.class);
	}

	/**
	 * Type 5 is the custom resources layout handled in doLayout. makeGraphActions pre-checks its
	 * action when this method returns 5.
	 */
	protected int getDefaultLayout() {
		return 5;
	}

	@Override
	protected TSCommand doLayout(int type, TSEGraph graph) {
		TSCommand layoutCommand = null;
		// 5 is the custom resources layout
		if ( type == 5 ) {
			if ( isIMSHierarchicalModel() ) {
				((FlowGraphModel) graphModel).customIMSHierarchicalLayout();
			}
			else {
				((FlowGraphModel) graphModel).customLayout();
			}
			layoutCommand = new EZFitInCanvasCommand(canvas);
		} else {
			layoutCommand = super.doLayout(type, graph);
		}
		return layoutCommand;
	}

	@Override
	public void closing() {
		customLayout = null;
		super.closing();
	}

}
