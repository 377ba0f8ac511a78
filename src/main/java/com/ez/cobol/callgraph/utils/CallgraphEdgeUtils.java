package com.ez.cobol.callgraph.utils;

import com.ez.cobol.callgraph.CallgraphEdgeLegendInfo;
import com.ez.mainframe.data.callgraph.ResourceLink;
import com.ez.workspace.analysis.graph.model.IGraphEdgeLegendInfo;

/**
 * Edge type of a call graph edge from the type of its statement.
 */
public class CallgraphEdgeUtils {

	/**
	 * @return the edge type of the statement type, or null for a plain statement (black edge)
	 */
	public static IGraphEdgeLegendInfo getEdgeTypeByStmt(String stmtType) {
		// Null is handled first because a switch on a null String throws NullPointerException.
		if (stmtType == null) {
			return null;
		}
		// Several statement types share one edge type: the three mapping kinds, JCL to program and
		// JCL to JCL, and plain, read and write external calls. Any other type falls to default
		// and is drawn as a plain edge.
		switch (stmtType) {
		case ResourceLink.FAKE_STMT_TYPE_FOR_API_TO_SERVICE_STRING:
			return CallgraphEdgeLegendInfo.API_TO_SERVICE;
		case ResourceLink.FAKE_STMT_TYPE_FOR_SERVICE_TO_TARGET_STRING:
			return CallgraphEdgeLegendInfo.SERVICE_TO_TARGET;
		case ResourceLink.FAKE_STMT_TYPE_FOR_GENERICSCR_TO_MAPPED_PRG_STRING:
		case ResourceLink.FAKE_STMT_TYPE_FOR_TRANSACTION_TO_MAPPED_PRG_STRING:
		case ResourceLink.FAKE_STMT_TYPE_IMS_MID_MOD_TO_TRANSACTION_STRING:
			return CallgraphEdgeLegendInfo.MAPPING;
		case ResourceLink.FAKE_STMT_TYPE_IMS_LOGIC_TO_PHYSIC_SEGMENT_STRING:
			return CallgraphEdgeLegendInfo.IMS_SEGMENT;
		case ResourceLink.FAKE_STMT_TYPE_FOR_JCL_TO_PGM_STRING:
		case ResourceLink.FAKE_STMT_TYPE_FOR_JCL_TO_JCL_STRING:
			return CallgraphEdgeLegendInfo.JCL;
		case ResourceLink.FAKE_STMT_TYPE_FOR_EXT_CALL_STRING:
		case ResourceLink.FAKE_STMT_TYPE_FOR_EXT_CALL_READ_STRING:
		case ResourceLink.FAKE_STMT_TYPE_FOR_EXT_CALL_WRITE_STRING:
			return CallgraphEdgeLegendInfo.EXT_CALL;
		default:
			return null;
		}
	}
}
