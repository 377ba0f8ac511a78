/*
 * Customises mouse behaviour for the impact graph, and every method reaches the graph model
 * through the inherited graphModel field cast to ImpactGraphModel. Right-click menus put the
 * model's custom action and a separator ahead of the inherited entries. Clicks first clear the
 * model's current path and then defer to the parent hook. makePathSelection runs the model's path
 * selection for nodes only, and attribute lookups first mark the member as having properties.
 */
package com.ez.graphs.viewer.callgraph.impact;

import com.ez.cobol.callgraph.MainframeMouseActionsHook;
import com.ez.internal.id.EZEntityID;
import com.tomsawyer.graph.TSGraphMember;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraph;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.Separator;

public class ImpactGraphMouseActionsHook extends MainframeMouseActionsHook
{

  /** The copyright. */
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind Systems\n5737-B16\n© Copyright Northwind Systems 2003, 2016.\n"
    + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
    + "restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";

  public ImpactGraphMouseActionsHook(EZEntityID entityId)
  {
    super(entityId);
  }

  @Override
  public List getRightClickContributions()
  {
    List contextItems = new ArrayList();
    // The custom action goes first and a separator divides it from the inherited entries, so it
    // always heads the background context menu.
    contextItems.add(new ActionContributionItem(((ImpactGraphModel) graphModel).createCustomAction()));
    contextItems.add(new Separator());
    contextItems.addAll(super.getRightClickContributions());

    return contextItems;
  }

  @Override
  public List getRightClickContributions(TSEEdge tsEdge, Object contextData)
  {
    List contextItems = new ArrayList();
    // Edge menus get the same custom-action-and-separator prefix before the parent's edge-specific
    // entries.
    contextItems.add(new ActionContributionItem(((ImpactGraphModel) graphModel).createCustomAction()));
    contextItems.add(new Separator());
    contextItems.addAll(super.getRightClickContributions(tsEdge, contextData));

    return contextItems;
  }

  @Override
  public Action getClickSelection(TSEEdge edge, Object contextData)
  {
    ((ImpactGraphModel) graphModel).clearPath();
    // clearPath has already run at this point, so any highlighted path is dropped on every edge
    // click, whatever the selection turns out to be.
    TSEGraph graph = (TSEGraph) graphManager.getMainDisplayGraph();
    int selectedEdgeCount = graph.getSelectedEdgesCount();
    // only for one selected edge, make the "select path" action enabled
    if (selectedEdgeCount == 1 && graph.selectedEdges().contains(edge))
    {
      ((ImpactGraphModel) graphModel).createCustomAction().setEnabled(true);
    }
    return super.getClickSelection(edge, contextData);
  }

  @Override
  public Action getClickSelection()
  {
    ((ImpactGraphModel) graphModel).clearPath();
    return super.getClickSelection();
  }

  public void makePathSelection(TSGraphMember nodeOrEdge, IProgressMonitor pmonitor)
  {
    // Only members whose type object key is "node" trigger a path selection; edges and other
    // members return without touching the monitor.
    if ("node".equals(nodeOrEdge.getTypeObjectKey()))
    {
      // All 100 work units go to selectPath through one child monitor, and done() then closes the
      // converted monitor.
      SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
      ((ImpactGraphModel) graphModel).selectPath(nodeOrEdge, monitor.newChild(100));
      monitor.done();
    }
  }

  @Override
  public Object overrideTSMemberAttribute(TSGraphMember tsMember, String attr)
  {
    // The flag is set only when absent, so an attribute already present keeps its value, even if
    // it is false.
    if (!tsMember.hasAttribute("HAS_PROPERTIES_IN_PROPVIEW"))
    {
      tsMember.setAttribute("HAS_PROPERTIES_IN_PROPVIEW", Boolean.TRUE);
    }
    return super.overrideTSMemberAttribute(tsMember, attr);
  }

}
