/*
 * Declares which node types the impact graph's filter covers by registering their classes with the
 * GraphFilterInfo base. ImpactGraphAnalysisJob creates one of these in initGraphDetails and hands
 * it to the graph info. Once the layout is done, finalTSGraphOperations calls initFilters on it
 * with every node of the drawn graph, so the filter is first built from this registered list.
 */
package com.ez.graphs.viewer.callgraph.impact;

import com.ez.cobol.callgraph.nodes.AdabasNode;
import com.ez.cobol.callgraph.nodes.CobolProgramNode;
import com.ez.cobol.callgraph.nodes.CobolVariableNode;
import com.ez.cobol.callgraph.nodes.DALFileNode;
import com.ez.cobol.callgraph.nodes.DBINode;
import com.ez.cobol.callgraph.nodes.DDNameNode;
import com.ez.cobol.callgraph.nodes.IdmsRecordNode;
import com.ez.cobol.callgraph.nodes.IdmsSetNode;
import com.ez.cobol.callgraph.nodes.JCLJobNode;
import com.ez.cobol.callgraph.nodes.PhysicalDatasetNode;
import com.ez.cobol.callgraph.nodes.ResourceFileNode;
import com.ez.cobol.callgraph.nodes.ResourceSQLTableNode;
import com.ez.cobol.callgraph.nodes.SQLFieldTableNode;
import com.ez.workspace.analysis.graph.model.GraphFilterInfo;

public class ImpactGraphFilterInfo extends GraphFilterInfo {

	/** Copyright information */
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp" + 
    									"\n5737-B16" + 
    									"\n© Copyright Example Corp. 2003, 2016." +
    									"\nUS Government Users Restricted Rights - Use, duplication or disclosure" +
    									"\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

	/**
	 * Registers thirteen node classes in all: programs, jobs, SQL tables and fields, datasets, DD
	 * names, Adabas, DAL and DBI nodes, then resource files, IDMS records and sets, and variables.
	 */
	public ImpactGraphFilterInfo() {
		super();

		// register the filter types
		registerFilterType(CobolProgramNode.class);  
		registerFilterType(JCLJobNode.class);
		registerFilterType(ResourceSQLTableNode.class);
		registerFilterType(SQLFieldTableNode.class);
		registerFilterType(PhysicalDatasetNode.class);
		registerFilterType(DDNameNode.class);
    	registerFilterType(AdabasNode.class);
		registerFilterType(DALFileNode.class);
		registerFilterType(DBINode.class);

		// A node class left out of these calls gets no filter entry of its own in this graph.
		registerFilterType(ResourceFileNode.class);
  		registerFilterType(IdmsRecordNode.class);
  		registerFilterType(IdmsSetNode.class);
  		registerFilterType(CobolVariableNode.class);
	};
}
