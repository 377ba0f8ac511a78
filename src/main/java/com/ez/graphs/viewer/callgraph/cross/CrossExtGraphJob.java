/*
 * Builds a cross-project graph of external calls and user exits found in each project's graph
 * database. The constructor sets up the graph info, the shared filter info, a CrossExtGraphModel
 * and a UEMouseActionsHook. computeResults runs processExtCalls twice: forward over the input
 * projects, then backward over every other project that has a database. Each pass records source
 * programs per project in the "ue map" context value. Each pass also groups targets either by
 * target project or by (calling project, target type) for CICS regions, which are then resolved to
 * projects. finalTSGraphOperations collapses the graph and registers filters, and GraphInfo
 * supplies the tab text, icon and legend.
 */
package com.ez.graphs.viewer.callgraph.cross;

import com.ez.cobol.callgraph.nodes.CobolProgramNode;
import com.ez.cobol.callgraph.nodes.PLIProgramNode;
import com.ez.cobol.callgraph.nodes.TransactionNode;
import com.ez.gdb.core.itf.IODBAdminService;
import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.gdb.core.utils.Utils;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.callgraph.programcallgraph.CallGraphJob;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.ExtCallLocationType;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.ExtCallTargetType;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.Target;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.UEBasedGraphModel;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.UEMouseActionsHook;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.UserExitsFromPrg;
import com.ez.graphs.viewer.callgraph.programcallgraph.ue.UserExitsToPrj;
import com.ez.graphs.viewer.callgraph.utils.GraphUtils;
import com.ez.graphs.viewer.odb.ui.ResolutionBaseJob;
import com.ez.graphs.viewer.utils.GraphsErrorLog;
import com.ez.graphs.viewer.utils.SharedImages;
import com.ez.internal.id.EZEntityID;
import com.ez.internal.utils.Pair;
import com.ez.internal.utils.ServiceUtils;
import com.ez.mainframe.model.ProgramType;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.graph.AnalysisGraphManager;
import com.ez.workspace.analysis.graph.gui.ComponentBuilderInterface;
import com.ez.workspace.analysis.graph.gui.LegendPanel;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;
import com.ez.workspace.analysis.graph.model.AbstractAnalysisGraphModel;
import com.ez.workspace.analysis.graph.model.GraphFilterInfo;
import com.ez.workspace.analysis.graph.model.GraphInfoAdapter;
import com.ez.workspace.analysis.graph.model.IGraphEdgeLegendInfo;
import com.ez.workspace.analysis.graph.mouseHook.EZMouseTool;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;
import com.tinkerpop.blueprints.impls.orient.OrientElement;
import com.tomsawyer.graph.TSGraphMember;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.interactive.swing.overview.TSEOverviewComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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

public class CrossExtGraphJob extends ResolutionBaseJob
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Sample Vendor\n5737-B16\n© Copyright Sample Vendor 2003, 2022.\n" +
				                           "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
				                           "restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";
	
	private static final Logger L = LoggerFactory.getLogger(CrossExtGraphJob.class);

    // query to get the usage class, name, location and the source programs and statements of external calls
	private static final String extResQuery = 
			"select in('ResourceLink')[0].@class as usageClass, name, location, locationType, type, $pr.asList().asString() as pRids, $ps.asList().asString() as stmts\n " +
			"from ExtCFProxy let $pr = in('ResourceLink').prgRid,\n " +
			"$ps = in('ResourceLink').in('Uses') ";
	
	// query for backward graph
	private static final String extResQueryBack = extResQuery +
			"where locationType = 2 or (locationType = 1 and location in [@@@@@EZLEGACY@@@@])";
    
	/**
	 * initGraphDetails runs first so graphModel and graphInfo exist before the mouse hook and
	 * content providers are created.
	 */
	public CrossExtGraphJob(EZEntityID _id)
	{
		super(_id);
		
		initGraphDetails();
		mouseActionsHook = new UEMouseActionsHook(_id, this);
		
		initContentProviders();		
	}
	
	/**
	 * Fields are assigned before calling the superclass so that its setup sees this job's
	 * GraphInfo, the shared GraphFilterInfo and the CrossExtGraphModel.
	 */
	@Override
	protected void initGraphDetails()
	{
		graphInfo = new GraphInfo(id);
		graphInfo.setCloseHook(this);
		gfi = new GraphFilterInfo();
		graphInfo.setGraphFilterInfo(gfi);
		graphModel = new CrossExtGraphModel(new AnalysisGraphManager(), analysis); 
		
		super.initGraphDetails();
	}
	
	@Override
	public void buildComponents(Composite parent)
	{
		// The canvas used below is used only after the superclass has built the components.
		super.buildComponents(parent);
		
		// register the mouse tool
		canvas.getToolManager().register("mouse", new EZMouseTool(mouseActionsHook));
		// Registering under "mouse" and making it the default tool sends canvas mouse events to
		// the UEMouseActionsHook, which then gets the analysis, select job, graph info and model
		// it needs.
		canvas.getToolManager().setDefaultTool(canvas.getToolManager().getTool("mouse"));
		
		// pass a reference of the current analysis to the mouse hook
		mouseActionsHook.setAnalysis(analysis);
		// pass a reference of the select job
		mouseActionsHook.setSelectJob(selectJob);
		
		// pass a reference of the graph info and model to the mouse hook
		mouseActionsHook.setGraphInfo(graphInfo);
		mouseActionsHook.setGraphModel(graphModel);	    
	}
	
	@Override
	protected void computeResults(AbstractAnalysisGraphModel model, IProgressMonitor pmonitor)
	{
		// Work is split as 50 for the superclass, 25 per pass and 50 for the CICS search, which is
		// 150 of 200; the rest is consumed by setWorkRemaining(0) at the end.
		SubMonitor monitor = SubMonitor.convert(pmonitor, 200);
		monitor.setTaskName(Messages.getString(CrossExtGraphJob.class, "collectingData.taskName"));
		
		super.computeResults(model, monitor.newChild(50));
		// processExtCalls reads this "projects" attribute in the backward pass, so it must be set
		// before that call.
		graphManager.setAttribute("projects", analysis.getContextValue("projects"));
		
		graphManager.setAttribute("Projects_TS_map", new HashMap<>());
		
		Map<String, Map<String, UserExitsFromPrg>> ue = new HashMap<>();
		// Registered in the context before either pass because collectSourcePrgs fetches it from
		// there by the same key.
		analysis.addContextValue("ue map", ue);
		
		// Shared by both passes, so forward and backward targets for the same project merge into
		// one UserExitsToPrj entry.
		Map<String, UserExitsToPrj> ueByPrj = new HashMap<>();
		Map<Pair<String, ExtCallTargetType>, Map<Pair<String, String>, Set<String>>> ueByCicsReg = new HashMap<>(); // map of map
		Set<ExtCallTargetType> ttypes = processExtCalls(ueByPrj, ueByCicsReg, true, monitor.newChild(25));
		
		Map<Pair<String, ExtCallTargetType>, Map<Pair<String, String>, Set<String>>> ueByCicsReg_b = new HashMap<>(); // map of map
		Set<ExtCallTargetType> ttypes_b = processExtCalls(ueByPrj, ueByCicsReg_b, false, monitor.newChild(25));
		
		//
		// for each used CICS region, search the referenced projects and create used call targets
		//
		if(!monitor.isCanceled() && (ueByCicsReg.size() + ueByCicsReg_b.size() > 0))
		{
			// create the target cics map
			Map<ExtCallTargetType, Map<Pair<String, String>, Set<String>>> allCicsReg = new HashMap<ExtCallTargetType, Map<Pair<String,String>,Set<String>>>();
			// Target types from both passes are merged. Each one gets an empty map keyed by its
			// CICS-info label, which searchCICSRegions fills with the programs found in those
			// regions.
			ttypes.addAll(ttypes_b);
			for(ExtCallTargetType ttype : ttypes)
			{
				// the label for cics info is also an external call target type
				allCicsReg.put(ttype.getLabelForCICSInfo(), new HashMap<Pair<String,String>,Set<String>>());
			}
			// search the projects for the programs inside the specified CICS regions
			((UEBasedGraphModel) model).searchCICSRegions(allCicsReg, monitor.newChild(50));
			// Forward entries are translated without input names. A cancel breaks out and leaves
			// the remaining regions untranslated.
			for (Pair<String, ExtCallTargetType> key : ueByCicsReg.keySet())
			{
				if(monitor.isCanceled())
				{
					break;
				}
				String currentPrjName = key.getFirst();
				ExtCallTargetType ttype = key.getSecond();
								
				// now add the used external calls/other stuff for the current CICS project
				GraphUtils.translateCICSRegToPrj(currentPrjName, ttype, allCicsReg, ueByCicsReg.get(key), ueByPrj, ue);
			}
			// Backward entries also pass the input project names to translateCICSRegToPrj.
			for (Pair<String, ExtCallTargetType> key : ueByCicsReg_b.keySet())
			{
				if(monitor.isCanceled())
				{
					break;
				}
				String currentPrjName = key.getFirst();
				ExtCallTargetType ttype = key.getSecond();
				
				// input project names
				@SuppressWarnings("unchecked")
				Set<String> inputs = (Set<String>) (analysis.getContextSetValue("input_project_names"));
					
				// now add the used external calls/other stuff for the current CICS project
				GraphUtils.translateCICSRegToPrj(currentPrjName, ttype, allCicsReg, ueByCicsReg_b.get(key), ueByPrj, ue, inputs);
			}
		}
		
		// Stored even after a cancel, so consumers may see partially filled results.
		analysis.addContextValue("UE_BY_PRJ", ueByPrj);
		monitor.setWorkRemaining(0); //mark end of job
	}
	
	/**
	 * Opens each selected project's graph database, runs the forward or backward query and sorts
	 * every row into either ueByPrj or ueByCicsReg. It returns the target types seen at
	 * CICS-region locations; an early cancel returns an empty set.
	 */
	private Set<ExtCallTargetType> processExtCalls(Map<String, UserExitsToPrj> ueByPrj, Map<Pair<String, ExtCallTargetType>, Map<Pair<String, String>, Set<String>>> ueByCicsReg, boolean forward, SubMonitor pmonitor)
	{
		SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
		monitor.setTaskName(Messages.getString(CrossExtGraphJob.class, "process.extcall.task"));
		Set<ExtCallTargetType> ttypes = new HashSet<ExtCallTargetType>();
		
		long startTime = System.currentTimeMillis(); 
		
		if (!monitor.isCanceled())
		{
			Set<String> prjsToOpen = new HashSet<>();
			@SuppressWarnings("unchecked")
			// input project names
			Set<String> inputs = (Set<String>) (analysis.getContextSetValue("input_project_names"));
			// Backward mode opens each listed project that is not an Eclipse project, is not an
			// input and has a database. If the admin service is missing, no project is opened.
			if (forward==false) // backward
			{
				@SuppressWarnings("unchecked")
				List<ProjectInfo> prjList = (List<ProjectInfo>) graphManager.getAttributeValue("projects");	
				IODBAdminService s = ServiceUtils.getService(IODBAdminService.class);
				for (ProjectInfo pi: prjList)
				{
					if (!pi.isEclipse() && 
						!inputs.contains(pi.getName()) &&
						s != null)
					{
						// A project without a database is warned about in the log and the error
						// log, and then skipped rather than failing the pass.
						boolean ok = s.hasDatabase( pi.getName() );
						if (ok == false)
						{
							L.warn("can't access gdb for project {}", pi.getName());
							GraphsErrorLog.warn(Messages.getString(CrossExtGraphJob.class, "gdb.not.found", new String[] {pi.getName()}), null);
							continue;
						}
						prjsToOpen.add(pi.getName());
					}
				}
			}
			else prjsToOpen.addAll(inputs);
			
			// The comma list of input names is only needed to fill the backward query's
			// placeholder.
			StringBuilder prjsSb = forward ? null : Utils.makeStringBuilder(inputs, true);
			
			L.debug("will open {} projects ", prjsToOpen.size());
			for(String prjName : prjsToOpen)
			{
				if(monitor.isCanceled())
				{
					break;
				}
				
				// Each project gets its own non-transactional graph. Exceptions are logged per
				// project so one failing database does not stop the others, and finally releases
				// the graph with the same settings.
				Properties env = ConnectionUtils.getODBSettings(prjName);
				OrientBaseGraph dbg = null;
				try
				{
					dbg = ConnectionUtils.getNoTxGraph(env);

					String query = null;
					if (forward)
						query = extResQuery;
					else
						query = extResQueryBack.replace("@@@@@EZLEGACY@@@@", prjsSb);
					CloseableIterable<OrientElement> res = dbg.command(new OCommandSQL(query)).execute();
					for(OrientElement elem : res)
					{
						ExtCallLocationType locationType = ExtCallLocationType.getLocType(elem.getProperty("locationType"));
						String loc = elem.getProperty("location");
						String uClass = elem.getProperty("usageClass");
						Integer pType = elem.getProperty("type");
						
						// A PROGRAM target with a numeric type is refined: the COBOL type id gives
						// PROGRAM_COBOL and any other non-null id gives PROGRAM_PLI.
						ExtCallTargetType ttype = GraphUtils.getExtCallType(uClass, null);
						if (pType != null && ttype.equals(ExtCallTargetType.PROGRAM))
						{
							ttype = ProgramType.COBOL.getProgramTypeId() == pType ? ExtCallTargetType.PROGRAM_COBOL : ExtCallTargetType.PROGRAM_PLI; 
						}
						String name = elem.getProperty("name");
						String prgsStr = elem.getProperty("pRids");
						String stmtsStr = elem.getProperty("stmts");
						
						// Source programs are recorded for every row, including same-project rows
						// skipped just below.
						collectSourcePrgs(prjName, loc, name, ttype, locationType, prgsStr, stmtsStr);
						
						if(ExtCallLocationType.APPLICATION.equals(locationType))
						{
							L.debug("location {} is a project", loc);
							// A call whose location is the project being scanned is not an
							// external target and is dropped.
							if (prjName.equalsIgnoreCase(loc))
							{
								L.warn("skip location {} within the same project as external call", loc);								
								continue;
							}
							// location is an EZ Legacy project tag
							UserExitsToPrj ue = ueByPrj.get(loc);
							if(ue == null)
							{
								ue = new UserExitsToPrj(loc);
								ueByPrj.put(loc, ue);
							}
							// The name is stored wrapped in single quotes, so a target named PAY01
							// is added as 'PAY01'.
							ue.addTarget(ttype, "'" + name + "'");
						}
						else 
						{
							// Non-application locations are treated as CICS regions and keyed by
							// (calling project, target type). The inner map goes from (region,
							// name) to an empty set that translateCICSRegToPrj fills later, and a
							// repeated (region, name) replaces its set.
							L.debug("location {} is a CICS region", loc);
							ttypes.add(ttype);
							// prepare to search CICS regions for called programs
							Pair<String, ExtCallTargetType> key = new Pair<String, ExtCallTargetType>(prjName, ttype);
							Map<Pair<String, String>, Set<String>> cicsRegWithType = ueByCicsReg.get(key);
							if(cicsRegWithType == null)
							{
								cicsRegWithType = new HashMap<Pair<String,String>, Set<String>>();
								ueByCicsReg.put(key, cicsRegWithType);
							}
							// it will be resolved to the target projects in a later stage
							cicsRegWithType.put(new Pair<String, String>(loc, name), new HashSet<String>()); 
						}
					}
				}
				catch(Exception e)
				{
					L.error("while accesing graph db for project " + prjName, e);
					GraphsErrorLog.err(e.getMessage(), e);
				}
				finally
				{
					if(dbg != null)
					{	
						ConnectionUtils.releaseGraph(dbg, env);
					}
					dbg = null;
				}
			}			
		}
		
		L.debug("end search external calls in {} ms for {}", System.currentTimeMillis() - startTime, forward ? "forward" : "backward");
		return ttypes;
	}
	
	/**
	 * Strips the first and last characters and splits on ", ", so "[#12:3, #12:7]" yields
	 * {"#12:3", "#12:7"}. A string of length two or less, such as "[]", yields an empty set, and
	 * duplicates collapse.
	 */
	private Set<String> getPrgRids(String prgsStr)
	{
		Set<String> rids = new HashSet<>();
		if (prgsStr.length() > 2)
		{
			String[] prgs = prgsStr.substring(1, prgsStr.length()-1).split(", ");
			for (String pRid : prgs)
			{
				rids.add(pRid);
			}
			return rids;
		}
		
		return rids;
	}
	
	private void collectSourcePrgs(String prjName, String loc, String name, ExtCallTargetType ttype, ExtCallLocationType locType, String prgsStr, String stmtsStr)
	{
		// The map is keyed first by project name and then by program rid, creating entries on
		// first use.
		Map<String, Map<String, UserExitsFromPrg>> targetsPerPrj = (Map<String, Map<String, UserExitsFromPrg>>) analysis.getContextValue("ue map");  
		
		// Splits the bracketed list strings produced by asString() in the query, e.g. "[#12:3,
		// #12:7]" gives two rids; program rid i is paired with statement i, so both lists are
		// expected to be in the same order and of equal length. An empty list "[]" records nothing.
		if (prgsStr.length() <= 2)
		{
			return;
		}
		String[] prids = prgsStr.substring(1, prgsStr.length()-1).split(", ");
		String[] srids = stmtsStr.substring(1, stmtsStr.length()-1).split(", ");
		for (int i=0; i<prids.length; i++)
		{
			Map<String, UserExitsFromPrg> ueprg = targetsPerPrj.get(prjName);
			if (ueprg == null)
			{
				ueprg = new HashMap<>();
				targetsPerPrj.put(prjName, ueprg);
			}
			UserExitsFromPrg ue = ueprg.get(prids[i]);
			if (ue == null)
			{
				ue = new UserExitsFromPrg(prjName, prids[i]);
				ueprg.put(prids[i], ue);
			}
			// Each program in the row gets its own new Target carrying only the statement at the
			// same index.
			Target tgt = new Target(name, ttype, loc, locType, null);
			tgt.addStmt(srids[i]);
			ue.addTarget(tgt);
		}
	}
	
	@Override
	protected IStatus finalTSGraphOperations(IProgressMonitor pmonitor, IStatus result)
	{
		// Collapse-all takes 10 of 100 units before the superclass layout runs, and
		// setWorkRemaining(0) closes out the rest.
		SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
		monitor.setTaskName(Messages.getString(CallGraphJob.class, "dolayout.taskName"));
		// do a collapse all
		new GraphAnalysisJob.CollapseAllAction(this).execute(monitor.newChild(10));
		
		IStatus statusResult = super.finalTSGraphOperations(monitor, result);
		
		if(gfi != null){
			// Filters are registered for program and transaction nodes, then initialised over the
			// nodes of every graph in the model, not just the main graph.
			addFilters(gfi);
			Collection<TSGraphMember> allNodes = new HashSet<TSGraphMember>();
			List<TSEGraph> graphs = graphModel.getGraphs();
			for(TSEGraph gr : graphs){
				allNodes.addAll(gr.nodes());
			}
			if(graphModel != null){
				gfi.initFilters(graphManager, graphModel.getGraph(), canvas,(TSEOverviewComponent) graphInfo.getOverviewComponent(), allNodes);
			}
		}
		
		monitor.setWorkRemaining(0);// mark end of job
		return statusResult;
	}
	
	@Override
	public void makeGraphActions()
	{
		super.makeGraphActions();
		// Edge actions are created after the superclass actions so the menu, toolbar and state
		// methods below can contribute and toggle them.
		createEdgesActions();
	}
	
	@Override
	public List getMenuItems()
	{
		List menus = super.getMenuItems();		
		contributeEdgesEntries(menus);
		return menus;
	}
	
	@Override
	public List getToolBarItems()
	{
		List defaultTools = super.getToolBarItems();
		List toolbars = new ArrayList();
		// Edge entries come first, then a separator, then the superclass's default tools.
		contributeEdgesEntries(toolbars);
		
		toolbars.add(new Separator());
		toolbars.addAll(defaultTools);
		
		return toolbars;
	}
	
	@Override
	public void changeActionsState(boolean state)
	{
		super.changeActionsState(state);
		// Edge actions follow the same enabled state as the default actions.
		changeEdgesActionsState();
	}
	
	/**
	 * The legend lists mainframe node types, then edge types, then restriction markers; filters
	 * are attached only when a panel is given.
	 */
	private void addEntriesToLegend(LegendPanel leg, int uiStyle, GraphFilterInfo gfi_)
	{
		if (leg != null)
			leg.setFilters(gfi_);
		com.ez.cobol.callgraph.utils.Utils.addMainframeNodesToLegend(leg, uiStyle, false, graphModel.getNodeTypesForLegend());
		addEdgesToLegend(leg);
		Utils.addRestrictionMarkersToLegend(leg, graphModel.getRestrictionTypesForLegend());
	}
	
	private void addEdgesToLegend(LegendPanel legend)
	{
		Set<IGraphEdgeLegendInfo> edgeTypesSetForLegend = graphModel.getEdgeTypesForLegend();
		List<IGraphEdgeLegendInfo> edgeTypesList = new ArrayList<IGraphEdgeLegendInfo>(edgeTypesSetForLegend);
		// Sorting by legend label keeps the edge legend in a stable alphabetical order whatever
		// order the set returns.
		Collections.sort(edgeTypesList, new Comparator<IGraphEdgeLegendInfo>()
				{
			@Override
			public int compare(IGraphEdgeLegendInfo edgeType1, IGraphEdgeLegendInfo edgeType2)
			{
				return edgeType1.getLegendLabel().compareTo(edgeType2.getLegendLabel());
			}
				});
		
		for(IGraphEdgeLegendInfo edgeLegendInfo : edgeTypesList)
		{
			legend.placeLegendEntry(edgeLegendInfo.getLegendImagePath(), edgeLegendInfo.getLegendLabel());
		}
	}
	
	private void addFilters(GraphFilterInfo gfi)
	{
		gfi.registerFilterType(CobolProgramNode.class);
		gfi.registerFilterType(PLIProgramNode.class);
		gfi.registerFilterType(TransactionNode.class);
	}
	/**
	 * Supplies the tab's icon, title, tooltip and legend, and holds the filter info that the job
	 * sets in initGraphDetails.
	 */
	public class GraphInfo extends GraphInfoAdapter
	{
		public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Sample Vendor\n5737-B16\n© Copyright Sample Vendor 2003, 2018.\n" +
			                            "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
			                            "restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";

		GraphFilterInfo gfi = null;

		public GraphInfo(EZEntityID id_)
		{
			super(id_);
			// Only the key and path are registered here; getImage fetches the image lazily on
			// first use and caches it.
			SharedImages.registerImage("programCallgraph", "icons/programcall.png");
		}

		public void disposeImage() { }

		public Image getImage()
		{
			if(image == null)
			{
				image = SharedImages.getImage("programCallgraph");
			}
			return image;
		}

		@Override
		public String getText()
		{
			// text is recomputed from the current input names on each call before the superclass
			// returns it, so getTooltip shows the last computed title.
			text = getText(true);
			return super.getText();
		}

		public String getText(boolean truncate)
		{
			// Drops the first and last characters of the value's string form, so names printing as
			// [A, B] appear as A, B in the tab title.
			String txt = analysis.getContextValue("input_project_names").toString();
			
			return Messages.getString(CrossExtGraphJob.class, "tab.name", new String[] {txt.substring(1, txt.length()-1)});
		}

		public String getTooltip()
		{
			return text;
		}

		public ComponentBuilderInterface getLegendControl()
		{
			return new ComponentBuilderInterface()
			{
				public Composite buildComponent(Composite parent)
				{
					// The legend sits inside a scrolled composite whose minimum size is the packed
					// legend size, so scroll bars appear when the area is smaller.
					ScrolledComposite sc = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
					legend = new LegendPanel(sc, SWT.NONE);
					com.ez.cobol.callgraph.utils.Utils.setImageProvider(legend);
					
					int uiStyle = graphModel.getUIStyle();
					addEntriesToLegend(legend, uiStyle, gfi);
					
					sc.setContent(legend);
					sc.setExpandHorizontal(true);
					sc.setExpandVertical(true);
					legend.pack();
					sc.setMinSize(legend.getSize());
					return sc;
				}
				
				// Returns the share of the grandparent's width left beside the legend; a 200-pixel
				// legend in a 1000-pixel area gives 100 * 800 / 1000 = 80.
				public int getPercent()
				{
					int legendW = legend.getSize().x;
					int x = legend.getParent().getParent().getSize().x;
					return 100 * (x - legendW) / x;
				}
			};
		}

		public boolean hasLegend()
		{
			return true;
		}

		public ISelectionListener getSelectionListener()
		{
			return null;
		}
		
		public GraphFilterInfo getGraphFilterInfo()
		{
			return gfi;
		}
		
		@Override
		public void setGraphFilterInfo(GraphFilterInfo gfi_)
		{
			gfi = gfi_;
		}
		
		/**
		 * The filter reference and the legend panel are released before the superclass disposes
		 * the rest.
		 */
		@Override
		public void dispose()
		{
			gfi = null;
			if(legend != null)
			{ 
				legend.dispose();
				legend = null;
			}
			super.dispose();
		}
	}
}
