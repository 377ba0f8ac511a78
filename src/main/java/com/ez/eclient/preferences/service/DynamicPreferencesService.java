package com.ez.eclient.preferences.service;

/**
 * Reads application preferences.
 */
public interface DynamicPreferencesService {

	/**
	 * @param node the preference node (group) of the key
	 * @param key the preference key
	 * @param defaultValue returned when the key is not set
	 * @param context the scope to read from; null for the default one
	 * @return the stored value, else defaultValue
	 */
	String getString(String node, String key, String defaultValue, Object context);
}
