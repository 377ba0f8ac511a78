/*
 * Builds the right-click menu for call graph views: the graph-level and the node-level entry
 * points both go through getRightClick, which lists the inherited contributions, then a separator,
 * then an export item taken from the graph model.
 */
package com.ez.graphs.viewer.callgraph.programcallgraph;

import com.ez.graphs.viewer.odb.ui.ResolutionBasedMouseHook;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.id.EZEntityID;
import com.tomsawyer.graphicaldrawing.TSENode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;

public class CallGraphMouseActionHook extends ResolutionBasedMouseHook {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Company\n5737-B16\n\u00a9 Copyright Example Company 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Company\n\n";

	public CallGraphMouseActionHook(EZEntityID entityId) {
		super(entityId);
	}

	/**
	 * Reports no input as contained, whatever objType is.
	 */
	public boolean containsInput(EZObjectType objType) {
		return false;
	}

	@Override
	public List getRightClickContributions() {
		return getRightClick(null);
	}

	@Override
	public List getRightClickContributions(TSENode tsNode) {
		return getRightClick(tsNode);
	}

	/**
	 * A null tsNode selects the inherited graph-level contributions, otherwise the node-level ones
	 * for that node.
	 */
	private List getRightClick(TSENode tsNode) {

		List contextItems = new ArrayList();

		// add the inherited contributions
		if (tsNode != null) {
			contextItems.addAll(super.getRightClickContributions(tsNode));
		} else {
			contextItems.addAll(super.getRightClickContributions());
		}

		// export action
		contextItems.add(new Separator());
		// The inherited graphModel must be a CallGraphModel for this cast; the action is requested
		// from the model each time the menu is built.
		IAction action = ((CallGraphModel) graphModel).createExportAction();
		// set id on the contribution item
		ActionContributionItem actionContributionItem = new ActionContributionItem(action);
		// The fixed id lets the export item be found in the menu by "exportAction".
		actionContributionItem.setId("exportAction");
		contextItems.add(actionContributionItem);

		return contextItems;

	}
}
