package com.ez.mainframe.gui.graphs;

/**
 * Restriction markers of the call graph legend.
 */
public enum GraphRestrictionsLegendInfo {
	/** node not expanded because the level limit was reached */
	LIMIT_RESTRICTION("Not expanded (level limit)", "icons/legend/limit_restriction.png"),
	/** program whose name fails the name restrictions */
	PATTERN_RESTRICTION("Restricted by name", "icons/legend/pattern_restriction.png"),
	/**
	 * The legend label and image of each marker come from its constructor.
	 */
	NO_PATH("No path", "icons/legend/no_path.png");

	private final String label;
	private final String imagePath;

	private GraphRestrictionsLegendInfo(String label, String imagePath) {
		this.label = label;
		this.imagePath = imagePath;
	}

	public String getLegendLabel() {
		return label;
	}

	public String getLegendImagePath() {
		return imagePath;
	}
}
