/*
 * Mouse hook for the dataset flow graph that turns clicks into selections for the properties view.
 * Plain selection does nothing. The properties selection wraps the node's Node_Mainframe value in
 * an entity id, or uses an empty selection when the node has none, and schedules selectJob either
 * way. containsInput checks an object's entity id against the analysis input list.
 */
package com.ez.graphs.viewer.callgraph.datasetflow;

import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.id.EZEntityID;
import com.ez.workspace.analysis.graph.mouseHook.GraphMouseActionsHookAdapter;
import com.ez.workspace.model.segments.EZSourceMainframeNodeIdSg;
import com.tomsawyer.graphicaldrawing.TSENode;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasetFlowGraphMouseActionsHook extends GraphMouseActionsHookAdapter {

	private EZEntityID entityId;
	private static final Logger L = LoggerFactory.getLogger(DatasetFlowGraphMouseActionsHook.class);
	
	public DatasetFlowGraphMouseActionsHook(EZEntityID entityId) {
		super();
		this.entityId = entityId;
	}
	
	public void makeSelection(TSENode node) {
		// do nothing
	}
	
	public void makeSelection4Properties(TSENode node) {
		Object res = node.getAttributeValue("Node_Mainframe");
		if (res != null) {
			EZEntityID id = new EZEntityID();
			EZSourceMainframeNodeIdSg sg = new EZSourceMainframeNodeIdSg(res);
			id.addSegment(sg);
			selectJob.setSelection(new StructuredSelection(id));
			selectJob.schedule();
		} else {
			selectJob.setSelection(new StructuredSelection());
			selectJob.schedule();
		}
	}
	
	/**
	 * True when the analysis context's input_list contains objType's entity id.
	 */
	public boolean containsInput(EZObjectType objType) {
		boolean sameInput = false;
		List inputs = analysis.getContextListValue("input_list");
		EZEntityID id = objType.getEntID();
		if (inputs.contains(id)) {
			sameInput = true;
		}
		return sameInput;
	}
}
