package com.ez.workspace.analysis.graph.mouseHook;

import java.util.List;

import org.eclipse.jface.action.Action;

import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.workspace.analysis.AbstractSharedAnalysis;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;
import com.ez.workspace.analysis.graph.model.AbstractAnalysisGraphModel;
import com.ez.workspace.analysis.graph.model.GraphInfoAdapter;
import com.tomsawyer.graph.TSGraphMember;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSENode;

/**
 * Reactions of a graph to the mouse: selections, click actions and context menu contributions (lists of JFace
 * contribution items).
 */
@SuppressWarnings("rawtypes")
public interface MouseActionsHook {

	/** context menu on the graph background */
	List getRightClickContributions();

	List getRightClickContributions(TSENode node);

	List getRightClickContributions(TSEEdge edge, Object contextData);

	/** @return the action of a click on the background, or null */
	Action getClickSelection();

	/** @return the action of a click on the edge, or null */
	Action getClickSelection(TSEEdge edge, Object contextData);

	void makeSelection(TSENode node);

	/** shows the node in the properties view */
	void makeSelection4Properties(TSENode node);

	/** @return whether the object is one of the inputs of the analysis */
	boolean containsInput(EZObjectType objType);

	/** @return the value of the attribute of the member, computed when needed */
	Object overrideTSMemberAttribute(TSGraphMember member, String attr);

	void setAnalysis(AbstractSharedAnalysis analysis);

	void setSelectJob(GraphAnalysisJob.SelectJob selectJob);

	void setGraphInfo(GraphInfoAdapter graphInfo);

	void setGraphModel(AbstractAnalysisGraphModel graphModel);

	void dispose();
}
