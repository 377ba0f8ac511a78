/*
 * Orders graph nodes by the natural ordering of their text; a node whose text is null throws
 * NullPointerException.
 */
package com.ez.graphs.viewer.callgraph.programflow;

import com.tomsawyer.graphicaldrawing.TSENode;

import java.util.Comparator;

class TSENodeComparator implements Comparator<TSENode> {

    @Override
    public int compare(TSENode firstNode, TSENode secondNode) {
        return firstNode.getText().compareTo(secondNode.getText());
    }
}
