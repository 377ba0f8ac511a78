package com.ez.graphs.viewer.odb.datasetflow;

import com.ez.graphs.viewer.odb.datasetflow.DSFlowResults.Flow;
import com.ez.graphs.viewer.odb.datasetflow.DSFlowResults.StepInfo;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.analysis.config.inputs.EZSourceDataset;
import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.generator.EZObjectTypeGeneratorForMainframe;
import com.ez.mainframe.gui.datasetflow.DSFlowEdgeLegendInfo;
import com.ez.mainframe.gui.datasetflow.DSFlowNodeLegendInfo;
import com.ez.mainframe.gui.graphs.GraphRestrictionsLegendInfo;
import com.ez.mainframe.gui.properties.GenericProgramRelatedNode;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.model.segments.EZSourceDatasetIDSg;
import com.ez.workspace.model.segments.EZSourceJobIDSg;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Draws dataset flow results: one node per data set, one per JCL step, an edge data set to step for each read and
 * step to data set for each write (labelled with the DD names), and fills the legend sets and the inventory.
 */
public class DSFlowTSGraphBuilder {

	private final Runnable stopCode;
	private final TSEGraphManager graphManager;
	private ProjectInfo project;
	private Set edgeTypes4Legend = new HashSet();
	private Set nodeTypes4Legend = new HashSet();
	private Set restrictionNodes4Legend = new HashSet();

	public DSFlowTSGraphBuilder(Runnable stopCode, TSEGraphManager graphManager) {
		this.stopCode = stopCode;
		this.graphManager = graphManager;
	}

	public void setProject(ProjectInfo project) {
		this.project = project;
	}

	public void setEdgeTypes4Legend(Set edgeTypes) {
		this.edgeTypes4Legend = edgeTypes;
	}

	public void setNodeTypes4Legend(Set nodeTypes) {
		this.nodeTypes4Legend = nodeTypes;
	}

	public void setRestrictionNodes4Legend(Set restrictionTypes) {
		this.restrictionNodes4Legend = restrictionTypes;
	}

	/**
	 * @return false when there is nothing to draw
	 */
	@SuppressWarnings("unchecked")
	public boolean fillTSGraph(Set<String> inputs, DSFlowResults results, TSEGraph graph, Map inventory, IProgressMonitor monitor) {
		if (results == null || results.datasets.isEmpty()) {
			return false;
		}
		SubMonitor sm = SubMonitor.convert(monitor, results.datasets.size() + results.steps.size() + results.flows.size());
		Map<String, Set<TSNode>> groups = new LinkedHashMap<>();
		Map<String, TSENode> dsNodes = new HashMap<>();
		for (Map.Entry<String, String> ds : results.datasets.entrySet()) {
			stopCode.run();
			String name = ds.getKey();
			DSFlowNodeLegendInfo type = DSFlowNodeLegendInfo.forDatasetType(ds.getValue());
			TSENode node = addNode(graph, name, type, groups);
			if (inputs != null && inputs.contains(name)) {
				node.setAttribute("node is input for callgraph", Boolean.TRUE);
			}
			if (results.limitDatasets.contains(name)) {
				node.setAttribute("node is not expanded in callgraph", Boolean.TRUE);
				restrictionNodes4Legend.add(GraphRestrictionsLegendInfo.LIMIT_RESTRICTION);
			}
			node.setAttribute("APPLICABLE_INPUT", datasetInput(name));
			dsNodes.put(name, node);
			sm.worked(1);
		}
		Map<String, TSENode> stepNodes = new HashMap<>();
		for (Map.Entry<String, StepInfo> st : results.steps.entrySet()) {
			stopCode.run();
			StepInfo info = st.getValue();
			TSENode node = addNode(graph, info.getLabel(), DSFlowNodeLegendInfo.JCL_STEP, groups);
			if (!info.programs.isEmpty()) {
				node.setTooltipText(DSFlowNodeLegendInfo.JCL_STEP.getLegendLabel() + ": " + info.getLabel() + " " + info.programs);
			}
			node.setAttribute("APPLICABLE_INPUT", jobInput(info));
			stepNodes.put(st.getKey(), node);
			sm.worked(1);
		}
		// one edge per data set, step and access; its statement type lists the DD names
		Map<String, TSEEdge> edges = new HashMap<>();
		for (Flow flow : results.flows) {
			stopCode.run();
			TSENode dsNode = dsNodes.get(flow.dataset);
			TSENode stepNode = stepNodes.get(flow.stepId);
			if (dsNode == null || stepNode == null) {
				continue;
			}
			String key = flow.dataset + '\u0000' + flow.stepId + '\u0000' + flow.write;
			DSFlowEdgeLegendInfo type = flow.write ? DSFlowEdgeLegendInfo.WRITE : DSFlowEdgeLegendInfo.READ;
			TSEEdge edge = edges.get(key);
			if (edge == null) {
				edge = flow.write ? graphManager.getEdgeBuilder().addEdge(graphManager, stepNode, dsNode)
						: graphManager.getEdgeBuilder().addEdge(graphManager, dsNode, stepNode);
				edge.setAttribute("Color", type.getTSEColor());
				edge.setAttribute("STMT_TYPE", type.getLegendLabel() + " " + flow.ddName);
				HashSet<Object> files = new HashSet<>(results.steps.get(flow.stepId).sources);
				if (!files.isEmpty()) {
					edge.setAttribute("FILE", files);
				}
				edgeTypes4Legend.add(type);
				edges.put(key, edge);
			} else {
				edge.setAttribute("STMT_TYPE", edge.getAttributeValue("STMT_TYPE") + ", " + flow.ddName);
			}
			edge.setTooltipText((String) edge.getAttributeValue("STMT_TYPE"));
			sm.worked(1);
		}
		if (inventory != null) {
			inventory.putAll(groups);
		}
		return true;
	}

	private TSENode addNode(TSEGraph graph, String name, DSFlowNodeLegendInfo type, Map<String, Set<TSNode>> groups) {
		TSENode node = (TSENode) graph.addNode();
		node.setName(name);
		node.setTooltipText(type.getLegendLabel() + ": " + name);
		node.setAttribute("Color", type.getTSEColor());
		node.setAttribute("TS MEMBER TYPE", type.getLegendLabel());
		node.setAttribute("Node_Mainframe", new GenericProgramRelatedNode(name, type.getLegendLabel()));
		node.setAttribute("HAS_PROPERTIES_IN_PROPVIEW", Boolean.TRUE);
		nodeTypes4Legend.add(type);
		groups.computeIfAbsent(type.getLegendLabel(), k -> new LinkedHashSet<>()).add(node);
		return node;
	}

	private EZObjectType datasetInput(String name) {
		EZSourceDataset input = new EZSourceDataset();
		EZEntityID id = new EZEntityID();
		id.addSegment(new EZSourceProjectIDSg(project));
		id.addSegment(new EZSourceDatasetIDSg(name, null, null, null));
		input.setEntID(id);
		return input;
	}

	private EZObjectType jobInput(StepInfo info) {
		EZObjectType input = (EZObjectType) EZObjectTypeGeneratorForMainframe.getInstanceGenerator().createInstance(22);
		EZEntityID id = new EZEntityID();
		id.addSegment(new EZSourceProjectIDSg(project));
		id.addSegment(new EZSourceJobIDSg(info.jobName, info.jobId, Integer.valueOf(22), info.jobMember));
		input.setEntID(id);
		return input;
	}
}
