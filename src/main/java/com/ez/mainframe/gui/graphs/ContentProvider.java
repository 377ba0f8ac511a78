/*
 * Turns a nested map into a sorted tree of GraphInnerElement items for a JFace tree viewer. Each
 * map key becomes a category, and each map value is either a sub-map of deeper categories or a
 * collection of graph members. getElements rebuilds the items on every call, from the viewer input
 * when it is a map or else from the tree given to setInputTree. getParent keeps no back links.
 * select hands a chosen node to the mouse hook so the graph and the properties view follow the
 * tree.
 */
package com.ez.mainframe.gui.graphs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.Viewer;

import com.ez.workspace.analysis.graph.model.GraphInnerElement;
import com.ez.workspace.analysis.graph.model.StructureContentProvider;
import com.ez.workspace.analysis.graph.mouseHook.MouseActionsHook;
import com.tomsawyer.graph.TSGraphMember;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSENode;

/**
 * Structure (inventory) tree of a graph: one category per label of the structure entries, holding its nodes;
 * selecting an item selects its node through the mouse hook.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ContentProvider implements StructureContentProvider {

	protected MouseActionsHook hook;
	// When false, items keep the map's and the element lists' own order.
	protected boolean hasStringSorter = true;
	private boolean hasExport;
	private ImageDescriptor toolbarImage;
	private Map inputTree;

	public ContentProvider(MouseActionsHook hook) {
		this.hook = hook;
	}

	public void setHook(MouseActionsHook hook) {
		this.hook = hook;
	}

	public void setHasExport(boolean hasExport) {
		this.hasExport = hasExport;
	}

	public boolean hasExport() {
		return hasExport;
	}

	public void setToolbarImage(ImageDescriptor toolbarImage) {
		this.toolbarImage = toolbarImage;
	}

	public ImageDescriptor getToolbarImage() {
		return toolbarImage;
	}

	@Override
	public void setInputTree(Map inputTree) {
		this.inputTree = inputTree;
	}

	@Override
	public Object[] getElements(Object input) {
		// A map input takes precedence over the stored tree; any other input falls back to the
		// stored tree.
		Map tree = input instanceof Map ? (Map) input : inputTree;
		if (tree == null) {
			return EMPTY_ARRAY;
		}
		// New element objects are made on each call, so items from an earlier call are not the
		// same instances.
		return sort(toElements(tree)).toArray();
	}

	private List<GraphInnerElement> toElements(Map tree) {
		List<GraphInnerElement> res = new ArrayList<GraphInnerElement>();
		for (Object o : tree.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			GraphInnerElement category = getGIE(e.getKey());
			Object value = e.getValue();
			// Sub-maps nest recursively, so {Programs: {COBOL: [n1, n2]}} gives Programs, then
			// COBOL, then n1 and n2. A value that is neither a map nor a collection leaves an
			// empty category.
			if (value instanceof Map) {
				category.getElems().addAll(toElements((Map) value));
			} else if (value instanceof Collection) {
				for (Object member : (Collection) value) {
					category.getElems().add(getGIE(member));
				}
			}
			res.add(category);
		}
		return res;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof GraphInnerElement) {
			// The children are copied before sorting, so the element's own list keeps its order.
			return sort(new ArrayList<GraphInnerElement>(((GraphInnerElement) parentElement).getElems())).toArray();
		}
		return EMPTY_ARRAY;
	}

	private List<GraphInnerElement> sort(List<GraphInnerElement> elems) {
		if (hasStringSorter) {
			// Items sort by their text with case-sensitive natural order, so "B" comes before "a";
			// a null text sorts first.
			elems.sort(Comparator.comparing(GraphInnerElement::toString, Comparator.nullsFirst(Comparator.naturalOrder())));
		}
		return elems;
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return element instanceof GraphInnerElement && !((GraphInnerElement) element).getElems().isEmpty();
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public void dispose() {
		inputTree = null;
	}

	/**
	 * @return the tree item of an entry: a node or edge, or a category named by the entry
	 */
	protected GraphInnerElement getGIE(Object o) {
		// Nodes are tested before general graph members so that their label comes from
		// computeName, which subclasses can override.
		if (o instanceof TSNode) {
			return new GraphInnerElement(computeName((TSNode) o), (TSNode) o);
		}
		if (o instanceof TSGraphMember) {
			Object name = ((TSGraphMember) o).getName();
			return new GraphInnerElement(name == null ? "" : name.toString(), (TSGraphMember) o);
		}
		// Keys that are not graph members become categories with no node; a null key turns into
		// the text "null".
		return new GraphInnerElement(String.valueOf(o), null);
	}

	protected String computeName(TSNode node) {
		return node.getText();
	}

	/**
	 * Selects the node of the item in the graph and in the properties view.
	 */
	public void select(GraphInnerElement element) {
		TSGraphMember member = element.getNode();
		// Categories and edges carry no TSENode and are ignored, as is every item while no hook is
		// set.
		if (hook != null && member instanceof TSENode) {
			hook.makeSelection((TSENode) member);
			hook.makeSelection4Properties((TSENode) member);
		}
	}
}
