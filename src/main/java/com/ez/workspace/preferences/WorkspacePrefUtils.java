/*
 * Loads the preferences once per process into a shared store and returns it to every caller.
 */
package com.ez.workspace.preferences;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The workspace preferences: the properties file named by the system property {@value #PREFERENCES_FILE_PROPERTY}.
 */
public final class WorkspacePrefUtils {

	public static final String PREFERENCES_FILE_PROPERTY = "ez.preferences";

	private static final Logger L = LoggerFactory.getLogger(WorkspacePrefUtils.class);

	private static PreferenceStore store;

	private WorkspacePrefUtils() {
	}

	/**
	 * @return the preference store, loaded from the preferences file at the first call
	 */
	public static synchronized IPreferenceStore getPreferenceStore() {
		// Synchronized, so concurrent first calls create only one store.
		if (store == null) {
			String path = System.getProperty(PREFERENCES_FILE_PROPERTY);
			// Without the system property, the store has no file and holds only the defaults set
			// below.
			PreferenceStore s = path != null ? new PreferenceStore(path) : new PreferenceStore();
			// Defaults are set before load, so values in the file override them.
			s.setDefault("showCgOtherPrj", false);
			s.setDefault("callgraphLevelsLimitedPreference", true);
			s.setDefault("callgraphLimitExceed", 3);
			s.setDefault("graphHighlightedOnlyExpandableAtLimit", false);
			s.setDefault("callgraphRestrictedNodesVisibility", false);
			if (path != null && new File(path).isFile()) {
				try {
					s.load();
				} catch (IOException e) {
					// A read failure is logged and the store is still kept with its defaults.
					L.error("cannot read the preferences file " + path, e);
				}
			} else {
				L.warn("no preferences file; set the system property {}", PREFERENCES_FILE_PROPERTY);
			}
			// Cached even when no file was loaded; loading is never tried again.
			store = s;
		}
		return store;
	}
}
