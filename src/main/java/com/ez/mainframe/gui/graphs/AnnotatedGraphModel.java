package com.ez.mainframe.gui.graphs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.workspace.analysis.graph.model.AbstractAnalysisGraphModel;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSENode;

/**
 * Graph model whose nodes stand for workspace entities that can carry annotations: after loading, each node is
 * linked to its input object and registered with the annotation state.
 */
public abstract class AnnotatedGraphModel extends AbstractAnalysisGraphModel {

	protected AnnotationPartStateManager annStateManager = new AnnotationPartStateManager();

	public AnnotatedGraphModel() {
	}

	/**
	 * Updates the legend sets published on the graph manager and registers the nodes of the graph with the
	 * annotation state.
	 */
	protected void findAnnotations(IProgressMonitor monitor) {
		// The legend sets are published before the nodes are re-registered.
		graphManager.setAttribute("node types set for legend", nodeTypesSetForLegend);
		graphManager.setAttribute("edge types set for legend", edgeTypesSetForLegend);
		// Cleared first, so nodes of graphs dropped since the last load no longer receive
		// annotation events.
		annStateManager.clear();
		Map<EZObjectType, TSENode> inputs = prepareInputs(false);
		for (Map.Entry<EZObjectType, TSENode> e : inputs.entrySet()) {
			if (!e.getValue().hasAttribute("APPLICABLE_INPUT")) {
				e.getValue().setAttribute("APPLICABLE_INPUT", e.getKey());
			}
		}
	}

	/**
	 * @return each node of the graphs with an input object, by that object
	 */
	@SuppressWarnings("unchecked")
	protected Map<EZObjectType, TSENode> prepareInputs(boolean isAnnDbAvailable) {
		// Only nodes with an APPLICABLE_INPUT attribute are collected.
		Map<EZObjectType, TSENode> res = new HashMap<EZObjectType, TSENode>();
		for (TSEGraph g : getGraphs()) {
			List<TSENode> nodes = g.nodes();
			for (TSENode node : nodes) {
				EZObjectType objType = (EZObjectType) node.getAttributeValue("APPLICABLE_INPUT");
				if (objType != null) {
					// Equal inputs on several nodes keep only the last node in the map, but every
					// node is registered with the annotation state.
					res.put(objType, node);
					annStateManager.register(objType.getEntID(), node);
				}
			}
		}
		return res;
	}

	/**
	 * Styles the node for its vertex class.
	 */
	public void setNodeUI(TSENode node, String cls) {
		setNodeUI(node);
	}

	@Override
	public void dispose() {
		// Cleared before the superclass disposes, so no event marks a node after that.
		annStateManager.clear();
		super.dispose();
	}
}
