package com.ez.report.application.model;

import com.ez.common.model.BaseResourceInput;

/**
 * A program of the project's graph database: name, id (sid), type code and record id; a child program (assembler
 * entry or csect) also knows its ancestor.
 */
public class ProgramInput extends BaseResourceInput {

	private final Integer programID;
	private final Integer typeCode;
	private final String odbRID;
	/**
	 * Both ancestor fields are null until setAncestor runs; they are the only mutable fields of a
	 * program input.
	 */
	private String ancestorName;
	private Integer ancestorDBId;

	public ProgramInput(String name, Integer programID, Integer typeCode, String odbRID) {
		super(name);
		this.programID = programID;
		this.typeCode = typeCode;
		this.odbRID = odbRID;
	}

	public Integer getProgramID() {
		return programID;
	}

	public Integer getTypeCode() {
		return typeCode;
	}

	public String getOdbRID() {
		return odbRID;
	}

	public String getAncestorName() {
		return ancestorName;
	}

	public Integer getAncestorDBId() {
		return ancestorDBId;
	}

	/**
	 * Name and id are always set together, so they describe the same ancestor.
	 */
	public void setAncestor(String name, Integer dbId) {
		this.ancestorName = name;
		this.ancestorDBId = dbId;
	}

	@Override
	public String getTypeText() {
		return "Program";
	}
}
