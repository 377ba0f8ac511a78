package com.ez.graphs.viewer.odb.ui;

import java.util.ArrayList;
import java.util.List;

import com.ez.cobol.callgraph.MainframeMouseActionsHook;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.id.EZEntityID;
import com.tomsawyer.graphicaldrawing.TSEEdge;

/**
 * Mouse reactions of the graphs drawn from the graph database: the menu of a call edge offers the analyses of
 * its call context.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ResolutionBasedMouseHook extends MainframeMouseActionsHook {

	// The entity id goes to the superclass unchanged.
	public ResolutionBasedMouseHook(EZEntityID entityId) {
		super(entityId);
	}

	/**
	 * @return the object in whose context the call of the edge is made: the input object of its source
	 */
	protected EZObjectType getCallContext(TSEEdge edge) {
		// Only an EZObjectType value on the source node counts as a call context; any other value,
		// or none, gives null.
		Object input = edge.getSourceNode().getAttributeValue("APPLICABLE_INPUT");
		return input instanceof EZObjectType ? (EZObjectType) input : null;
	}

	@Override
	public List getRightClickContributions(TSEEdge edge, Object contextData) {
		// The superclass list is copied, so adding the analysis actions leaves that list
		// untouched.
		List items = new ArrayList(super.getRightClickContributions(edge, contextData));
		// A null edge, or one without a context, keeps only the superclass items.
		EZObjectType context = edge == null ? null : getCallContext(edge);
		if (context != null) {
			List<EZObjectType> inputs = new ArrayList<EZObjectType>();
			inputs.add(context);
			addAnalysisActionsFor(inputs, items);
		}
		return items;
	}
}
