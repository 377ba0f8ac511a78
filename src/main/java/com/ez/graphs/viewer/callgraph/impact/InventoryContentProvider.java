/*
 * Supplies the inventory tree for the impact graph, building tree elements from path labels and
 * ordering each parent's children. getChildren sorts the child list so elements carrying a path id
 * come first, ordered by that id, ahead of the other elements. getGIE turns a PathLabelObj into a
 * GraphInnerElementWithPath and hands every other object to the parent provider. The forward flag
 * passed to the constructor decides whether a multi-node path is represented by the first node's
 * outgoing or incoming edge.
 */
package com.ez.graphs.viewer.callgraph.impact;

import com.ez.graphs.viewer.callgraph.Activator;
import com.ez.graphs.viewer.callgraph.impact.prgLvl.PathLabelObj;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.mainframe.gui.graphs.ContentProvider;
import com.ez.workspace.analysis.graph.model.GraphInnerElement;
import com.ez.workspace.analysis.graph.mouseHook.MouseActionsHook;
import com.tomsawyer.graph.TSGraphMember;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSENode;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

public class InventoryContentProvider extends ContentProvider
{

  /** The copyright. */
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind Systems\n5737-B16\n© Copyright Northwind Systems 2003, 2016.\nUS Government Users "
    + "Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";

  /**
   * Traversal direction: true selects outEdge, false selects inEdge when a path element is built
   * from a node list.
   */
  private boolean forward = true;

  public InventoryContentProvider(boolean forward, MouseActionsHook mouseActionsHook)
  {
    super(mouseActionsHook);
    hasStringSorter = false;
    this.forward = forward;
  }

  public Object[] getChildren(Object parentElement)
  {
    if (parentElement instanceof GraphInnerElement)
    {
      GraphInnerElement elm = (GraphInnerElement) parentElement;
      List<GraphInnerElement> elems = elm.getElems();
      // Collections.sort reorders the very list that getElems returned, and that sorted list is
      // then copied into the returned array.
      Collections.sort(elems, new Comparator<GraphInnerElement>()
      {
        @Override
        public int compare(GraphInnerElement o1, GraphInnerElement o2)
        {
          // Path elements come first, by path id; elements without a path follow in their own
          // order. Path ids are compared with compareTo, so a null path id throws.
          if ((o1 instanceof GraphInnerElementWithPath) && (o2 instanceof GraphInnerElementWithPath))
          {
            return ((GraphInnerElementWithPath) o1).getPathid().compareTo(((GraphInnerElementWithPath) o2).getPathid());
          }
          // Boolean.compare orders false before true. A path element against a plain one gives
          // compare(false, true) = -1, so the path element sorts first. Two plain elements give 0,
          // and the stable sort keeps their original order.
          return Boolean.compare(!(o1 instanceof GraphInnerElementWithPath), !(o2 instanceof GraphInnerElementWithPath));
        }
      });
      return elems.toArray();
    }
    // Parents that are not GraphInnerElement have no children.
    return EMPTY_ARRAY;
  }

  public ImageDescriptor getToolbarImage()
  {
    return Activator.getImageDescriptor("icons/sortByModule.png");
  }

  public String getToolbarName()
  {
    return com.ez.graphs.viewer.callgraph.internal.Messages.getString(InventoryContentProvider.class, "toolbar.name");
  }

  @Override
  protected GraphInnerElement getGIE(Object o)
  {
    String name = null;
    TSGraphMember node = null;
    Integer pathId = null;
    GraphInnerElement gie = null;
    // A label with a single node yields an element named by computeName and holding that node.
    // Otherwise the label's path string becomes the name and an edge of the first listed node is
    // stored. An empty node list makes get(0) throw.
    if (o instanceof PathLabelObj)
    {
      PathLabelObj pathLabelObj = (PathLabelObj) o;
      pathId = pathLabelObj.getPathId();
      if (pathLabelObj.getNode() != null)
      {
        TSNode tnode = pathLabelObj.getNode();
        gie = new GraphInnerElementWithPath(computeName(tnode), pathId, tnode);
      }
      else
      {
        List<TSNode> nodes = pathLabelObj.getNodes();
        node = nodes.get(0);
        name = pathLabelObj.getPath();
        gie = new GraphInnerElementWithPath(name, pathId, forward
                ? ((TSENode) node).outEdge()
                : ((TSENode) node).inEdge());
      }
    }
    else
    {
      // Objects other than path labels get the parent provider's element.
      gie = super.getGIE(o);
    }
    return gie;
  }

}
