package com.ez.report.application.model;

/**
 * A program (or include) together with the path of its source, when known.
 */
public class PrgOrIncludeWithPathInput extends ProgramInput {

	/**
	 * Null when the source path is unknown.
	 */
	private final String path;

	public PrgOrIncludeWithPathInput(String name, Integer programID, Integer typeCode, String odbRID, String path) {
		super(name, programID, typeCode, odbRID);
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Lists the name alone; the path never appears in the list text.
	 */
	public String getListableName() {
		return getName();
	}
}
