package com.ez.cobol.callgraph.utils;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.ez.ezdao.api.EZSourceDataType;
import com.ez.ezsource.connection.EZSourceConnection;
import com.ez.graphs.viewer.callgraph.Activator;
import com.ez.mainframe.data.utils.TextSelectionInFile;
import com.ez.workspace.analysis.graph.gui.LegendPanel;
import com.ez.workspace.analysis.graph.model.IGraphNodeLegendInfo;
import com.tomsawyer.graph.TSGraphMember;

/**
 * Helpers of the mainframe graphs: legend entries, source location attribute and repository procedures.
 */
public class Utils {

	/** attribute holding the source locations (Set of TextSelectionInFile) of a node or edge */
	public static final String FILE_ATTRIBUTE = "FILE";

	/**
	 * Lets the legend load its images ("icons/legend/...") from this plug-in.
	 */
	public static void setImageProvider(LegendPanel legend) {
		legend.setImageProvider(Activator::getImageDescriptor);
	}

	/**
	 * Places the node types, sorted by label, with their image (UI style 2) or their colour box.
	 */
	@SuppressWarnings("rawtypes")
	public static void addMainframeNodesToLegend(LegendPanel legend, int uiStyle, boolean isJobCallgraph, Set nodeTypes) {
		List<IGraphNodeLegendInfo> infos = new ArrayList<IGraphNodeLegendInfo>();
		// Entries that are not IGraphNodeLegendInfo are dropped. Sorting by label makes the legend
		// order independent of the set's iteration order.
		for (Object o : nodeTypes) {
			if (o instanceof IGraphNodeLegendInfo) {
				infos.add((IGraphNodeLegendInfo) o);
			}
		}
		// compareTo is case-sensitive, so "Zeta" sorts before "alpha".
		Collections.sort(infos, (a, b) -> a.getLegendLabel().compareTo(b.getLegendLabel()));
		for (IGraphNodeLegendInfo info : infos) {
			// Any style other than 2 uses the colour box.
			String image = uiStyle == 2 ? info.getLegendImagePath() : info.getColorboxImagePath();
			legend.placeLegendEntry(info.getNodeTypeClass(), image, info.getLegendLabel());
		}
	}

	@SuppressWarnings("unchecked")
	public static void setFileAttribute(TSGraphMember member, TextSelectionInFile selection) {
		// The set is created on first use and then added to, so a member found at several places
		// keeps all of its locations. Equal selections are stored once.
		Set<TextSelectionInFile> files = (Set<TextSelectionInFile>) member.getAttributeValue(FILE_ATTRIBUTE);
		if (files == null) {
			files = new HashSet<TextSelectionInFile>();
			member.setAttribute(FILE_ATTRIBUTE, files);
		}
		files.add(selection);
	}

	public static void setFileAttribute(TSGraphMember member, Set<TextSelectionInFile> selections) {
		// Unlike the single-selection form, this replaces any existing locations. It stores a
		// copy, so later changes to the caller's set do not reach the member.
		member.setAttribute(FILE_ATTRIBUTE, new HashSet<TextSelectionInFile>(selections));
	}

	/**
	 * Calls a procedure of the repository with the values as one comma-separated VARCHAR parameter.
	 * 
	 * @return the rows of its result, each column as text; null when the call fails
	 */
	public static String[][] runProc(EZSourceConnection conn, String procName, Set<?> ids, EZSourceDataType type) {
		// The ids are joined in the set's iteration order, e.g. {3, 17} may give "3,17" or "17,3".
		String values = ids.stream().map(String::valueOf).collect(Collectors.joining(","));
		try (CallableStatement cs = conn.getConnection().prepareCall("{call " + procName + "(?)}")) {
			cs.setString(1, values);
			cs.execute();
			try (ResultSet rs = cs.getResultSet()) {
				// A call that returns no result set gives an empty array, so null only ever means
				// the call failed.
				return rs == null ? new String[0][] : EZSourceConnection.toRows(rs);
			}
		} catch (SQLException e) {
			// The failure is logged and reported as null rather than thrown.
			com.ez.graphs.viewer.utils.GraphsErrorLog.err("calling " + procName, e);
			return null;
		}
	}
}
