/*
 * Builds the right-click menu for the program-level impact graph: the variable-level action taken
 * from the model comes first, followed by the inherited mainframe items.
 */
package com.ez.graphs.viewer.callgraph.impact.prgLvl;

import com.ez.cobol.callgraph.MainframeMouseActionsHook;
import com.ez.internal.id.EZEntityID;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;

/**
 * The MouseActionsHook implementation for the impact program level graph that allows the use of context menu
 * 
 */
public class ImpactPrgLevelMouseActionsHook extends MainframeMouseActionsHook {
	public static final String COPYRIGHT = "\n" + 
			"\n" + 
			"Licensed Materials - Property of Example Corp\n" + 
			"5737-B16\n" + 
			"\u00a9 Copyright Example Corp. 2003, 2016.\n" + 
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" + 
			"restricted by GSA ADP Schedule Contract with Example Corp.\n" + 
			"\n" + 
			"";

	/**
	 * @param entityId
	 */
	public ImpactPrgLevelMouseActionsHook(EZEntityID entityId) {
		super(entityId);
	}
	

	@Override
	public List getRightClickContributions() {
		List contextItems = new ArrayList();
		// graphModel must be an ImpactPrgLevelGraphModel, or this cast throws; the model caches
		// the action, so repeated menus share one instance.
		contextItems.add(new ActionContributionItem(((ImpactPrgLevelGraphModel) graphModel).createCustomAction()));
		contextItems.addAll(super.getRightClickContributions());
		return contextItems;
	}
}
