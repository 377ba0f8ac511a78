/*
 * Default MouseActionsHook. A node click and the node menu's "Properties" entry both end in
 * makeSelection4Properties, which turns the node's APPLICABLE_INPUT attribute into a selection and
 * schedules the select job. Edge and background clicks return no action, and their menus are empty
 * lists. The context comes in through the setters, and dispose drops it again.
 */
package com.ez.workspace.analysis.graph.mouseHook;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;

import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.workspace.analysis.AbstractSharedAnalysis;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;
import com.ez.workspace.analysis.graph.model.AbstractAnalysisGraphModel;
import com.ez.workspace.analysis.graph.model.GraphInfoAdapter;
import com.tomsawyer.graph.TSGraphMember;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;

/**
 * Default mouse reactions: a click shows the node's input object in the properties view; the node menu offers
 * the properties.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class GraphMouseActionsHookAdapter implements MouseActionsHook {

	protected AbstractSharedAnalysis analysis;
	// Stays null until setSelectJob; while it is null, every selection request is ignored.
	protected GraphAnalysisJob.SelectJob selectJob;
	protected GraphInfoAdapter graphInfo;
	protected AbstractAnalysisGraphModel graphModel;
	protected TSEGraphManager graphManager;

	public GraphMouseActionsHookAdapter() {
	}

	@Override
	public List getRightClickContributions() {
		return new ArrayList();
	}

	@Override
	public List getRightClickContributions(TSENode node) {
		// A new list on each call, so callers may add their own items.
		List items = new ArrayList();
		Action properties = new Action("Properties") {
			@Override
			public void run() {
				makeSelection4Properties(node);
			}
		};
		ActionContributionItem item = new ActionContributionItem(properties);
		// Gives the item an id by which a contribution manager can find it.
		item.setId("propertiesAction");
		items.add(item);
		return items;
	}

	@Override
	public List getRightClickContributions(TSEEdge edge, Object contextData) {
		return new ArrayList();
	}

	@Override
	public Action getClickSelection() {
		return null;
	}

	@Override
	public Action getClickSelection(TSEEdge edge, Object contextData) {
		return null;
	}

	@Override
	public void makeSelection(TSENode node) {
		makeSelection4Properties(node);
	}

	@Override
	public void makeSelection4Properties(TSENode node) {
		// Also covers the state after dispose, which nulls the job.
		if (selectJob == null) {
			return;
		}
		// A null node gives a null input and so an empty selection.
		Object input = node == null ? null : node.getAttributeValue("APPLICABLE_INPUT");
		// The selection carries the input's entity id, not the input. For example, an EZObjectType
		// input with id X selects [X]. Any other input, or one whose id is null, selects nothing.
		if (input instanceof EZObjectType && ((EZObjectType) input).getEntID() != null) {
			selectJob.setSelection(new StructuredSelection(((EZObjectType) input).getEntID()));
		} else {
			selectJob.setSelection(new StructuredSelection());
		}
		// The job is scheduled every time, also for an empty selection.
		selectJob.schedule();
	}

	@Override
	public Object overrideTSMemberAttribute(TSGraphMember member, String attr) {
		// Returns the stored value unchanged; subclasses may compute it instead.
		return member.getAttributeValue(attr);
	}

	public void setAnalysis(AbstractSharedAnalysis analysis) {
		this.analysis = analysis;
	}

	public void setSelectJob(GraphAnalysisJob.SelectJob selectJob) {
		this.selectJob = selectJob;
	}

	public void setGraphInfo(GraphInfoAdapter graphInfo) {
		this.graphInfo = graphInfo;
	}

	public void setGraphModel(AbstractAnalysisGraphModel graphModel) {
		this.graphModel = graphModel;
		// The manager is read once, when the model is set; a null model clears both fields.
		this.graphManager = graphModel == null ? null : graphModel.getGraphManager();
	}

	public void dispose() {
		// After this call, makeSelection4Properties returns at once.
		analysis = null;
		selectJob = null;
		graphInfo = null;
		graphModel = null;
		graphManager = null;
	}
}
