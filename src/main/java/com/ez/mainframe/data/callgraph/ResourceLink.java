package com.ez.mainframe.data.callgraph;

/**
 * Statement types of the graph edges that stand for no statement of the code (edge attribute STMT_TYPE). Real
 * statement type ids are positive numbers; these are negative so they never meet one.
 */
public final class ResourceLink {

	/**
	 * These are strings because they are compared with the text of STMT_TYPE. Each must stay
	 * negative and distinct from the others, or two link kinds would read as one.
	 */
	public static final String FAKE_STMT_TYPE_FOR_API_TO_SERVICE_STRING = "-1";
	public static final String FAKE_STMT_TYPE_FOR_SERVICE_TO_TARGET_STRING = "-2";
	public static final String FAKE_STMT_TYPE_FOR_GENERICSCR_TO_MAPPED_PRG_STRING = "-3";
	public static final String FAKE_STMT_TYPE_FOR_TRANSACTION_TO_MAPPED_PRG_STRING = "-4";
	public static final String FAKE_STMT_TYPE_IMS_MID_MOD_TO_TRANSACTION_STRING = "-5";
	public static final String FAKE_STMT_TYPE_IMS_LOGIC_TO_PHYSIC_SEGMENT_STRING = "-6";
	public static final String FAKE_STMT_TYPE_FOR_JCL_TO_PGM_STRING = "-7";
	public static final String FAKE_STMT_TYPE_FOR_JCL_TO_JCL_STRING = "-8";
	public static final String FAKE_STMT_TYPE_FOR_EXT_CALL_STRING = "-9";
	public static final String FAKE_STMT_TYPE_FOR_EXT_CALL_READ_STRING = "-10";
	public static final String FAKE_STMT_TYPE_FOR_EXT_CALL_WRITE_STRING = "-11";
	public static final String FAKE_STMT_TYPE_FOR_FALL_THROUGH_STRING = "-12";
	public static final String FAKE_STMT_TYPE_FOR_COND_FALL_THROUGH_STRING = "-13";

	private ResourceLink() {
	}
}
