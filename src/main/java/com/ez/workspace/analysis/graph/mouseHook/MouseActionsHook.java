package com.ez.workspace.analysis.graph.mouseHook;

import java.util.List;

import org.eclipse.jface.action.Action;

import com.tomsawyer.graph.TSGraphMember;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSENode;

/**
 * Reactions of a graph to the mouse: selections, click actions and context menu contributions (lists of JFace
 * contribution items).
 */
@SuppressWarnings("rawtypes")
public interface MouseActionsHook {

	/** context menu on the graph background */
	List getRightClickContributions();

	/**
	 * Context menu of a node.
	 */
	List getRightClickContributions(TSENode node);

	/**
	 * contextData is passed on unchanged from the tool.
	 */
	List getRightClickContributions(TSEEdge edge, Object contextData);

	/** @return the action of a click on the background, or null */
	Action getClickSelection();

	/** @return the action of a click on the edge, or null */
	Action getClickSelection(TSEEdge edge, Object contextData);

	/**
	 * Called on a left click on a node; no click action follows it.
	 */
	void makeSelection(TSENode node);

	/** shows the node in the properties view */
	void makeSelection4Properties(TSENode node);

	/** @return the value of the attribute of the member, computed when needed */
	Object overrideTSMemberAttribute(TSGraphMember member, String attr);
}
