/*
 * Sorts graph nodes into groups keyed by a registered class, records a visibility flag per class
 * and hides or shows a group by setting the HIDDEN_BY_FILTER attribute on its nodes. Types must be
 * registered before initFilters, which rebuilds the groups. It keeps any visibility already chosen
 * and reapplies it to the new nodes. setVisible changes one class and re-marks its current nodes.
 */
package com.ez.workspace.analysis.graph.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.tomsawyer.graph.TSGraphMember;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.tomsawyer.interactive.swing.overview.TSEOverviewComponent;

/**
 * Show/hide filters of a graph, one per registered node model class; the legend toggles them.
 */
public class GraphFilterInfo {

	/** node attribute set on the nodes a filter hides */
	public static final String HIDDEN_BY_FILTER = "hidden by filter";

	/**
	 * Keeps registration order; registering the same class twice has no effect.
	 */
	private final Set<Class<?>> filterTypes = new LinkedHashSet<Class<?>>();
	private final Map<Class<?>, List<TSGraphMember>> filteredNodes = new LinkedHashMap<Class<?>, List<TSGraphMember>>();
	/**
	 * A class with no entry counts as visible (see isVisible).
	 */
	private final Map<Class<?>, Boolean> visible = new LinkedHashMap<Class<?>, Boolean>();

	public GraphFilterInfo() {
	}

	public void registerFilterType(Class<?> type) {
		filterTypes.add(type);
	}

	public Set<Class<?>> getFilterTypes() {
		return filterTypes;
	}

	/**
	 * Builds the filters from the nodes: a node belongs to the filter of its node class (attribute "class_name")
	 * or of the class of its "Node_Mainframe" object.
	 */
	public void initFilters(TSEGraphManager gm, TSEGraph graph, TSSwingCanvas canvas, TSEOverviewComponent overview,
			Collection<TSGraphMember> nodes) {
		// Groups from a previous call are dropped, but the visible map is kept, so a hidden class
		// stays hidden after a rebuild.
		filteredNodes.clear();
		for (TSGraphMember node : nodes) {
			Class<?> cls = nodeClass(node);
			// Nodes without a class, or whose class was not registered, join no group and never
			// get the hidden attribute.
			if (cls != null && filterTypes.contains(cls)) {
				filteredNodes.computeIfAbsent(cls, c -> new ArrayList<TSGraphMember>()).add(node);
			}
		}
		for (Class<?> cls : filteredNodes.keySet()) {
			// putIfAbsent keeps an earlier FALSE, so only classes seen for the first time start
			// visible.
			visible.putIfAbsent(cls, Boolean.TRUE);
			applyFilter(cls);
		}
	}

	private static Class<?> nodeClass(TSGraphMember node) {
		Object cls = node.getAttributeValue("class_name");
		// A Class in "class_name" wins; any other value there falls through to the model object's
		// runtime class.
		if (cls instanceof Class) {
			return (Class<?>) cls;
		}
		Object model = node.getAttributeValue("Node_Mainframe");
		return model != null ? model.getClass() : null;
	}

	public List<TSGraphMember> getFilteredNodes(Class<?> type) {
		List<TSGraphMember> l = filteredNodes.get(type);
		// Returns a copy, and an empty list for an unknown type, so callers can neither change the
		// groups nor get null.
		return l == null ? new ArrayList<TSGraphMember>() : new ArrayList<TSGraphMember>(l);
	}

	public boolean isVisible(Class<?> type) {
		// Null (no entry) and TRUE both give true; only an explicit FALSE hides.
		return !Boolean.FALSE.equals(visible.get(type));
	}

	public void setVisible(Class<?> type, boolean show) {
		// The flag is stored even for a class with no nodes yet, and initFilters applies it once
		// such nodes appear.
		visible.put(type, show);
		applyFilter(type);
	}

	private void applyFilter(Class<?> type) {
		boolean show = isVisible(type);
		for (TSGraphMember node : getFilteredNodes(type)) {
			node.setAttribute(HIDDEN_BY_FILTER, show ? null : Boolean.TRUE);
		}
	}
}
