/*
 * Runs a dataset flow analysis behind a graph tab and supplies that tab's title, tooltip, legend,
 * menus and mouse handling. The constructor builds a mouse-actions hook, then the graph info and
 * model; buildComponents later hands that hook the analysis, selection job, info and model.
 * computeResults reads direction, threshold, selected and excluded datasets from the shared
 * analysis context and opens a non-transactional graph database connection. computeGraphModel then
 * runs a DSFlowModel and stores its results in the DatasetFlowGraphModel, or, when an output path
 * is set, one graph file is written per input. closing disposes the hook and the latest
 * DSFlowModel.
 */
package com.ez.graphs.viewer.callgraph.datasetflow;

import com.ez.cobol.callgraph.utils.Utils;
import com.ez.common.ui.BaseResourceInput4GUI;
import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.odb.datasetflow.DSFlowModel;
import com.ez.graphs.viewer.odb.datasetflow.DSFlowResults;
import com.ez.graphs.viewer.utils.SharedImages;
import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.gui.datasetflow.DSFlowEdgeLegendInfo;
import com.ez.mainframe.gui.datasetflow.DSFlowNodeLegendInfo;
import com.ez.mainframe.gui.graphs.ContentProvider;
import com.ez.mainframe.model.Direction;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.mainframe.model.dataset.VSAMInput;
import com.ez.workspace.analysis.graph.AnalysisGraphManager;
import com.ez.workspace.analysis.graph.gui.ComponentBuilderInterface;
import com.ez.workspace.analysis.graph.gui.LegendPanel;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;
import com.ez.workspace.analysis.graph.model.AbstractAnalysisGraphModel;
import com.ez.workspace.analysis.graph.model.GraphInfoAdapter;
import com.ez.workspace.analysis.graph.mouseHook.EZMouseTool;
import com.ez.workspace.model.segments.EZSourceDatasetIDSg;
import com.ez.workspace.preferences.WorkspacePrefUtils;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;
import com.tomsawyer.graphicaldrawing.TSEGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasetFlowGraphJob extends GraphAnalysisJob
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor"
            + "\nXXXX-XXX\n© Copyright Example Vendor 2003, 2018."
            + "\nUS Government Users Restricted Rights - Use, duplication or disclosure"
            + "\nrestricted by GSA ADP Schedule Contract with Example Vendor.\n\n";

    private static final Logger L = LoggerFactory.getLogger(DatasetFlowGraphJob.class);

    /**
     * Created in the constructor and released in closing; it is set to null there, so a second
     * closing call skips it.
     */
    private DatasetFlowGraphMouseActionsHook mouseActionsHook;

    // inputs
    private String tabName;
    public static final String DATASETS_INFO_FORWARD = "datasets_Info-Forward";
    public static final String DATASETS_INFO_BACKWARD = "datasets_Info-Backward";
    public static final String DATASETS_INPUT = "datasets_Input";
    public static final String DATASETS_INFO = "datasets_Info";

    /**
     * Upper bound on dataset names listed in the tab title when getText truncates.
     */
    private static final int MAXNAMES = 10;

    // model and results
    private DSFlowModel model;

    public DatasetFlowGraphJob(final EZEntityID id)
    {
        super(id);
        // The hook must exist before initGraphDetails runs, because that method passes it to the
        // new ContentProvider.
        mouseActionsHook = new DatasetFlowGraphMouseActionsHook(id);
        initGraphDetails();
    }

    @Override
    protected void initGraphDetails()
    {
        // The graph info is created before the model, and the model takes its project from the
        // analysis context key PROJECT_INFO.
        graphInfo = new DatasetFlowGraphInfo(id);
        graphInfo.setCloseHook(this);
        graphModel = new DatasetFlowGraphModel(new AnalysisGraphManager(), (ProjectInfo) analysis
                .getContextValue("PROJECT_INFO"));
        graphManager = graphModel.getGraphManager();
        // A content provider with export enabled is installed only when none is set yet, so one
        // already present is kept.
        if (graphInfo.getContentProviders() == null)
        {
            ContentProvider icp = new ContentProvider(mouseActionsHook);
            icp.setHasExport(true);
            graphInfo.setContentProvider(icp);
        }
        super.initGraphDetails();
    }

    @Override
    public void buildComponents(final Composite composite)
    {
        // textual part
        super.buildComponents(composite);
        // graphical part - replace default tool
        canvas.getToolManager().register("mouse", new EZMouseTool(mouseActionsHook));
        canvas.getToolManager().setDefaultTool(canvas.getToolManager().getTool("mouse"));

        // These fields are filled in by the superclass, so the hook receives them here rather than
        // in the constructor, where some may not be ready yet.
        mouseActionsHook.setAnalysis(analysis);
        mouseActionsHook.setSelectJob(selectJob);
        mouseActionsHook.setGraphInfo(graphInfo);
        mouseActionsHook.setGraphModel(graphModel);
    }

    protected void computeResults(AbstractAnalysisGraphModel tsGraphModel, IProgressMonitor pmonitor)
    {
        L.debug("compute results");
        // The 150 work units are not consumed here; the monitor is passed on whole to
        // computeGraphModel on every call.
        SubMonitor monitor = SubMonitor.convert(pmonitor, 150);
        // The not-selected-datasets and available-resources collections are emptied in place, so
        // anyone holding them sees empty lists; a missing value is skipped.
        Collection c = (Collection) analysis.getContextValue("not selected datasets");
        if (c != null)
            c.clear();
        c = (Collection) analysis.getContextValue("available resources");
        if (c != null)
            c.clear();
        Properties env = (Properties) analysis.getContextValue("env");
        OrientBaseGraph dbg = ConnectionUtils.getNoTxGraph(env);
        Direction direction = (Direction) analysis.getContextValue("directed");
        Integer limitObj = (Integer) analysis.getContextValue("datasetflow threshold");
        List<BaseResourceInput4GUI> selectedResources = analysis.getContextListValue("selected resources");
        List<VSAMInput> inputs = BaseResourceInput4GUI.extractNonGUIObjects(selectedResources);
        try
        {
            Object path = analysis.getContextValue("selected path");
            // A blank or whitespace-only path counts as no path, which selects the single combined
            // graph.
            if(path != null && !path.toString().trim().equals(""))
            {
                // one graph file per selected input
                for(VSAMInput singleValue : inputs)
                {
                    // Each input is run alone, so every file shows the flow of one dataset only;
                    // for three inputs the flow is computed, loaded and written three times.
                    List<VSAMInput> singleValList = new ArrayList<VSAMInput>();
                    singleValList.add(singleValue);
                    computeGraphModel(monitor, dbg, direction, limitObj, singleValList, tsGraphModel);
                    // The graph must be loaded from the fresh results before it can be read and
                    // written; it is disposed after writing so graphs do not pile up across
                    // iterations.
                    tsGraphModel.loadGraph(new NullProgressMonitor());
                    TSEGraph newGraph = tsGraphModel.getGraph();
                    ((DatasetFlowGraphModel) tsGraphModel).writeGraphToFile(newGraph, singleValue.getListableName(), path.toString());
                    newGraph.dispose();
                }
            }
            else
            {
                computeGraphModel(monitor, dbg, direction, limitObj, inputs, tsGraphModel);
            }
        }
        finally
        {
            // The connection is released even when computing or writing throws.
            ConnectionUtils.releaseGraph(dbg, env);
            dbg = null;
        }
    }

    private void computeGraphModel(IProgressMonitor pmonitor, OrientBaseGraph dbg, Direction direction, Integer limitObj, List<VSAMInput> inputs, AbstractAnalysisGraphModel tsGraphModel)
    {
        // Of the 150 units, 50 go to preparing the name sets; the rest go to doFlow, and any left
        // over are cleared at the end.
        SubMonitor monitor = SubMonitor.convert(pmonitor, 150);
        // Overwrites the context's selected resources with the inputs of this run; in per-file
        // mode the context ends up holding only the last single input.
        analysis.addContextValue("selected resources", inputs);
        List excluded = analysis.getContextListValue("excluded datasets");
        List<VSAMInput> excludedInpts = null;
        Set<String> excludedDSNames = null;
        // Without excluded datasets the exclusion set stays null and is passed to DSFlowModel as
        // null.
        if (excluded != null)
        {
            excludedInpts = BaseResourceInput4GUI.extractNonGUIObjects(excluded);
            excludedDSNames = DSFlowModel.prepareInputs(excludedInpts);
        }
        Set<String> inputDSNames = DSFlowModel.prepareInputs(inputs);
        monitor.worked(50);

        // Read on each call, so a preference change takes effect on the next computation.
        boolean markOnlyExpandable = WorkspacePrefUtils.getPreferenceStore().getBoolean("graphHighlightedOnlyExpandableAtLimit");

        long start = System.currentTimeMillis();
        // Replaces any earlier model reference; only this newest model is disposed by closing.
        model = new DSFlowModel(dbg, inputDSNames, excludedDSNames, direction, limitObj);
        model.setMarkOnlyExpandable(markOnlyExpandable);
        DSFlowResults flowResults = model.doFlow(monitor);
        ((DatasetFlowGraphModel) tsGraphModel).setInputs(inputDSNames);
        ((DatasetFlowGraphModel) tsGraphModel).setFlowResults(flowResults);
        L.debug("computing time in {}", System.currentTimeMillis() - start);
        monitor.setWorkRemaining(0);
    }

    @Override
    public void makeGraphActions()
    {
        super.makeGraphActions();
        createEdgesActions();
        createIconActions();
    }

    @Override
    public List getMenuItems()
    {
        // Edge entries are added after the inherited menu entries.
        List menus = super.getMenuItems();
        // contribute with edges specific restricted menu
        contributeEdgesEntries(menus);
        return menus;
    }

    @Override
    public List getToolBarItems()
    {
        List defaultTools = super.getToolBarItems();
        // Unlike the menu, edge entries come first on the toolbar, then a separator, then the
        // inherited tools.
        List toolbars = new ArrayList();
        contributeEdgesEntries(toolbars);
        toolbars.add(new Separator());
        toolbars.addAll(defaultTools);
        return toolbars;
    }

    private void addEntriesToLegend(final LegendPanel legend)
    {
        // init image provider
        Utils.setImageProvider(legend);
        // Entries appear in this order: node types, then edge types, then restriction markers.
        addNodesToLegend(legend);
        addEdgesToLegend(legend);
        com.ez.gdb.core.utils.Utils.addRestrictionMarkersToLegend(legend, graphModel.getRestrictionTypesForLegend());
    }

    @Override
    public void changeActionsState(final boolean state)
    {
        super.changeActionsState(state);
        changeEdgesActionsState();
    }

    private void addNodesToLegend(final LegendPanel legend)
    {
        Set<DSFlowNodeLegendInfo> nodeTypesSetForLegend = graphModel.getNodeTypesForLegend();
        List<DSFlowNodeLegendInfo> nodeTypesList = new ArrayList<>(nodeTypesSetForLegend);
        // Sorted by legend label so the legend order does not depend on the set's iteration order;
        // for example "Dataset" comes before "Program".
        Collections.sort(nodeTypesList, new Comparator<DSFlowNodeLegendInfo>()
        {

            @Override
            public int compare(final DSFlowNodeLegendInfo nodeType1, final DSFlowNodeLegendInfo nodeType2)
            {
                return nodeType1.getLegendLabel().compareTo(nodeType2.getLegendLabel());
            }
        });

        for (DSFlowNodeLegendInfo nodeLegendInfo : nodeTypesList)
        {
            legend.placeLegendEntry(nodeLegendInfo.getColorboxImagePath(), nodeLegendInfo.getLegendLabel());
        }
    }

    private void addEdgesToLegend(final LegendPanel legend)
    {
        Set<DSFlowEdgeLegendInfo> edgeTypesSetForLegend = graphModel.getEdgeTypesForLegend();
        List<DSFlowEdgeLegendInfo> edgeTypesList = new ArrayList<>(edgeTypesSetForLegend);
        java.util.Collections.sort(edgeTypesList, new Comparator<DSFlowEdgeLegendInfo>()
        {

            @Override
            public int compare(final DSFlowEdgeLegendInfo edgeType1, final DSFlowEdgeLegendInfo edgeType2)
            {
                return edgeType1.getLegendLabel().compareTo(edgeType2.getLegendLabel());
            }
        });

        for (DSFlowEdgeLegendInfo edgeLegendInfo : edgeTypesList)
        {
            legend.placeLegendEntry(edgeLegendInfo.getLegendImagePath(), edgeLegendInfo.getLegendLabel());
        }
    }

    /**
     * Inner class: it reads the outer job's analysis context and writes the outer tabName field.
     */
    public class DatasetFlowGraphInfo extends GraphInfoAdapter
    {
        public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor"
                + "\nXXXX-XXX\n© Copyright Example Vendor 2003, 2016."
                + "\nUS Government Users Restricted Rights - Use, duplication or disclosure"
                + "\nrestricted by GSA ADP Schedule Contract with Example Vendor.\n\n";

        public DatasetFlowGraphInfo(final EZEntityID id)
        {
            super(id);
            // Registers the icon under the key that getImage later looks up.
            SharedImages.registerImage("datasetFlow", "icons/datasetflow.png");
        }

        public ISelectionListener getSelectionListener()
        {
            // No selection listener is provided for this graph.
            return null;
        }

        /**
         * Does nothing, so the image obtained from SharedImages is not disposed here.
         */
        public void disposeImage()
        {
        }

        public Image getImage()
        {
            // Looked up once and cached in the image field.
            if (image == null)
                image = SharedImages.getImage("datasetFlow");
            return image;
        }

        @Override
        public String getText()
        {
            return getText(true);
        }

        /**
         * Builds the title from the input_list entities, shown as NAME or NAME(MEMBER) and joined
         * by commas, and stores it in tabName for getTooltip. For example, with 12 inputs and
         * truncate set, 10 names are appended; on the 11th, inputsCount becomes "2" and the loop
         * stops, so the "tabName.more" message is used. With 3 inputs, all are listed and the
         * plain "tabName" message is used.
         */
        public String getText(boolean truncate)
        {
            StringBuilder inputsText = new StringBuilder();
            List<EZEntityID> inputs = analysis.getContextListValue("input_list");
            String inputsCount = ""; //$NON-NLS-1$
            int idx = 0;
            int all = inputs.size();
            for (EZEntityID entity : inputs)
            {
                // idx counts names already appended, so the remainder all - idx is the number left
                // out.
                if (truncate && idx >= MAXNAMES)
                {
                    inputsCount += all - idx;
                    break;
                }

                idx++;
                EZSourceDatasetIDSg datasetSg = entity.getSegment(EZSourceDatasetIDSg.class);
                inputsText.append(datasetSg.getDatasetName());
                // A member name is appended only when it is non-null and non-empty.
                if (datasetSg.getDatasetMemberName() != null && !datasetSg.getDatasetMemberName().isEmpty())
                {
                    inputsText.append("("); //$NON-NLS-1$
                    inputsText.append(datasetSg.getDatasetMemberName());
                    inputsText.append(")"); //$NON-NLS-1$
                }

                // The separator is chosen by the entity's position in the list, not by idx.
                if (inputs.indexOf(entity) != inputs.size() - 1)
                {
                    inputsText.append(", "); //$NON-NLS-1$
                }
            }

            if (!inputsCount.equals("")) //$NON-NLS-1$
            {
                tabName = Messages.getString(DatasetFlowGraphJob.class, "tabName.more", new String[] { inputsText.toString(),
                        inputsCount,
                        analysis.getContextValue("input_project_names").toString() });
            }
            else
                tabName = Messages.getString(DatasetFlowGraphJob.class, "tabName", //$NON-NLS-1$
                        new String[] { inputsText.toString(), analysis.getContextValue("input_project_names").toString() });
            return tabName;

        }

        /**
         * Starts from tabName, so getText must have run before this method. It then adds one of
         * three message variants depending on whether a direction and a real threshold are
         * present.
         */
        public String getTooltip()
        {
            StringBuffer buf = new StringBuffer(tabName);
            Direction direction = (Direction) analysis.getContextValue("directed");
            Integer limitObj = (Integer) analysis.getContextValue("datasetflow threshold");
            // A threshold of -1 is treated the same as no threshold.
            if (limitObj != null && limitObj.intValue() != -1)
            {
                if (direction != null)
                    buf.append(Messages.getString(DatasetFlowGraphJob.class, "tooltip.text.all",
                            new String[] { direction.toString(), limitObj.toString() }));
                else
                    // TODO check if this ever happens
                    buf.append(Messages.getString(DatasetFlowGraphJob.class, "tooltip.text.null.direction", new String[] { limitObj.toString() }));
            }
            else
            {
                // With no threshold and no direction, the tooltip is just the tab name.
                if (direction != null)
                    buf.append(Messages.getString(DatasetFlowGraphJob.class, "tooltip.text.null.limit", new String[] { direction.toString() }));
            }

            return buf.toString();
        }

        public boolean hasLegend()
        {
            return true;
        }

        public ComponentBuilderInterface getLegendControl()
        {
            return new ComponentBuilderInterface()
            {
                private LegendPanel legend;

                public Composite buildComponent(final Composite parent)
                {
                    // The legend is placed in a scrolled composite so that a long list of entries
                    // can scroll.
                    ScrolledComposite sc = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
                    legend = new LegendPanel(sc, SWT.NONE);
                    addEntriesToLegend(legend);

                    sc.setContent(legend);
                    sc.setExpandHorizontal(true);
                    sc.setExpandVertical(true);
                    // The legend is packed before its size is read, and that size becomes the
                    // minimum, so scrollbars appear once the view is smaller than the legend.
                    legend.pack();
                    sc.setMinSize(legend.getSize());
                    return sc;
                }

                public int getPercent()
                {
                    // Requires buildComponent to have run so that legend is set. The result is the
                    // percentage of the grandparent's width left over after the legend; for
                    // example, a 1000-pixel-wide container and a 200-pixel legend give 100 * 800 /
                    // 1000 = 80.
                    int legendW = legend.getSize().x;
                    int x = legend.getParent().getParent().getSize().x;
                    return 100 * (x - legendW) / x;
                }
            };
        }
    }

    @Override
    public void closing()
    {
        // Resources are freed and the fields nulled before the superclass closes.
        if(mouseActionsHook != null)
        {
            mouseActionsHook.dispose();
            mouseActionsHook = null;
        }
        
        if(model != null)
        {
            model.dispose();
            model = null;
        }
        
        super.closing();
    }
}
