package com.ez.workspace.analysis.graph.mouseHook;

import java.util.List;

import org.eclipse.jface.action.Action;

import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.interactive.swing.tool.TSTool;

/**
 * Canvas tool that passes the mouse events on the drawing to a mouse hook.
 */
@SuppressWarnings("rawtypes")
public class EZMouseTool extends TSTool {

	private final MouseActionsHook hook;

	public EZMouseTool(MouseActionsHook hook) {
		this.hook = hook;
	}

	/**
	 * A click on a node, an edge or (both null) the background; runs the click action the hook returns.
	 */
	public void onClick(TSENode node, TSEEdge edge, Object contextData) {
		Action action = null;
		// A node click only selects; the hook is asked for no click action. The node wins when
		// both node and edge are given.
		if (node != null) {
			hook.makeSelection(node);
		} else if (edge != null) {
			action = hook.getClickSelection(edge, contextData);
		} else {
			action = hook.getClickSelection();
		}
		// The hook may return null; then nothing runs.
		if (action != null) {
			action.run();
		}
	}

	/**
	 * @return the context menu contributions of a right click on a node, an edge or (both null) the background
	 */
	public List onRightClick(TSENode node, TSEEdge edge, Object contextData) {
		// Node, then edge, then background, in the same order as onClick.
		if (node != null) {
			return hook.getRightClickContributions(node);
		}
		if (edge != null) {
			return hook.getRightClickContributions(edge, contextData);
		}
		return hook.getRightClickContributions();
	}
}
