package com.ez.mainframe.data.results;

/** Kinds of result elements, with the type label shown to the user. */
public enum ResultElementType {
	/**
	 * One constant per kind; getDisplayName gives the label shown to the user, e.g. "IMS DB PCB".
	 */
	IMSDB_PCB("IMS DB PCB");

	private final String displayName;

	ResultElementType(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
