package com.ez.mainframe.gui.preferences;

import java.util.Arrays;

import org.eclipse.jface.preference.IPreferenceStore;

import com.ez.workspace.preferences.WorkspacePrefUtils;

/**
 * The mainframe graph preferences.
 */
public final class PreferenceUtils {

	private PreferenceUtils() {
	}

	/**
	 * @return true when the standard SCL procedures are shown in the call graphs (preference showSCLProcs)
	 */
	public static boolean isShowingSCLProcs() {
		return WorkspacePrefUtils.getPreferenceStore().getBoolean("showSCLProcs");
	}

	/**
	 * @return the checked name patterns that restrict the call graphs (comma-separated preference
	 *         callgraphNamesRestrictions), null when there are none
	 */
	public static String[] getCallgraphNamesCheckedRestrictions() {
		IPreferenceStore store = WorkspacePrefUtils.getPreferenceStore();
		// Entries are trimmed and blanks dropped, so " A*, ,B* " gives ["A*", "B*"].
		String[] names = Arrays.stream(store.getString("callgraphNamesRestrictions").split(","))
				.map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
		// Callers test for null, not for an empty array.
		return names.length == 0 ? null : names;
	}
}
