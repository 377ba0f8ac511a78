package com.ez.mainframe.data.utils;

import java.util.Arrays;

import com.ez.workspace.preferences.WorkspacePrefUtils;

/**
 * Value helpers for data read from the graph database.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * @return true when the SCL procedure is one of the standard procedures named by the comma-separated
	 *         preference sclStandardProcedures
	 */
	public static boolean isSCLStandardProcedure(String name) {
		String names = WorkspacePrefUtils.getPreferenceStore().getString("sclStandardProcedures");
		// A null name is never standard. Matching ignores case and the spaces around each entry,
		// so " Proc1 , PROC2" matches "proc2".
		return name != null && Arrays.stream(names.split(",")).map(String::trim).anyMatch(name::equalsIgnoreCase);
	}

	/**
	 * @return null for a missing value or the text "null" the database keeps for one, else the value
	 */
	public static String filterNullValue(String value) {
		// " NULL " counts as null too; any other value, even blank, is returned unchanged.
		return value == null || "null".equalsIgnoreCase(value.trim()) ? null : value;
	}
}
