/*
 * Builds the graph view's right-click menu items. On a node that carries the project marker
 * attribute, it offers expand when the node is collapsed and collapse when it is expanded. On the
 * background, it offers expand-all and collapse-all, enabled according to whether the main display
 * graph has collapsed or expanded nodes. The actions are inner instances of the job given at
 * construction: each is created on first use, reconfigured on every menu and released by dispose.
 * The hook's own items come before those from the superclass.
 */
package com.ez.graphs.viewer.callgraph.programcallgraph.ue;

import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.odb.ui.ResolutionBasedMouseHook;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.id.EZEntityID;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.tomsawyer.drawing.complexity.TSNestingManager;
import com.tomsawyer.graph.TSGraphMember;
import com.tomsawyer.graphicaldrawing.TSENode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.Separator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mouse hook that adds expand and collapse actions for project nodes of the graph.
 */
public class UEMouseActionsHook extends ResolutionBasedMouseHook {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Sample Vendor\n5737-B16\n\u00a9 Copyright Sample Vendor 2003, 2017.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";

	/**
	 * Owner of the expand and collapse actions; it must be non-null by the time a menu is first
	 * built, because each action is created as an inner instance of it.
	 */
	private GraphAnalysisJob job = null;
	
	private static final Logger L = LoggerFactory.getLogger(UEMouseActionsHook.class);


	public UEMouseActionsHook(EZEntityID entityId, GraphAnalysisJob job) {
		super(entityId);
		this.job = job;
	}
	
	/**
	 * The actions stay null until a menu first needs them and again after dispose, so a menu built
	 * after dispose creates them anew.
	 */
	private GraphAnalysisJob.ExpandAction expandAction = null;
	private GraphAnalysisJob.CollapseAction collapseAction = null;
	private GraphAnalysisJob.ExpandAllAction expandAllApps = null;
	private GraphAnalysisJob.CollapseAllAction collapseAllApps = null;

	@SuppressWarnings("unchecked")
	@Override
	public List getRightClickContributions(TSENode node) {
		
		List contextItems = new ArrayList();
		
		// expand action for a project node that is not expanded
		if(node != null && node.hasAttribute("is ts node for project") && !node.isExpanded())
		{
			if(expandAction == null)
				expandAction = job.new ExpandAction();
			// The single action object is shared across menus, so its checked state and target
			// node are reset each time before it is shown.
			expandAction.setChecked(false);			
			expandAction.setNodeToExpand(node);
			
			// add described text
			String expandLabel = Messages.getString(UEMouseActionsHook.class, "expand.text", new String[] {node.getText()});
			expandAction.setText(expandLabel);
			expandAction.setEnabled(true);
			contextItems.add(new ActionContributionItem(expandAction));
		}			
		// collapse action for an expanded project node
		if(node != null && node.hasAttribute("is ts node for project") && node.isExpanded())
		{
			if(collapseAction == null)
				collapseAction = job.new CollapseAction();
			collapseAction.setChecked(false);			
			// The collapse action gets its overview component and target node through fields, not
			// setters.
			collapseAction.overview = graphInfo.getOverviewComponent();
			// An expanded project node must carry this segment, because the label below reads the
			// project name from it.
			EZSourceProjectIDSg sg = (EZSourceProjectIDSg)node.getAttributeValue("MAINFRAME_PROJECT_ID_SG");
			collapseAction.toCollapseNode = node;
			
			// add described text
			String collapseLabel = Messages.getString(UEMouseActionsHook.class, "collapse.text", new String[] {sg.getProjectName()});
			collapseAction.setText(collapseLabel);
			collapseAction.setEnabled(true);
			contextItems.add(new ActionContributionItem(collapseAction));
		}
		
		// The separator is added even when no project item was added, for example when the node is
		// null.
		contextItems.add(new Separator());
		contextItems.addAll(super.getRightClickContributions(node));
			
		return contextItems;
	}	
	
	@SuppressWarnings("unchecked")
	@Override
	public List getRightClickContributions() {	
		
		List contextItems = new ArrayList();

		if(expandAllApps == null)
			expandAllApps = job.new ExpandAllAction();
		expandAllApps.setChecked(false);
		
		String expandLabel = Messages.getString(UEMouseActionsHook.class, 
			"expand.all.text");
		expandAllApps.setText(expandLabel);
		
		// Expand-all is enabled only while the main display graph has at least one collapsed node.
		expandAllApps.setEnabled(TSNestingManager.hasCollapsedNodes(graphManager.getMainDisplayGraph()));
		contextItems.add(new ActionContributionItem(expandAllApps));
		
		// collapse all item, enabled only if at least one node is expanded in the graph
		if(collapseAllApps == null)
			collapseAllApps = job.new CollapseAllAction();
		collapseAllApps.setChecked(false);
		
		String collaspseLabel = Messages.getString(UEMouseActionsHook.class, 
			"collapse.all.text");
		collapseAllApps.setText(collaspseLabel);
		
		collapseAllApps.setEnabled(TSNestingManager.hasExpandedNodes(graphManager.getMainDisplayGraph()));
		contextItems.add(new ActionContributionItem(collapseAllApps));

		// The superclass items follow the hook's own items.
		contextItems.addAll(super.getRightClickContributions());
		return contextItems;			
	}

	/**
	 * @param tsMember
	 * @return the value of the attribute that keeps the value of the input
	 *         project's name which is stored in <i>tsMember</i> graph.
	 */
	protected String getInputProjectsName(TSGraphMember tsMember) {
		String inputProjectName = null;
		// A null member or an owner graph without the attribute returns null and logs a warning.
		if (tsMember != null && tsMember.getOwnerGraph().hasAttribute(
				"mainframe project name")) {
			inputProjectName = (String) tsMember.getOwnerGraph()
					.getAttributeValue("mainframe project name");
		} else {
			L.warn("mainframe project not set for {} ts member", tsMember != null ? tsMember.getName() :  "which is null");
		}

		return inputProjectName;
	}

	// this hook never reports an input as contained
	public boolean containsInput(EZObjectType filteredType) {
		return false;
	}

	/**
	 * dispose the mouse hook
	 */
	@Override
	public void dispose()
	{
		// Each action that exists is disposed and then nulled so that the next menu rebuilds it;
		// the superclass is disposed last.
		if(expandAction != null)
		{
			expandAction.dispose();
			expandAction = null;
		}
		if(collapseAction != null)
		{
			collapseAction.dispose();
			collapseAction = null;
		}
		if(expandAllApps != null)
		{
			expandAllApps.dispose();
			expandAllApps = null;
		}
		if(collapseAllApps != null)
		{
			collapseAllApps.dispose();
			collapseAllApps = null;
		}
		
		super.dispose();
	}
	
	
}
