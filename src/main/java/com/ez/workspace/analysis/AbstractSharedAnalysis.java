package com.ez.workspace.analysis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The analysis context: a string-keyed map of references shared by the analysis, its job and its models. Values are
 * stored by reference, null values are allowed and an absent key reads as null.
 */
public abstract class AbstractSharedAnalysis {

	private final Map<String, Object> context = new HashMap<>();

	public Object getContextValue(String key) {
		return context.get(key);
	}

	public void addContextValue(String key, Object value) {
		context.put(key, value);
	}

	public void addAllContextValues(Map<String, Object> values) {
		if (values != null) {
			for (Map.Entry<String, Object> e : values.entrySet()) {
				// Each entry goes through addContextValue, so an override of it sees every key. A
				// null map adds nothing, and a key already present is overwritten.
				addContextValue(e.getKey(), e.getValue());
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public Set getContextSetValue(String key) {
		// The cast is unchecked. A value under the key that is not a Set throws ClassCastException
		// here, and an absent key gives null.
		return (Set) context.get(key);
	}

	@SuppressWarnings("rawtypes")
	public List getContextListValue(String key) {
		return (List) context.get(key);
	}

	public Object removeContextValue(String key) {
		return context.remove(key);
	}

	public boolean hasContextKey(String key) {
		// This is the only way to tell a key stored with a null value from an absent key.
		return context.containsKey(key);
	}
}
