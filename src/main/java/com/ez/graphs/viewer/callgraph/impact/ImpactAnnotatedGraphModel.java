/*
 * Maps each drawn node of the impact graph to an analysis input object so that annotation state
 * can be kept per entity. prepareInputs walks graph.nodes() and prefers the input stored on the
 * node under APPLICABLE_INPUT. When that is missing, it resolves the node's stored id through the
 * impact graph ig and the OrientDB graph dbg to a vertex, then builds a temporary input from that
 * vertex's class. Each input found is both returned in the map and registered with
 * annStateManager. ig, dbg and analysis are read directly by prepareInputs and getVertex, so they
 * must be set before prepareInputs runs.
 */
package com.ez.graphs.viewer.callgraph.impact;

import com.ez.graphs.viewer.odb.impact.model.ImpactGraph;
import com.ez.graphs.viewer.odb.impact.model.Node;
import com.ez.graphs.viewer.odb.impact.model.Value;
import com.ez.graphs.viewer.odb.utils.Utils;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.id.EZEntityID;
import com.ez.internal.id.EZSegment;
import com.ez.mainframe.generator.EZObjectTypeGeneratorForMainframe;
import com.ez.mainframe.gui.graphs.AnnotatedGraphModel;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.AbstractAnalysis;
import com.ez.workspace.model.segments.EZSourceAAUTOJobIDSg;
import com.ez.workspace.model.segments.EZSourceJobIDSg;
import com.ez.workspace.model.segments.EZSourceProgramIDSg;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;
import com.tomsawyer.graphicaldrawing.TSENode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Inheritance of the AnnotatedGraphModel class
 */
public class ImpactAnnotatedGraphModel extends AnnotatedGraphModel {

    public static final String COPYRIGHT = "\n\n" + //
            "Licensed Materials - Property of Acme Holdings\n" + //
            "5737-B16\n" + //
            "\u00a9 Copyright Acme Holdings Inc. 2003, 2020.\n" + //
            "US Government Users Restricted Rights - Use, duplication or disclosure\n" + //
            "restricted by GSA ADP Schedule Contract with Acme Holdings Inc.\n\n";//
    /**
     * Attribute holding the Long id of the node inside ig; a node without it yields no vertex in
     * getVertex.
     */
    protected static final String NODE_LONGID_ATTRIBUTE = "nodeid";// for node
    protected static final String NODE_LONGID_ATTRIBUTE_SET = "nodeidSet";// used to identify entity representatives
    /**
     * Lookup chain for a drawn node: its nodeid gives a Node here, whose Value id is then fetched
     * as a vertex from dbg.
     */
    protected ImpactGraph ig = null;
    protected OrientBaseGraph dbg;
    protected Properties env;
    protected AbstractAnalysis analysis;

    @Override
    protected Map<EZObjectType, TSENode> prepareInputs(boolean isAnnDbAvailable) {
        // Keyed by input object, so if two nodes yield equal inputs the later node replaces the
        // earlier one in the map.
        Map<EZObjectType, TSENode> res = new HashMap<>();
        // Project of the current analysis; it becomes the first segment of every temporary entity
        // id built below.
        ProjectInfo ezsourcePrj = (ProjectInfo) analysis.getContextValue("PROJECT_INFO");
        List<TSENode> nodes = graph.nodes();
        for (TSENode gNode : nodes) {
            EZObjectType objType = (EZObjectType) gNode.getAttributeValue("APPLICABLE_INPUT");
            if (objType == null) {// a node for which we could not find an applicable input. create a temp one using the
                                  // vertex
                Vertex vertex = getVertex(gNode);
                // A node without a stored id, or whose lookup gives no vertex, keeps a null input
                // and is dropped below.
                if (vertex != null) {
                    objType = createTempResType(vertex, ezsourcePrj);
                }
            }
            // Nodes for which no input was found or built, for example a vertex of a class other
            // than Program or JCLJob, stay out of both the map and annStateManager.
            if (objType != null) {
                // and map theInputResource to TSEnode based on Entity id
                res.put(objType, gNode);
                // Registration is keyed by the input's entity id, so the state manager can find
                // the drawn node for an entity.
                annStateManager.register(objType.getEntID(), gNode);
            }
        }
        return res;
    }

    protected Vertex getVertex(TSENode gNode) {
        Vertex vertex = null;
        // get the node id from the node if available (some of the nodes are maybe not stored so they wont have the id)
        Long nId = (Long) gNode.getAttributeValue(NODE_LONGID_ATTRIBUTE);
        // Resolves id to Node, Node to Value, and the Value's id to the stored vertex; a node with
        // no nodeid returns null.
        if (nId != null) {
            Node node = ig.getNode(nId);
            Value value = node.value();
            vertex = dbg.getVertex(value.id());
        }
        return vertex;
    }

    private EZObjectType createTempResType(Vertex v, ProjectInfo ezsourcePrj) {
        EZObjectType inputType = null;
        EZSegment resourceSg = null;
        String cls = v.getProperty("@class");
        EZEntityID extraInfoEntity = null;
        // construct the corresponding input Resources based on the vertex type/class
        if ("Program".equals(cls)) {
            inputType = (EZObjectType) EZObjectTypeGeneratorForMainframe.getInstanceGenerator().createInstance(1);
            Integer programId = v.getProperty("sid");
            String prgName = v.getProperty("name");
            // test with different occurs?
            Boolean occur = true;
            inputType.addProperty("program occur", occur);
            resourceSg = new EZSourceProgramIDSg(prgName, programId, Integer.valueOf(1), occur);
        } else if ("JCLJob".equals(cls)) {
            inputType = (EZObjectType) EZObjectTypeGeneratorForMainframe.getInstanceGenerator().createInstance(22);
            String jobName = v.getProperty("name");
            Integer jobId = v.getProperty("sid");
            String memberName = null;
            // set ca7JobName and ca7jobId as null
            String ca7JobName = null;
            Integer ca7jobId = null;
            resourceSg = new EZSourceJobIDSg(jobName, jobId, Integer.valueOf(22), memberName, ca7JobName, ca7jobId);
            extraInfoEntity = new EZEntityID();
            // add the aautojob
            extraInfoEntity.addSegment(new EZSourceAAUTOJobIDSg(jobName, null));
        }
        if (inputType != null) {
            // create the Entity id for this input based on the the project and the corresponding seg (identfied above)
            EZEntityID entity = new EZEntityID();
            entity.addSegment(new EZSourceProjectIDSg(ezsourcePrj));
            if (resourceSg != null) {
                entity.addSegment(resourceSg);
                if (extraInfoEntity != null) {
                    entity.addEntitySegments(extraInfoEntity);
                }
            }
            inputType.setEntID(entity);
        }
        return inputType;
    }

    /**
     * Passes nodeTypesSetForLegend with the class to the shared style helper, then applies the
     * base node UI through the one-argument overload.
     */
    @Override
    public void setNodeUI(TSENode node, String cls) {
        Utils.setResourceUIStyle(node, cls, nodeTypesSetForLegend);
        setNodeUI(node);
    }
}
