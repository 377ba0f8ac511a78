/*
 * Builds a dataset flow graph for a project and can dump a built graph as a text report. The
 * constructor sets the project, the setters supply the flow results and the input dataset names,
 * and then loadGraph runs. loadGraph resets the shared graph, output list and legend sets, then
 * hands them to a DSFlowTSGraphBuilder together with a cancellation check. The flow results are
 * released once a graph was filled or the load was canceled. writeGraphToFile writes nodes sorted
 * by text, and writeEdge writes each node's in and out edges in sorted order.
 */
package com.ez.graphs.viewer.callgraph.datasetflow;

import com.ez.graphs.viewer.callgraph.Activator;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.odb.datasetflow.DSFlowResults;
import com.ez.graphs.viewer.odb.datasetflow.DSFlowTSGraphBuilder;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.utils.LogUtil;
import com.ez.mainframe.data.utils.CanceledException;
import com.ez.mainframe.data.utils.TextSelectionInFile;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.graph.AnalysisGraphManager;
import com.ez.workspace.analysis.graph.model.AbstractAnalysisGraphModel;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSESVGImage;
import com.tomsawyer.graphicaldrawing.builder.TSNodeBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * model for dataset flow graph
 * @see AbstractAnalysisGraphModel
 */
public class DatasetFlowGraphModel extends AbstractAnalysisGraphModel {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n" + //$NON-NLS-1$
			"5737-B16\n" + //$NON-NLS-1$
			"\u00A9 Copyright Example Vendor 2003, 2016.\n" + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
			"restricted by GSA ADP Schedule Contract with Example Vendor.\n\n"; //$NON-NLS-1$

	private static final Logger LOG = LoggerFactory.getLogger(DatasetFlowGraphModel.class);
	
	/**
	 * Names of node attributes that writeGraphToFile leaves out of the report;
	 * getApplicableInputType also reads APPLICABLE_INPUT.
	 */
	private static final String SCREEN_OCCUR_ID_ATTRIBUTE = "ScreenOccurId Attribute";
	private static final String SCREEN_ID = "ScreenID attribute";
	private static final String BOUNDS = "Bounds";
	private static final String HAS_PROPERTIES_IN_PROPVIEW = "HAS_PROPERTIES_IN_PROPVIEW";
	private static final String VERTEX_ID = "VERTEX_ID";
	private static final String NODE_MAINFRAME = "Node_Mainframe";
	private static final String APPLICABLE_INPUT = "APPLICABLE_INPUT";
	
	// the project which has the program
	private ProjectInfo ezsourcePrj;
	// dataset flow results used to fill the graph
	DSFlowResults flowResults;
	// input dataset names used in this flow
	private Set<String> inputs;

	/**
	 * graphManager is a superclass field; it is the same manager that initGraph adds the graph to
	 * and that loadGraph passes to the builder.
	 */
	public DatasetFlowGraphModel(AnalysisGraphManager graphManager, ProjectInfo prjInfo) {
		this.graphManager = graphManager;		
		this.ezsourcePrj = prjInfo;
	}

	/**
	 * The results are cleared and set to null after a successful fill or a cancel, so a later load
	 * receives null unless this is called again.
	 */
	public void setFlowResults(DSFlowResults flowResults) {
		this.flowResults = flowResults;
	}

	/**
	 * Keeps the caller's set itself; it is passed to the builder on each load.
	 */
	public void setInputs(Set<String> inputDSNames) {
		this.inputs = inputDSNames;
	}

	@Override
	public void loadGraph(IProgressMonitor pMonitor) {
		// The whole 100 ticks go to the builder's child monitor.
		final SubMonitor monitor = SubMonitor.convert(pMonitor, 100);
		monitor.setTaskName(Messages.getString(DatasetFlowGraphModel.class, "loading.graph"));
		
		initGraph();
		
		// Passed to the builder; whenever it runs after the monitor was canceled it throws
		// CanceledException, which ends the fill in the catch below.
		Runnable stopCode = new Runnable() {
			@Override
			public void run() {
				if (monitor.isCanceled()) {
					throw new CanceledException("DatasetFlow graph was canceled");
				}
			}			
		};
		
		DSFlowTSGraphBuilder graphBuilder = new DSFlowTSGraphBuilder(stopCode, graphManager);
		graphBuilder.setProject(this.ezsourcePrj);
		// initGraph cleared these sets and registered the node and edge sets on the graph manager,
		// so the builder fills the same objects that the manager exposes.
		graphBuilder.setEdgeTypes4Legend(this.edgeTypesSetForLegend);
		graphBuilder.setNodeTypes4Legend(this.nodeTypesSetForLegend);
		graphBuilder.setRestrictionNodes4Legend(this.restrictionTypesSetForLegend);
		
		try {
			// Fills this.graph and outForGISV in place; false means the inputs produced no graph,
			// and in that case the results are kept.
			boolean hasGraph = graphBuilder.fillTSGraph(this.inputs, this.flowResults, this.graph, this.outForGISV, monitor.newChild(100));
			if (!hasGraph) {
				LOG.debug(new StringBuilder("no dataset flow graph for inputNames: ").append(this.inputs).toString());
			} else {
				//release flowResults - free memory
				cleanFlowResults();
			}
		} catch (CanceledException e) {
			// On cancel the user is told, and the results are released just as after a successful
			// fill.
			LogUtil.displayErrorMessage(null, "Datasetflow graph was canceled",
					"", Activator.getDefault(), false);
			LOG.info("Datasetflow graph was canceled by user");
			cleanFlowResults();
		}
	}

	/**
	 * The null check lets loadGraph, its cancel path and dispose each call this without error,
	 * even after the results were already released.
	 */
	private void cleanFlowResults() {
		if (null != this.flowResults) {
			this.flowResults.clear();
			this.flowResults = null;
		}
	}

	/**
	 * Must run before the builder: it prepares SVG image support, adds a new graph to the manager,
	 * and empties the output list and legend sets left from a previous load.
	 */
	private void initGraph() {
		//Necessary in order to use SVG Images
		if (!TSESVGImage.isBatikInitialized()) {
			TSESVGImage.initBatik();
		}

		graph = (TSEGraph) ((AnalysisGraphManager) graphManager).addGraph();
		this.outForGISV.clear();
		this.nodeTypesSetForLegend.clear();
		// The set object itself is stored, so anyone reading the attribute later sees what the
		// builder adds to it.
		this.graphManager.setAttribute("node types set for legend", nodeTypesSetForLegend);
		this.edgeTypesSetForLegend.clear();
		this.graphManager.setAttribute("edge types set for legend", edgeTypesSetForLegend);
		this.restrictionTypesSetForLegend.clear();

		TSNodeBuilder nodeBuilder = graphManager.getNodeBuilder();
		nodeBuilder.setResizability(3);
	}
	
	/**
	 * Returns null when the node is null or lacks the attribute; a stored value of another type
	 * would fail the cast.
	 */
	public EZObjectType getApplicableInputType(TSNode gNode) {
		EZObjectType objType = null;
		if (null != gNode && gNode.hasAttribute(APPLICABLE_INPUT)) {
			objType = (EZObjectType) gNode.getAttributeValue(APPLICABLE_INPUT);
		}
		
		return objType;
	}

	/**
	 * clean any used resources
	 */
	@Override
	public void dispose() {
		this.ezsourcePrj = null;
		// Clearing the set also empties the one the caller handed to setInputs, because no copy
		// was made.
		if (null != inputs) {
			this.inputs.clear();
			this.inputs = null;
		}
		cleanFlowResults();
		super.dispose();
	}
	
	/**
	 * Writes a report of the graph to pathSelected/fileName.txt; a null pathSelected becomes
	 * "null". When that file exists, "_x" is appended until the name is free: if out/PROG.txt
	 * exists the report goes to out/PROG_x.txt, and if that exists too, to out/PROG_x_x.txt. I/O
	 * errors are rethrown as UncheckedIOException.
	 */
	void writeGraphToFile(TSEGraph graph, String fileName, String pathSelected){
		FileWriter fw = null;
		String newLine = System.getProperty("line.separator");
		String pathToWrite = new StringBuilder(String.valueOf(pathSelected)).append("/").append(fileName).append(".txt").toString();
		
		try{
			// A non-blank "test" system property selects a header that begins with a blank line
			// and has no space after the colon; otherwise the header ends with an extra blank
			// line.
			String testProperty = System.getProperty("test");
			if(testProperty != null && !testProperty.trim().equals("")){
				
				boolean found = false;
				
				File firstProg = new File(pathToWrite);
				
				// pick a file name that does not exist yet
				if(firstProg.exists() && !firstProg.isDirectory()){
					while(!found){
						pathToWrite = new StringBuilder(pathToWrite.substring(0, pathToWrite.indexOf(".txt"))).append("_x.txt").toString();
						
						File f = new File(pathToWrite);
						
						if(!f.exists() || f.isDirectory()){
							found = true;
						}
					}
				}
				
				
				fw = new FileWriter(pathToWrite, true);	
				fw.write(newLine);
				fw.write(new StringBuilder("Program name :").append(fileName).toString());
				fw.write(newLine);
				fw.write("*************************************************** GRAPH DESCRIPTION *************************************************");
				fw.write(newLine);
			}else{
				boolean found = false;
				
				File firstProg = new File(pathToWrite);
				
				// pick a file name that does not exist yet
				if(firstProg.exists() && !firstProg.isDirectory()){
					while(!found){
						pathToWrite = new StringBuilder(pathToWrite.substring(0, pathToWrite.indexOf(".txt"))).append("_x.txt").toString();
						
						File f = new File(pathToWrite);
						
						if(!f.exists() || f.isDirectory()){
							found = true;
						}
					}
				}
				
				File file = new File(pathToWrite);
				
				
				// The log line appears only when a file was actually removed at the chosen path.
				if (file.delete()) {
					LOG.info("File was refreshed.");
				} 
				fw = new FileWriter(file, true);
			
				fw.write(new StringBuilder("Program name : ").append(fileName).toString());
				fw.write(newLine);
				fw.write(newLine);
				fw.write("*************************************************** GRAPH DESCRIPTION *************************************************");
				fw.write(newLine);
			}
			
			List<TSENode> graphNodes = graph.nodes();
			// Sorting makes the report list nodes by their text rather than in graph order.
			Collections.sort(graphNodes, new TSENodeComparator());
			
			for(TSENode node : graphNodes){
				String name = node.getText();
				
				fw.write(newLine);
				fw.write(name);
				
				
				for(Object attrName : node.getAttributeNames()){
					
					// FILE holds a set of source locations; each one is written as the file name
					// after its last backslash plus its program type, so "a\b\PROG.cbl" becomes
					// "PROG.cbl" and a name without a backslash is kept whole.
					if(attrName.toString().equals("FILE")){
						@SuppressWarnings("unchecked")
						Set<TextSelectionInFile> locations = (Set<TextSelectionInFile>)node.getAttributeValue("FILE");
						
						if(locations != null){
							for(TextSelectionInFile tsf : locations){
								
								fw.write(newLine);
								fw.write(new StringBuilder("File name :")
									.append(tsf.getFileName().substring(tsf.getFileName().lastIndexOf("\\") + 1)).toString());
								fw.write(newLine);
								fw.write(new StringBuilder("Program type :").append(tsf.getPrgType()).toString());
								fw.write(newLine);
								
							}
						}
					}else if(attrName.toString().trim().equals(SCREEN_OCCUR_ID_ATTRIBUTE)
							|| attrName.toString().trim().equals(SCREEN_ID)
							|| attrName.toString().trim().equals(BOUNDS)
							|| attrName.toString().trim().equals(HAS_PROPERTIES_IN_PROPVIEW)
							|| attrName.toString().trim().equals(VERTEX_ID)
							|| attrName.toString().trim().equals(NODE_MAINFRAME)
							|| attrName.toString().trim().equals(APPLICABLE_INPUT)){
						//do nothing
					}else{
						// Any other attribute is written as name:value using the value's toString.
						fw.write(newLine);
						fw.write(attrName + ":" + node.getAttributeValue(attrName.toString()).toString());	
					}	
				}

				@SuppressWarnings("unchecked")
				List<TSEEdge> inEdges = node.inEdges();
				fw.write(newLine);
				fw.write(newLine);
				fw.write("The in edges :");
				this.writeEdge(inEdges, node, fw);
				
				@SuppressWarnings("unchecked")
				List<TSEEdge> outEdges = node.outEdges();
				fw.write(newLine);
				fw.write("The out edges :");
				this.writeEdge(outEdges, node, fw);
				fw.write(newLine);
			}
			fw.close();
		}catch(IOException e){
			// The finally block closes the writer on every path, and a failed close there is only
			// logged, so it does not replace this exception.
			throw new UncheckedIOException("Couldn't write to file " + pathToWrite, e);
		}finally{
			if(fw != null){
				try{
					fw.close();
				}catch(IOException e){
					LOG.error("Couldn't write to file");
				}
			}
		}
	}
	
	
	/**
	 * Builds one entry per edge as seen from node: an optional statement type, the other end's
	 * text, the edge color and the program locations from FILE. For example, an edge with
	 * STMT_TYPE "READ" to node "DS1" and no Color attribute gives "Statement Type: READ to DS1
	 * with color null". Entries are sorted as whole strings before writing, so the output does not
	 * depend on edge order.
	 */
	@SuppressWarnings("unchecked")
	private void writeEdge(List<TSEEdge> edges, TSENode node, FileWriter fw) throws IOException {
		String stmtType;
		TSEColor color;
		List<String> listToWrite = new ArrayList<String>();
		
		String newLine = System.getProperty("line.separator");
		if(edges.size() > 0){
			fw.write(newLine);
			for(TSEEdge edge : edges){
				// Reset for each edge so that values from the previous edge do not carry over.
				stmtType = "";
				color = null;
				if(edge.hasAttribute("STMT_TYPE")){
					stmtType = (String)edge.getAttributeValue("STMT_TYPE");
				}
				if(edge.hasAttribute("Color")){
					color = (TSEColor)edge.getAttributeValue("Color");
				}
				
				// Stays empty when the edge has no node at the other end.
				String theOtherNode = "";
				if(edge.getOtherNode(node) != null){
					theOtherNode = edge.getOtherNode(node).getText();
				}
				
				
				StringBuilder edgeAttr = new StringBuilder();
				if(edge.hasAttribute("FILE")){
					HashSet<TextSelectionInFile> textAttr = (HashSet<TextSelectionInFile>)edge.getAttributeValue("FILE");
					List<String> fileAttrToWrite = new ArrayList<String>();
					
					for(TextSelectionInFile textLine : textAttr){
						fileAttrToWrite.add(new StringBuilder("\t\tProgram ")
							.append(textLine.getFileName().substring(textLine.getFileName().lastIndexOf("\\") + 1))
							.append(" of type ")
							.append(textLine.getPrgType()).toString());
					}
					
					// The location lines are sorted before they are joined, so an entry's text,
					// and the final sort, do not depend on set iteration order.
					Collections.sort(fileAttrToWrite);
					
					for(String val : fileAttrToWrite){
						edgeAttr.append(val);
						edgeAttr.append(newLine);
					}
				}
				
				
				StringBuilder value = new StringBuilder();
				
				// Without a statement type an entry starts with " to ", and since a space sorts
				// before letters, such entries come ahead of those starting with "Statement Type".
				if(!stmtType.equals("")){
					value.append("Statement Type: ");
					value.append(stmtType);
				}
				value.append(" to ");
				value.append(theOtherNode);
				value.append(" with color ");
				value.append(color);
				value.append(newLine);
				value.append(edgeAttr);
				
				
				listToWrite.add(value.toString());
			}
			
			Collections.sort(listToWrite);
		}else{
			fw.write(" none");
			fw.write(newLine);
		}
		
		if(!listToWrite.isEmpty()){
			for(String edge : listToWrite){
				fw.write(edge);
				fw.write(newLine);
			}
		}
	}
}
