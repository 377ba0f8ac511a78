package com.ez.graphs.viewer.odb.impact.model;

/**
 * A node standing for a program (its Program vertex RID), the owner of impacted variables.
 */
public class ProgramValue extends Value {

	private static final long serialVersionUID = 1L;

	public ProgramValue(String programRid, String name, Integer prgType) {
		// The program RID is both id and context id; type 0 is not DATA_SOURCE.
		super(programRid, "Program", name, 0, programRid);
		// A missing program type becomes 1.
		setContext("prg type id", prgType == null ? 1 : prgType);
	}
}
