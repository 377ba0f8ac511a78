package com.ez.workspace.analysis.graph.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;

/**
 * Model of an analysis graph: builds the graph of the graph manager from the results of the job and keeps the
 * legend entries and the structure view entries (label -> nodes).
 */
@SuppressWarnings({ "rawtypes" })
public abstract class AbstractAnalysisGraphModel {

	/** UI style drawing nodes with their images */
	public static final int UI_STYLE_IMAGES = 2;
	/** UI style drawing nodes as colour boxes */
	public static final int UI_STYLE_COLORBOX = 0;

	protected TSEGraphManager graphManager;
	protected TSEGraph graph;
	protected Map outForGISV = new HashMap();
	protected Set nodeTypesSetForLegend = new HashSet();
	protected Set edgeTypesSetForLegend = new HashSet();
	protected Set restrictionTypesSetForLegend = new HashSet();
	// Models start drawing nodes with images.
	protected int uiStyle = UI_STYLE_IMAGES;

	public AbstractAnalysisGraphModel() {
	}

	/**
	 * Builds the graph from the results computed by the job; the models override it.
	 */
	public void loadGraph(IProgressMonitor monitor) {
	}

	/**
	 * @return the input of the analyses offered for the nodes together (the impact graphs' follow-up analyses), or
	 *         null to offer those of each node's own input
	 */
	public EZObjectType getApplicableInputType(List<TSNode> nodes) {
		// Null means each node offers the analyses of its own input.
		return null;
	}

	public TSEGraphManager getGraphManager() {
		return graphManager;
	}

	public TSEGraph getGraph() {
		return graph;
	}

	public List<TSEGraph> getGraphs() {
		List<TSEGraph> graphs = new ArrayList<TSEGraph>();
		// A model without a graph has nothing to lay out or restyle.
		if (graph != null) {
			graphs.add(graph);
		}
		return graphs;
	}

	public int getUIStyle() {
		return uiStyle;
	}

	public void setUIStyle(int uiStyle) {
		this.uiStyle = uiStyle;
	}

	public Set getNodeTypesForLegend() {
		return nodeTypesSetForLegend;
	}

	public Set getEdgeTypesForLegend() {
		return edgeTypesSetForLegend;
	}

	public Set getRestrictionTypesForLegend() {
		return restrictionTypesSetForLegend;
	}

	/**
	 * @return the entries of the structure view: label -> nodes
	 */
	public Map getOutForStructView() {
		// Returned by reference, so changes the model makes later are visible to its holders.
		return outForGISV;
	}

	/**
	 * Styles the node for the current UI style.
	 */
	public void setNodeUI(TSENode node) {
		// A node without a "uiImage" attribute is drawn as a colour box even in the images style.
		// For example, images style plus no uiImage gives "colorbox".
		node.setAttribute("uiStyle", uiStyle == UI_STYLE_IMAGES && node.getAttributeValue("uiImage") != null ? "svg" : "colorbox");
	}

	/**
	 * Styles all the nodes again, after a change of the UI style.
	 */
	@SuppressWarnings("unchecked")
	public void updateDrawing() {
		for (TSEGraph g : getGraphs()) {
			if (g != null) {
				List<TSENode> nodes = g.nodes();
				for (TSENode node : nodes) {
					setNodeUI(node);
				}
			}
		}
	}

	public void dispose() {
		if (outForGISV != null) {
			// Only the structure view entries are cleared. The legend sets and the graph are left
			// as they are.
			outForGISV.clear();
		}
	}
}
