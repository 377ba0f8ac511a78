/*
 * Resolves localized strings from resource bundles tied to a given class, passing the inherited
 * lookup a builder that loads bundles with ResourceBundle.getBundle.
 */
package com.ez.graphs.viewer.callgraph.internal;

import com.ez.mu.utils.ExternalizeMessages;

import java.util.ResourceBundle;

public class Messages extends ExternalizeMessages {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5737-B16\n© Copyright IBM Corp. 2003, 2016.\n"
			+ "US Government Users Restricted Rights - Use, duplication or disclosure\n" + "restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	/**
	 * Both getString overloads share this builder, which loads each bundle path with the default
	 * locale.
	 */
	static ResourceBundleBuilder builder = new ResourceBundleBuilder() {

		@Override
		public ResourceBundle getBundle(String bundlePath) {
			return ResourceBundle.getBundle(bundlePath);
		}
	};

	/**
	 * Only static lookups are offered, so no instances are created.
	 */
	private Messages() {
	}

	public static String getString(Class resourceClass, String key) {
		return getString(resourceClass, key, null, builder);
	}

	/**
	 * This is the same lookup with arguments for the message placeholders; the two-argument form
	 * passes null for them.
	 */
	public static String getString(Class resourceClass, String key, Object messageArguments[]) {
		return getString(resourceClass, key, messageArguments, builder);
	}

}
