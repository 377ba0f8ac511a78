package com.ez.workspace.model.segments;

import com.ez.internal.id.EZSegment;

/**
 * A program: its name, repository id (sid; null or -1 when it has none) and program type id. An occurrence is a
 * program known by its sid; the graph record id and the ancestor are set for assembler children.
 */
public class EZSourceProgramIDSg extends EZSegment {

	private final String name;
	/**
	 * Null or -1 when the program has no repository id.
	 */
	private final Integer programId;
	private final Integer typeId;
	/**
	 * Null when the three-argument constructor is used.
	 */
	private final Boolean occur;
	private String odbRID;
	private String ancestorName;
	private Integer ancestorId;

	public EZSourceProgramIDSg(String name, Integer programId, Integer typeId) {
		this(name, programId, typeId, null);
	}

	public EZSourceProgramIDSg(String name, Integer programId, Integer typeId, Boolean occur) {
		this.name = name;
		this.programId = programId;
		this.typeId = typeId;
		this.occur = occur;
	}

	public String getProgramName() {
		return name;
	}

	/**
	 * The same as the program name.
	 */
	public String getListableName() {
		return name;
	}

	public Integer getProgramId() {
		return programId;
	}

	public Integer getTypeId() {
		return typeId;
	}

	public Boolean getOccur() {
		return occur;
	}

	public String getOdbRID() {
		return odbRID;
	}

	public void setOdbRID(String odbRID) {
		this.odbRID = odbRID;
	}

	public void setAncestorName(String ancestorName) {
		this.ancestorName = ancestorName;
	}

	public void setAncestorId(Integer ancestorId) {
		this.ancestorId = ancestorId;
	}

	@Override
	protected Object[] values() {
		// occur and the ancestor fields are left out. odbRID is in, and it can change after
		// construction through setOdbRID.
		return new Object[] { name, programId, typeId, odbRID };
	}
}
