package com.ez.mu.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Externalized strings: each resource class reads the bundle "messages" of its own package
 * (messages.properties beside the class). An unknown key throws MissingResourceException.
 */
public class ExternalizeMessages {

	public interface ResourceBundleBuilder {
		ResourceBundle getBundle(String bundlePath);
	}

	/**
	 * Meant to be subclassed by the resource classes, not instantiated directly.
	 */
	protected ExternalizeMessages() {
	}

	public static String getString(Class resourceClass, String key, Object[] messageArguments, ResourceBundleBuilder builder) {
		// The bundle is named from the class's package: a class in com.a reads bundle
		// "com.a.messages".
		String text = builder.getBundle(resourceClass.getPackage().getName() + ".messages").getString(key);
		// With null arguments the text is returned as stored; with arguments MessageFormat applies
		// its quote and brace rules.
		return messageArguments == null ? text : MessageFormat.format(text, messageArguments);
	}
}
