package com.ez.cobol.callgraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;

import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.id.EZEntityID;
import com.ez.workspace.analysis.EZAnalysis;
import com.ez.workspace.analysis.EZAnalysisType;
import com.ez.workspace.analysis.graph.mouseHook.GraphMouseActionsHookAdapter;
import com.ez.workspace.model.EZWorkspace;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSENode;

/**
 * Mouse reactions of the mainframe graphs: the context menu of nodes offers the analyses that apply to their
 * input objects.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class MainframeMouseActionsHook extends GraphMouseActionsHookAdapter {

	protected EZEntityID entityId;

	public MainframeMouseActionsHook(EZEntityID entityId) {
		super();
		this.entityId = entityId;
	}

	@Override
	public List getRightClickContributions() {
		// The superclass list is copied, so the analysis items are added to a new list and not to
		// the one the superclass returned.
		List items = new ArrayList(super.getRightClickContributions());
		// Without a graph manager or a selection, only the superclass items are offered.
		if (graphManager != null) {
			List<TSNode> selected = graphManager.selectedNodes();
			if (selected != null && !selected.isEmpty()) {
				addAnalysisActions(selected, items);
			}
		}
		return items;
	}

	@Override
	public List getRightClickContributions(TSENode node) {
		List items = new ArrayList(super.getRightClickContributions(node));
		if (node != null) {
			addAnalysisActions(Collections.singletonList((TSNode) node), items);
		}
		return items;
	}

	/**
	 * Adds one item per analysis that applies to the input objects of the nodes; the item runs it on them.
	 */
	protected void addAnalysisActions(List<TSNode> nodes, List contextItems) {
		List<EZObjectType> inputs = new ArrayList<EZObjectType>();
		// One input type that covers all the nodes takes precedence. Only when the model gives
		// none, or there is no model, are the nodes' own APPLICABLE_INPUT values collected, one
		// for each node that has one.
		EZObjectType together = graphModel == null ? null : graphModel.getApplicableInputType(nodes);
		if (together != null) {
			inputs.add(together);
		}
		for (TSNode node : nodes) {
			Object input = node.getAttributeValue("APPLICABLE_INPUT");
			if (together == null && input instanceof EZObjectType) {
				inputs.add((EZObjectType) input);
			}
		}
		addAnalysisActionsFor(inputs, contextItems);
	}

	/**
	 * Adds one item per analysis that applies to the input objects; the item runs it on them.
	 */
	protected void addAnalysisActionsFor(List<EZObjectType> inputs, List contextItems) {
		if (inputs.isEmpty()) {
			return;
		}
		// Candidate analyses are looked up from the first input only; each candidate is then kept
		// only if it applies to the whole list.
		List<EZAnalysisType> types = EZWorkspace.getInstance().getSpecificAnalysisType(inputs.get(0));
		if (types == null) {
			return;
		}
		for (EZAnalysisType type : types) {
			if (!type.isApplicable(inputs)) {
				continue;
			}
			// Each run hands the analysis a fresh copy of the captured inputs, so an analysis
			// cannot change the list that later runs use.
			Action action = new Action(type.getName()) {
				@Override
				public void run() {
					EZAnalysis analysis = type.getImplementorInstance();
					analysis.setInputs(new ArrayList(inputs));
					analysis.execute();
				}
			};
			ActionContributionItem item = new ActionContributionItem(action);
			item.setId(type.getName());
			contextItems.add(item);
		}
	}
}
