/*
 * Orders graph nodes by the natural String order of their text, giving writeGraphToFile a
 * repeatable node order.
 */
package com.ez.graphs.viewer.callgraph.datasetflow;

import com.tomsawyer.graphicaldrawing.TSENode;

import java.util.Comparator;

/**
 * orders graph nodes by their text
 */
class TSENodeComparator implements Comparator<TSENode> {

	@Override
	public int compare(TSENode firstNode, TSENode secondNode) {
		return firstNode.getText().compareTo(secondNode.getText());
	}
}
