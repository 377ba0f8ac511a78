package com.ez.graphs.viewer.callgraph.impact;

import com.ez.workspace.analysis.graph.model.GraphInnerElement;
import com.tomsawyer.graph.TSGraphMember;

/**
 * This class is extending the usual GraphInnerElement by resetting the factored node to the path represented from the
 * caller.
 */
public class GraphInnerElementWithPath extends GraphInnerElement {

    public static final String COPYRIGHT = "\n\n" + //
            "Licensed Materials - Property of Acme Holdings\n" + //
            "5737-B16\n" + //
            "\u00a9 Copyright Acme Holdings Inc. 2003, 2016.\n" + //
            "US Government Users Restricted Rights - Use, duplication or disclosure\n" + //
            "restricted by GSA ADP Schedule Contract with Acme Holdings Inc.\n\n";

    /**
     * Per-instance path id; getNode copies it onto the shared node each time it is read.
     */
    private Integer pathid;

    public GraphInnerElementWithPath(String name, Integer pathId, TSGraphMember node) {
        super(name, node);
        pathid = pathId;
    }

    /**
     * Adds additional attributes to the TSNode (PATH_TS_NODES and PATH_ID) that are used for the representation of a
     * given path.
     */
    @Override
    public TSGraphMember getNode() {
        // Runs on every read and overwrites any path set by another element holding the same node,
        // so the node reflects the caller's path. Example: pathid 3 reads "path_prefix3".
        node.setAttribute("PATH_TS_NODES", node.getAttributeValue("path_prefix" + pathid));
        node.setAttribute("PATH_ID", pathid);
        return node;
    }

    /**
     * @return the pathid
     */
    public Integer getPathid() {
        return pathid;
    }
}
