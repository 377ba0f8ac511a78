package com.ez.mainframe.gui.graphs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.ez.internal.id.EZEntityID;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.interactive.swing.TSSwingCanvas;

/**
 * Links the entities of a graph to their drawn nodes, so that an annotation event on an entity marks its nodes.
 */
public class AnnotationPartStateManager {

	/** node attribute set on the nodes of an entity whose annotations changed */
	public static final String ANNOTATION_CHANGED = "annotation changed";

	private final Map<EZEntityID, Set<TSENode>> nodes = new HashMap<EZEntityID, Set<TSENode>>();
	private TSSwingCanvas canvas;

	public AnnotationPartStateManager() {
	}

	public void setCanvas(TSSwingCanvas canvas) {
		this.canvas = canvas;
	}

	public synchronized void register(EZEntityID entity, TSENode node) {
		if (entity != null && node != null) {
			// Null entity or node is ignored; a node registered twice for one entity is kept once.
			nodes.computeIfAbsent(entity, e -> new HashSet<TSENode>()).add(node);
		}
	}

	/**
	 * Marks the nodes of the entity.
	 */
	public synchronized void annotationChanged(EZEntityID entity) {
		// An entity with no registered node is ignored. Only the attribute is set; no redraw
		// happens here.
		Set<TSENode> set = nodes.get(entity);
		if (set != null) {
			for (TSENode node : set) {
				node.setAttribute(ANNOTATION_CHANGED, Boolean.TRUE);
			}
		}
	}

	public synchronized void clear() {
		nodes.clear();
	}

	/**
	 * Also drops the canvas; a later register fills the map again.
	 */
	public synchronized void dispose() {
		nodes.clear();
		canvas = null;
	}
}
