package com.ez.gdb.core.utils;

import java.util.Set;

import com.ez.internal.utils.Pair;
import com.ez.mainframe.gui.graphs.GraphRestrictionsLegendInfo;
import com.ez.workspace.analysis.graph.gui.LegendPanel;

/**
 * Helpers for the graph database queries and graphs.
 */
public final class Utils {

	/** Separates the dataset name from the dataset id in the dataset property dsid. */
	private static final char DSID_SEPARATOR = ':';

	private Utils() {
	}

	/**
	 * @return the values joined with commas, to be put inside the brackets of an IN list
	 */
	public static StringBuilder makeStringBuilder(Set<String> values) {
		return makeStringBuilder(values, false);
	}

	/**
	 * @param quote true to put each value between single quotes
	 * @return the values joined with commas, to be put inside the brackets of an IN list
	 */
	public static StringBuilder makeStringBuilder(Set<String> values, boolean quote) {
		// An empty set gives an empty builder. Values come in the set's iteration order; {A, B}
		// quoted gives 'A','B'.
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			if (quote) {
				sb.append('\'').append(value).append('\'');
			} else {
				sb.append(value);
			}
		}
		return sb;
	}

	/**
	 * Places one legend entry for each restriction marker drawn in the graph.
	 */
	public static void addRestrictionMarkersToLegend(LegendPanel legend, Set<?> restrictionTypes) {
		// A null set adds nothing; every element must be a GraphRestrictionsLegendInfo, or the
		// cast below throws ClassCastException.
		if (restrictionTypes == null) {
			return;
		}
		for (Object type : restrictionTypes) {
			GraphRestrictionsLegendInfo info = (GraphRestrictionsLegendInfo) type;
			legend.placeLegendEntry(info.getLegendImagePath(), info.getLegendLabel());
		}
	}

	/**
	 * Splits the dsid of a dataset, "&lt;dataset name&gt;:&lt;dataset id&gt;".
	 *
	 * @return the dataset name with the separator, to be followed by a file name; and the dataset id (null when the
	 *         dsid has none)
	 */
	public static Pair<String, String> splitDSid(String dsid) {
		// The last separator splits, so a name holding ':' stays whole: "A:B:7" gives ("A:B:",
		// "7") and "A" gives ("A:", null). "A:" gives an empty id, not null.
		int i = dsid.lastIndexOf(DSID_SEPARATOR);
		if (i < 0) {
			return new Pair<>(dsid + DSID_SEPARATOR, null);
		}
		return new Pair<>(dsid.substring(0, i + 1), dsid.substring(i + 1));
	}
}
