/*
 * Mouse hook for the program flow graph that takes an edge's call context from the flow graph
 * model's input object type rather than from the edge, so every edge gets the same context.
 */
package com.ez.graphs.viewer.callgraph.programflow;

import com.ez.graphs.viewer.odb.ui.ResolutionBasedMouseHook;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.id.EZEntityID;
import com.tomsawyer.graphicaldrawing.TSEEdge;

public class FlowGraphMouseActionHook extends ResolutionBasedMouseHook {
	public static final String COPYRIGHT = 
		"\n\nLicensed Materials - Property of Exemplar\n" + //$NON-NLS-1$
		"5737-B16\n© Copyright Exemplar Ltd. 2003, 2016.\n" + //$NON-NLS-1$
		"US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
	"restricted by GSA ADP Schedule Contract with Exemplar Ltd.\n\n"; //$NON-NLS-1$
	
	public FlowGraphMouseActionHook(EZEntityID entityId) {
		super(entityId);
	}

	protected EZObjectType getCallContext(TSEEdge tsEdge) {
		// The cast requires the inherited graphModel to be a FlowGraphModel; any other model
		// throws ClassCastException here.
		FlowGraphModel fgm= (FlowGraphModel)graphModel;
		return fgm.getInputTypeObj();
	}
}
