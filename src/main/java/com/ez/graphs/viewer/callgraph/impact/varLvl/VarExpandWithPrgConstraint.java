/*
 * Decides during impact expansion whether a node may be entered. Non-variable nodes always pass.
 * Variable nodes pass only when the program reached through their first owner link is in the set
 * given to setPrgs.
 */
package com.ez.graphs.viewer.callgraph.impact.varLvl;

import com.ez.graphs.viewer.odb.impact.model.IExpandConstraint;
import com.ez.graphs.viewer.odb.impact.model.ImpactGraph;
import com.ez.graphs.viewer.odb.impact.model.Node;

import java.util.List;
import java.util.Set;

public class VarExpandWithPrgConstraint implements IExpandConstraint {

	public static final String COPYRIGHT =
	    "\n\nLicensed Materials - Property of Northwind Systems\n5737-B16\n" +
	    "\u00A9 Copyright Northwind Systems 2003, 2016.\n" +
	    "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
	    "restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";
	
	private ImpactGraph ig;
	private Set<Long> prgs;
	
	public VarExpandWithPrgConstraint(ImpactGraph ig) {
		this.ig = ig;
	}
	
	@Override
	public boolean allowExpand(long nextNode) {
		Node node = ig.getNode(nextNode);
		// Any vertex class other than "Variable", including a null class, is allowed without
		// further checks.
		if (! "Variable".equals(node.value().getVertexClass())) {
			return true;
		}
		// links from the variable to its owning program
		List<Long> ownerLinks = node.out(ImpactGraph.OWNER_LINK);
		// A variable with no owner links is refused. Only the first link is consulted, so further
		// owner links never affect the result.
		if (ownerLinks != null && ownerLinks.size() > 0) {
			long prgNode = ig.getLink(ownerLinks.get(0)).to();
			// prgs must be set through setPrgs before any variable with an owner link is checked.
			if (prgs.contains(prgNode)) {
				return true;
			}
		}
		return false;
	}
	
	public void setPrgs(Set<Long> prgs) {
		this.prgs = prgs;
	}
	
}
