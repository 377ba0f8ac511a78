package com.ez.graphs.viewer.callgraph.impact;

import com.ez.cobol.callgraph.utils.Utils;
import com.ez.workspace.analysis.graph.gui.ComponentBuilderInterface;
import com.ez.workspace.analysis.graph.gui.LegendPanel;
import com.ez.workspace.analysis.graph.model.AbstractAnalysisGraphModel;
import com.ez.workspace.analysis.graph.model.GraphFilterInfo;
import com.ez.workspace.analysis.graph.model.IGraphEdgeLegendInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;

/**
 * Class used for the construction of the Legend of the Impact Graph.
 *
 */
public class ImpactComponentBuilderAdapter implements ComponentBuilderInterface {
    private LegendPanel legend;
    private AbstractAnalysisGraphModel graphModel;
    private GraphFilterInfo gfi;

    public ImpactComponentBuilderAdapter(LegendPanel legend, AbstractAnalysisGraphModel graphModel, GraphFilterInfo gfi) {
        this.legend = legend;
        this.graphModel = graphModel;
        this.gfi = gfi;
    }

    /**
     * Builds the Legend
     */
    @Override
    public Composite buildComponent(Composite parent) {

        // The legend sits inside a scrolled composite so that a long legend can be scrolled in a
        // small pane.
        ScrolledComposite sc = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);

        // This replaces the legend passed to the constructor; getPercent later measures this new
        // panel.
        legend = new LegendPanel(sc, SWT.NONE);
        Utils.setImageProvider(legend);
        int uiStyle = graphModel.getUIStyle();
        // used in both situations
        addEntriesToLegend(legend, uiStyle, gfi);
        sc.setContent(legend);
        sc.setExpandHorizontal(true);
        sc.setExpandVertical(true);
        legend.pack();
        // The legend is packed before its size becomes the minimum scroll size; if the order is
        // swapped, the minimum is taken from an unsized panel.
        sc.setMinSize(legend.getSize());

        return sc;
    }

    /**
     * The result is the share of the enclosing pane left after the legend's width. Example: legend
     * 200, pane 800 gives 100*(600)/800 = 75. A pane width of 0 throws ArithmeticException.
     */
    @Override
    public int getPercent() {
        int legendW = legend.getSize().x;

        // Goes two parents up: the scrolled composite and then its container, which is taken as
        // the pane that is split.
        int sashW = legend.getParent().getParent().getSize().x;

        // 100 - (legendWID * 100 / sashWId)
        return 100 * (sashW - legendW) / sashW;
    }

    private void addEntriesToLegend(LegendPanel legend, int uiStyle, GraphFilterInfo gfi) {
        if (legend != null) {
            legend.setFilters(gfi);
        }
        Utils.addMainframeNodesToLegend(legend, uiStyle, false, graphModel.getNodeTypesForLegend());

        // place entries for the EDGES
        addEdgesToLegend(legend);
    }

    /**
     * Just as for the Nodes, if you have an edge that you want to add in the Legend, add it here
     *
     * @param legend
     */
    private void addEdgesToLegend(LegendPanel legend) {
        Set<IGraphEdgeLegendInfo> edgeTypesSetForLegend = graphModel.getEdgeTypesForLegend();
        // This adds PATH to the set owned by the model, so the set keeps it afterwards; because it
        // is a set, repeated builds do not add it twice.
        edgeTypesSetForLegend.add(ImpactGraphEdgeLegendInfo.PATH);

        // now sort the elements in it using an anonymous Comparator
        List<IGraphEdgeLegendInfo> edgeTypesList = new ArrayList<>(edgeTypesSetForLegend);
        // Edge entries are sorted by label so the legend order does not depend on set iteration
        // order.
        Collections.sort(edgeTypesList, new Comparator<IGraphEdgeLegendInfo>() {
            @Override
            public int compare(IGraphEdgeLegendInfo edgeType1, IGraphEdgeLegendInfo edgeType2) {
                return edgeType1.getLegendLabel().compareTo(edgeType2.getLegendLabel());
            }
        });

        // now we have sorted array of edgeLegendInfo elements
        for (IGraphEdgeLegendInfo edgeLegendInfo : edgeTypesList) {
            legend.placeLegendEntry(edgeLegendInfo.getLegendImagePath(), edgeLegendInfo.getLegendLabel());
        }
    }
}
