package com.ez.mainframe.model;

/** Program types, with the type ids stored in the repository and in the graph database (property "type"). */
public enum ProgramType {
	/**
	 * These ids are stored values; renumbering a constant breaks matching against the repository
	 * and the graph database.
	 */
	COBOL(1), PL1(2), ADS_PROCESS(42);

	private final int programTypeId;

	ProgramType(int programTypeId) {
		this.programTypeId = programTypeId;
	}

	public int getProgramTypeId() {
		return programTypeId;
	}
}
