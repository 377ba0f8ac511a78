/*
 * Handles mouse actions for the variable-level impact graph. Nodes that lack the source markers
 * get their file attribute from the graph model. Edges that start at a path node offer analysis
 * actions for that node ahead of the inherited menu items.
 */
package com.ez.graphs.viewer.callgraph.impact.varLvl;

import com.ez.cobol.callgraph.MainframeMouseActionsHook;
import com.ez.internal.id.EZEntityID;
import com.tomsawyer.graph.TSGraphMember;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSEEdge;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Separator;

public class ImpactVarLevelMouseActionHook extends MainframeMouseActionsHook {
  
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind Systems\n5737-B16\n"
      + "\u00A9 Copyright Northwind Systems 2003, 2016.\n"
      + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
      + "restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";

  public ImpactVarLevelMouseActionHook(EZEntityID entityId) {
    super(entityId);
  }

  /**
   * Members carrying both "FILE" and "GOTOSOURCE" keep the inherited handling. Any other member is
   * resolved by the model's computeFileAttribute without the requested attribute name, so
   * graphModel must be set first, as the job's buildComponents does.
   */
  @Override
  public Object overrideTSMemberAttribute(TSGraphMember member, String attribute) {
    if (member.hasAttribute("FILE") && member.hasAttribute("GOTOSOURCE")) // NOI18N
      return super.overrideTSMemberAttribute(member, attribute);
    else
      return ((ImpactVarLevelGraphModel)graphModel).computeFileAttribute(member);
  }
  
  @Override
  public List getRightClickContributions(TSEEdge tsEdge, Object data) {
    List contextItems = new ArrayList();
    TSNode sourceNode = tsEdge.getSourceNode();
    // Only edges whose source node carries the path attribute get analysis actions, built for that
    // single node and followed by a separator. Other edges show only the inherited items.
    if (sourceNode.hasAttribute("list with edges for a specific path")) {
      List<TSNode> nodeList = new ArrayList<TSNode>();
      nodeList.add(sourceNode);
      addAnalysisActions(nodeList, contextItems);
      contextItems.add(new Separator());
    } 
    contextItems.addAll(super.getRightClickContributions(tsEdge, data));
    return contextItems;
  }
  
}
