package com.ez.internal.analysis.config.inputs;

import java.util.HashMap;
import java.util.Map;

import com.ez.internal.id.EZEntityID;

/**
 * An input of an analysis: the entity id of the selected resource, free properties and the context class that tells
 * where the input comes from (which follow-up analyses apply).
 */
public class EZObjectType {

	/**
	 * The public constructor leaves the name null.
	 */
	private String name;
	private EZEntityID entID;
	private Class<?> context;
	private final Map<String, Object> properties = new HashMap<>();

	public EZObjectType() {
	}

	protected EZObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public EZEntityID getEntID() {
		return entID;
	}

	public void setEntID(EZEntityID entID) {
		this.entID = entID;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * A key holds one value; adding it again replaces the earlier value.
	 */
	public void addProperty(String key, Object value) {
		properties.put(key, value);
	}

	public Class<?> getContext() {
		return context;
	}

	/**
	 * Null until set.
	 */
	public void setContext(Class<?> context) {
		this.context = context;
	}
}
