/*
 * Orders drawing nodes by their text in natural String order, which is lexicographic and
 * case-sensitive.
 */
package com.ez.graphs.viewer.callgraph.programcallgraph;

import com.tomsawyer.graphicaldrawing.TSENode;

import java.util.Comparator;

class TSENodeComparator implements Comparator<TSENode>{
		
	@Override
	public int compare(TSENode firstNode, TSENode secondNode) {
		return firstNode.getText().compareTo(secondNode.getText());
	}

}
