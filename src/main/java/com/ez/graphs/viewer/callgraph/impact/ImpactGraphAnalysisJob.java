package com.ez.graphs.viewer.callgraph.impact;

import com.ez.cobol.callgraph.MainframeMouseActionsHook;
import com.ez.graphs.viewer.callgraph.Activator;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.odb.analysis.wizard.ExcludedResourcesFromImpactGraph;
import com.ez.graphs.viewer.odb.impact.model.Expander;
import com.ez.graphs.viewer.odb.impact.model.ExportImpactModel;
import com.ez.graphs.viewer.odb.impact.model.Impact;
import com.ez.graphs.viewer.odb.impact.model.ImpactGraph;
import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.gui.graphs.AnnotatedGraphJob;
import com.ez.mainframe.gui.graphs.ContentProvider;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.graph.AnalysisGraphManager;
import com.ez.workspace.analysis.graph.gui.ComponentBuilderInterface;
import com.ez.workspace.analysis.graph.model.AbstractAnalysisGraphModel;
import com.ez.workspace.analysis.graph.model.GraphFilterInfo;
import com.ez.workspace.analysis.graph.model.GraphInfoAdapter;
import com.ez.workspace.analysis.graph.model.StructureContentProvider;
import com.ez.workspace.analysis.graph.mouseHook.EZMouseTool;
import com.ez.workspace.preferences.Utils;
import com.tinkerpop.blueprints.impls.orient.OrientExtendedGraph;
import com.tomsawyer.graph.TSGraphMember;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents an impact graph analysis job.
 */
@SuppressWarnings({"all"})
public class ImpactGraphAnalysisJob extends AnnotatedGraphJob {
	
	@SuppressWarnings("hiding")
	private static final Logger L = LoggerFactory.getLogger(ImpactGraphAnalysisJob.class);
	
	private MainframeMouseActionsHook mouseActionsHook = null;
	
	private PrintWriter impactResPW = null;
	
	/**
	 * add a 'process level impact' button to the graph toolbar
	 */
	private Action processLvlGraphAction = null;
	private boolean ignoreCancel = false;
	
	// The hook is created before initGraphDetails because the content provider built there wraps
	// it; the model is handed to the hook only after initGraphDetails has created it.
	public ImpactGraphAnalysisJob(EZEntityID id) {
		super(id);
		mouseActionsHook = new ImpactGraphMouseActionsHook(id);
		initGraphDetails();
		mouseActionsHook.setGraphModel(graphModel);
		addAnnContentProvider(mouseActionsHook);
	}
	
	// Once doImpact has returned true, cancellation requests are ignored for the rest of that run,
	// so a cancel after that point no longer stops the job.
	protected boolean shouldStop(IProgressMonitor monitor) {
		if (!ignoreCancel && monitor.isCanceled()) return true;
		return false;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void initGraphDetails() {
		graphInfo = new ImpactGraphInfo(id);
		graphInfo.setCloseHook(this);
		graphManager = new AnalysisGraphManager();
		gfi = new ImpactGraphFilterInfo();
		graphInfo.setGraphFilterInfo(gfi);
		
		graphModel = new ImpactGraphModel((AnalysisGraphManager) graphManager, analysis);
		// A content provider is added only when none is set yet, so repeated initialization does
		// not stack providers.
		if (graphInfo.getContentProviders()==null) {
			ContentProvider icp = new ContentProvider(mouseActionsHook);
			icp.setHasExport(true);
			icp.setToolbarImage(Activator.getImageDescriptor("icons/sortByType.png"));
			
			graphInfo.setContentProvider(icp);
		}

		// The impactOnDisk system property defaults to true; only the exact text "true" (any case)
		// or an absent property enables disk mode.
		boolean onDisk = Boolean.parseBoolean(System.getProperty("impactOnDisk", "true"));
		if (onDisk) {
			ArrayList impl = new ArrayList();
			impl.add(ExportImpactModel.class);
			graphManager.setAttribute("extraExportListImplementors", impl);
			Map prop = new HashMap();
			prop.put("impactGraphModelFile", ((ImpactGraphModel)graphModel).getModelFile());
			graphManager.setAttribute("exportImpactProperties", prop);
		}
		// create gui and set actions
		super.initGraphDetails();
	}
	
	@Override
	public void buildComponents(Composite composite) {
		super.buildComponents(composite);			
		// Replaces the default mouse tool so clicks go through the impact hook; the hook's
		// references are refreshed here because analysis and selectJob are available only now.
		canvas.getToolManager().register("mouse", new EZMouseTool(mouseActionsHook));		
		canvas.getToolManager().setDefaultTool(canvas.getToolManager().getTool("mouse"));			
		mouseActionsHook.setAnalysis(analysis);
		mouseActionsHook.setSelectJob(selectJob);
		mouseActionsHook.setGraphInfo(graphInfo);
		mouseActionsHook.setGraphModel(graphModel);
	}
	

	/**
	 * Method that creates the graph model and executes the analysis.
	 * 
     * @param monitor Progress indicator
	 */
	@Override
	protected void computeResults(final AbstractAnalysisGraphModel graphModel, IProgressMonitor monitor) {
		super.computeResults(graphModel, monitor);
		L.debug("impact graph - computeResults");
		// All 100 units go to processInputs; setWorkRemaining(0) afterwards closes the monitor
		// even if that child reported less work.
		SubMonitor pmonitor = SubMonitor.convert(monitor, 100);
		pmonitor.setTaskName(Messages.getString(ImpactGraphAnalysisJob.class, "collectingData.taskName")); 
        
		processInputs(pmonitor.newChild(100));

        pmonitor.setWorkRemaining(0);
	}

	private void processInputs(IProgressMonitor pmonitor) {
        SubMonitor monitor = SubMonitor.convert(pmonitor, 300);
        
        monitor.setTaskName(Messages.getString(ImpactGraphAnalysisJob.class, "compute.taskName")); 
        // An IOException while building the model is logged and not rethrown, so the job still
        // continues to layout.
        final Properties env = (Properties) analysis.getContextValue("env");

		try {
	        impact(env, monitor.newChild(300));
		} catch (IOException e) {
			L.error("while generating model",  e);
		}
        monitor.setWorkRemaining(0);
	}
	
	private void impact(Properties env, IProgressMonitor pmonitor) throws IOException {
        SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
        // a new run honours cancel requests until its own impact says otherwise
        ignoreCancel = false;
        
        // This reads the same property as initGraphDetails; the two must agree, or the export
        // attributes and the model storage mode diverge.
        boolean onDisk = Boolean.parseBoolean(System.getProperty("impactOnDisk", "true"));
	    boolean loadFromDisk = false;
	    // A non-null loadModelFile means an existing model is reused; then no temp database or
	    // results file is created, and impactResPW stays as it was.
	    String modelPath = (String) env.get("loadModelFile");
	    if (modelPath != null) {
	    	loadFromDisk = true;
	    }
	    
	    ((ImpactGraphModel)graphModel).clearImpactModel();
	    
	    File dbFile = null;
		if (!loadFromDisk) {			
			dbFile = createDBFile();
		}
		ImpactGraph ig = ((ImpactGraphModel)graphModel).createImpactGraph(onDisk, loadFromDisk, modelPath, dbFile, impactResPW);

		OrientExtendedGraph graph = ((ImpactGraphModel)graphModel).createOrientGraph(env);
		File location = ((ImpactGraphModel)graphModel).getModelFile();
		if (graphManager.getAttributeValue("exportImpactProperties") != null) { // the folder is known only now
			((Map) graphManager.getAttributeValue("exportImpactProperties")).put("impactGraphModelFile", location);
		}
		Properties metadata = ((ImpactGraphModel)graphModel).getMetadata();
		
		// A model loaded from disk is already complete, so the impact computation is skipped. When
		// disk mode is off, the loaded path still falls through and the impact is recomputed.
		if (onDisk && loadFromDisk) {	// model is loaded from disk, already filled, ready for display
			return;
		}
		
		String outFile = env.getProperty("impact.outFile");
		Writer out = null;
		if (outFile != null) {
			// This writer is handed to Impact and is never closed here.
			out = new BufferedWriter(new FileWriter(outFile));
		}
		List<String> resources = (List<String>) analysis.getContextListValue("resource_name_key");
		// Unboxing throws NullPointerException if "max cycles" or "forward_key" is missing from
		// the context.
		int maxLvl = (Integer) analysis.getContextValue("max cycles");
		boolean forward = (Boolean) analysis.getContextValue("forward_key");
		String program = (String) analysis.getContextValue("program");
		String resType = (String) analysis.getContextValue("res_type");

		List<Integer> varIds = (List<Integer>) analysis.getContextListValue("var_ids_key");
		
		Map<String, String> dalRes = (Map) analysis.getContextValue("dal_ids_key");
		Map<String, String> bmsProxyRes = (Map) analysis.getContextValue("bmsproxy_ids_key");

		// DAL ids take priority; proxy ids are used only when no DAL map is present.
		Map<String, String> resRids = null;
		if (dalRes != null) {
			resRids = dalRes;
		} else if (bmsProxyRes != null) {
			resRids = bmsProxyRes;
		}
		
		String filePath = (String) analysis.getContextValue("excludeResFromFile");
		HashMap<String,List<?>> excludedRes = null;
		if (filePath != null) {
			excludedRes = ExcludedResourcesFromImpactGraph.readExcludedResFromFile(filePath);
		}
		
		Impact impact = new Impact(graph, out);
		try {
			// The returned flag decides whether later cancel requests are ignored; see shouldStop.
			ignoreCancel = impact.doImpact(ig, 
									new Expander(graph, forward), 
									forward, maxLvl, resType, 
									resources, program, 
									varIds, resRids, 
									true, location, 
									excludedRes, metadata, 
									monitor.newChild(100));
		} finally {
			// The results writer is closed once the impact finishes or fails, so a rerun needs a
			// fresh createDBFile to write the report again.
			if (impactResPW != null) {
				impactResPW.close();
			} else {
				L.warn("the impact-results.imx wasn't created for this impact graph.");
			}
		}
	}
	
    /**
     * Perform whatever TomSawyer Graph API operations are necessary after the
	 * graph has been drawn. This includes setting up the overview component and
	 * zoom level.
     * 
     * @param monitor Progress indicator
     * @param result the status of the layout
     * @return the layout status
     */
    @Override
    protected IStatus finalTSGraphOperations(IProgressMonitor monitor, IStatus result)
    {
    	SubMonitor pmonitor = SubMonitor.convert(monitor, 100);
        monitor.setTaskName(Messages.getString(ImpactGraphAnalysisJob.class, "dolayout.taskName")); 
        // Half of the progress goes to the base layout operations; the filter setup below is not
        // reported separately.
        final IStatus statusResult = super.finalTSGraphOperations(pmonitor.newChild(50), result);
        
        // init gfi with all graph's nodes
		if (gfi != null) {
	        // A HashSet drops duplicate node references before the filters are initialized.
	        Collection<TSGraphMember> allNodes = new HashSet<TSGraphMember>();
			allNodes.addAll(graphModel.getGraph().nodes());

	        gfi.initFilters(graphManager, graphModel.getGraph(), canvas, graphInfo.getOverviewComponent(), allNodes);
		}    
		pmonitor.setWorkRemaining(0);
		return statusResult;
    }

    // Holds its own filter field, which hides the job's gfi; the job sets it through
    // setGraphFilterInfo.
    class ImpactGraphInfo extends GraphInfoAdapter {

    	@SuppressWarnings("hiding")
		GraphFilterInfo gfi = null;
    	String tabName;
    	
		/**
		 * Constructor
		 * 
		 * @param id
		 *            The id of the job wrapping this analysis graph
		 */
		public ImpactGraphInfo(EZEntityID id) {
			super(id);
		}

		/**
		 * Get the image of the graph. The image is created once and then
		 * reused.
		 * 
		 * @return An <code>Image</code> to use
		 */
		public Image getImage() {
			if (image == null) {
				image = Activator.getImageDescriptor("icons/impact_graph.png").createImage(); //$NON-NLS-1$
			}

			return image;
		}
		
	    /**
	     * Get the title of the graph.
	     * 
	     * @return The graph's title
	     */
	    @Override
	    public String getText() 
	    {
			// This throws NullPointerException if PROJECT_INFO is missing; the title is cached in
			// tabName for getTooltip.
			ProjectInfo ezsourcePrj = (ProjectInfo) analysis.getContextValue("PROJECT_INFO");
	        StringBuilder sb = new StringBuilder();
	        Object resourceType = analysis.getContextValue("res_type");
	    	if (resourceType != null) {
	    		sb.append(resourceType);
	    		sb.append(" ");
	    		sb.append(analysis.getContextValue("resource_name_key"));
	        }
	        sb.append(Messages.getString(ImpactGraphAnalysisJob.class, 
			 				 			"tabName", new String[] { ezsourcePrj.getName() }));
	        tabName = sb.toString();
	        return tabName;
	    }
	    
		/**
		 * Returns the tool tip text.
		 * 
		 * @return The graph's tooltip text
		 */
		public String getTooltip() {
			// This relies on getText having run first; with a null tabName the StringBuffer
			// constructor throws NullPointerException.
			StringBuffer buf = new StringBuffer(tabName);
			
			if ((Boolean) analysis.getContextValue("forward_key")) {
				buf.append(Messages.getString(ImpactGraphAnalysisJob.class, "f.option"));
			} else {
				buf.append(Messages.getString(ImpactGraphAnalysisJob.class, "b.option"));
			}	
			Integer limit = (Integer) analysis.getContextValue("max cycles");
            // A limit of zero or less means no level limit, so it is left out of the tooltip.
            if (limit != null && limit > 0) {
    			buf.append(Messages.getString(ImpactGraphAnalysisJob.class, "l.option")); 
    			buf.append(limit);
            }
			return buf.toString();
		}

		/**
		 * Accessor for the selection listener for this graph.
		 * 
		 * @return The selection listener
		 */
		public ISelectionListener getSelectionListener() {
			// graph is not listening to select events
			return null;
		}


		/**
		 * Accessor for the legend control builder.
		 * 
		 * @return The legend control builder
		 */
		public ComponentBuilderInterface getLegendControl() {
			return new ImpactComponentBuilderAdapter(legend, graphModel, gfi);
		}

		/**
		 * Test whether this graph has a legend.
		 * 
		 * @return <code>true</code> if this graph has a legend
		 */
		public boolean hasLegend() {
			return true;
		}

		@Override
		public void setGraphFilterInfo(GraphFilterInfo gfi) {
			this.gfi = gfi;
		}

		public GraphFilterInfo getGraphFilterInfo() {
			return gfi;
		}


		/**
		 * The map argument is ignored; each provider instead gets the structure-view entry keyed
		 * by its own class name.
		 */
		public void setContentProviderInputTree(Map map) {
			if (contentProviders != null) {
		        for (@SuppressWarnings("rawtypes")
		        StructureContentProvider provider : contentProviders) {
		        	provider.setInputTree((Map)graphModel.getOutForStructView().get(provider.getClass().getName()));
		        }
			}
		}		
	}
    
    /**
     * This method creates (on disk, in temporary folder) a database used 
     * internally to build the impact detailed path.
     * @return the database file location
     */
	protected File createDBFile() {
		File dbFile = null;
		String temp = Utils.getTemporaryFolder();
		String impResFileName = null;
		try {
			File base = new File(temp, "ig");
			base.mkdirs();
			// The negated timestamp only makes the suffix unique. The temp file is deleted so that
			// its unique name can be used as a directory, for example ig/inst-123-1700000000000/
			// holding both the database and the report.
			File f = File.createTempFile("inst-", Long.toString(-System.currentTimeMillis()), base);
			f.delete(); // just want name; delete file right away so we can reuse it below for another purpose
			f.mkdirs(); // use the name to make a folder; later stored db should be stored here
			dbFile = new File(f, "ig");
			impResFileName = f.getAbsolutePath() + File.separator + "impact-results.imx"; 
		} catch (Exception e) {
			L.error("could not create temporary file in " + temp, e);
			// Failing to create the folder aborts the analysis, unlike a failure to open the
			// report in setImpactResultsFile.
			throw new IllegalStateException("could not create necessary temporary folders in " + temp, e);
		}
		setImpactResultsFile(impResFileName);
		return dbFile;
	}
	
	/*
	 * builds the 'impact-results.imx' report for this impact analysis
	 */
	protected void setImpactResultsFile(String impResFileName) {
		try {
			// If opening fails, impactResPW stays null and the impact runs without writing a
			// report.
			impactResPW = new PrintWriter(new FileWriter(impResFileName));
		} catch (IOException ex) {
			System.out.println("ioex when opening impact-results.imx file");
			L.warn("ioex when opening impact-results.imx file", ex);
		}
	}
	
	///////////////////// GUI menu items ////////////////////////////////////////////////////////////
	
	@Override
	public void makeGraphActions() {
		super.makeGraphActions();
		createEdgesActions();
		createIconActions();
		// This may return null; the toolbar then simply omits the process-level button.
		processLvlGraphAction = ((ImpactGraphModel)graphModel).createCustomAction();
	}
	
	@Override
	public List getMenuItems() {
		List menus = super.getMenuItems();
		contributeEdgesEntries(menus);
		contributeIconEntries(menus);
		return menus;
	}
	
	@Override
	public List getToolBarItems() {
		List defaultTools = super.getToolBarItems();
		// The custom items are placed before the inherited toolbar items, separated by a
		// separator.
		List toolbars = new ArrayList();
		if (processLvlGraphAction != null) {
			L.debug("add 'process level impact' toolbar action");
			toolbars.add(new Separator());
			toolbars.add(new ActionContributionItem(processLvlGraphAction));  
		}
		contributeEdgesEntries(toolbars);
		contributeIconEntries(toolbars);
		toolbars.add(new Separator());
		toolbars.addAll(defaultTools);
		return toolbars;
	}
	
	/**
	 * Changes the enabled state of the graph actions.
	 */
	@Override
	public void changeActionsState(boolean state) {
		super.changeActionsState(state);
		changeEdgesActionsState();
		changeIconsActionsState(state);
	}

}
