package com.ibm.ez.analysis.api.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An API (its children are its services) or a service (its info "target" names the resource it runs, of type
 * {@link #getTargetType()}). Nodes are equal when type and name are.
 */
public class Node implements ApiInterface {

	private final Type type;
	private final String name;
	private final List<Node> children = new ArrayList<>();
	private final Map<String, Object> info = new HashMap<>();
	/**
	 * Null until set; the catalog sets it for services only.
	 */
	private ApiTargetType targetType;

	public Node(Type type, String name) {
		this.type = type;
		this.name = name;
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * The live list: callers add children to it directly.
	 */
	public List<Node> getChildren() {
		return children;
	}

	/**
	 * Live and mutable; for a service the key "target" holds the name of the resource it runs.
	 */
	public Map<String, Object> getInfo() {
		return info;
	}

	public ApiTargetType getTargetType() {
		return targetType;
	}

	public void setTargetType(ApiTargetType targetType) {
		this.targetType = targetType;
	}

	@Override
	public boolean equals(Object obj) {
		// Children, info and target type do not count; the name must not be null.
		return obj instanceof Node && type == ((Node) obj).type && name.equals(((Node) obj).name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, name);
	}

	@Override
	public String toString() {
		return type + " " + name;
	}
}
