package com.ez.workspace.preferences;

/**
 * Workspace folders.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * @return the folder for temporary files: the preference temp.folder, else the system temporary folder
	 */
	public static String getTemporaryFolder() {
		String folder = WorkspacePrefUtils.getPreferenceStore().getString("temp.folder");
		// A blank value, including an unset preference, falls back to java.io.tmpdir.
		return folder.isBlank() ? System.getProperty("java.io.tmpdir") : folder;
	}
}
