package com.ez.eclient.preferences.service;

import org.eclipse.jface.preference.IPreferenceStore;

import com.ez.workspace.preferences.WorkspacePrefUtils;

/**
 * Reads the preferences from the one preferences file of the application ({@link WorkspacePrefUtils}); the node
 * and the context are not part of the key.
 */
public class PreferencesFileService implements DynamicPreferencesService {

	@Override
	public String getString(String node, String key, String defaultValue, Object context) {
		IPreferenceStore store = WorkspacePrefUtils.getPreferenceStore();
		// contains is checked first, so an unset key returns defaultValue rather than the store's
		// own default. node and context are ignored.
		return store.contains(key) ? store.getString(key) : defaultValue;
	}
}
