package com.ez.mainframe.model;

/** Type ids of the repository that the graphs compare as text. */
public final class MappingConstants {

	/** Program type id of an SCL procedure. */
	public static final String SCL_Procedure_Type_STRING = "45";

	/**
	 * Holds constants only and is never instantiated.
	 */
	private MappingConstants() {
	}
}
