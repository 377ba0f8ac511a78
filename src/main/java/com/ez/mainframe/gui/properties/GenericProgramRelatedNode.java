package com.ez.mainframe.gui.properties;

/** Properties-view model of a graph node that belongs to a program (e.g. an IMS PCB): its name and type label. */
public class GenericProgramRelatedNode {

	/**
	 * Both values are fixed when the node is created.
	 */
	private final String name;
	private final String typeDisplayName;

	public GenericProgramRelatedNode(String name, String typeDisplayName) {
		this.name = name;
		this.typeDisplayName = typeDisplayName;
	}

	public String getName() {
		return name;
	}

	public String getTypeDisplayName() {
		return typeDisplayName;
	}
}
