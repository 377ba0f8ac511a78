package com.ez.common.model;

/**
 * A resource offered in the input wizards, known by its name.
 */
public abstract class BaseResourceInput {

	private final String name;

	public BaseResourceInput(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the label of the resource's kind
	 */
	public abstract String getTypeText();

	@Override
	public String toString() {
		// The name is the text that ODBCollector uses as its deduplication key.
		return name;
	}
}
