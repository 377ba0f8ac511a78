/*
 * Lists the target kinds of external calls and maps each kind to a localized description, a
 * drawing type name, an info attribute key, a program type id and a CICS region query. The
 * mappings use two levels: getDescription and getTSType handle the specific PROGRAM_COBOL,
 * PROGRAM_PLI, FILE_AT_READ and FILE_AT_WRITE constants, while getInfoAttribute and
 * getCICSRegQuery handle the general PROGRAM and FILE constants. getLabelForCICSInfo converts a
 * specific constant into its general one.
 */
package com.ez.graphs.viewer.callgraph.programcallgraph.ue;

import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.mainframe.model.ProgramType;

public enum ExtCallTargetType {

	PROGRAM_COBOL,
	PROGRAM_PLI,	
	PROGRAM,
	TRANSACTION,
	SQLTABLE,
	FILE,
	FILE_AT_READ,
	FILE_AT_WRITE,
	BMS,
	IMS_MOD,
	IMS_SEGMENT,
	IMS_TM,
	UNDEFINED;

	/**
	 * The general PROGRAM and FILE constants are not matched here, so they get the same "undef"
	 * label as UNDEFINED; COBOL and PL/I share one label, as do the two file variants.
	 */
	public String getDescription() {
		if (equals(PROGRAM_COBOL) || equals(PROGRAM_PLI)) {
			return Messages.getString(ExtCallTargetType.class, "ext.prg");
		} else if (equals(TRANSACTION)) {
			return Messages.getString(ExtCallTargetType.class, "ext.tr");
		} else if (equals(IMS_TM)) {
			return Messages.getString(ExtCallTargetType.class, "ext.ims.tr");
		} else if (equals(SQLTABLE)) {
			return Messages.getString(ExtCallTargetType.class, "ext.sql");
		} else if (equals(FILE_AT_READ) || equals(FILE_AT_WRITE)) {
			return Messages.getString(ExtCallTargetType.class, "ext.file");
		} else if (equals(BMS)) {
			return Messages.getString(ExtCallTargetType.class, "ext.bms");
		} else if (equals(IMS_MOD)) {
			return Messages.getString(ExtCallTargetType.class, "ext.ims");
		} else if (equals(IMS_SEGMENT)) {
			return Messages.getString(ExtCallTargetType.class, "ext.ims.seg");
		} else {
			return Messages.getString(ExtCallTargetType.class, "undef");
		}
	}

	/**
	 * As with getDescription, PROGRAM and FILE fall through to "Undefined"; each file variant maps
	 * to the same DD name proxy type.
	 */
	public String getTSType() {
		if (equals(PROGRAM_COBOL) || equals(PROGRAM_PLI)) {
			return "ProgramProxy";
		} else if (equals(TRANSACTION)) {
			return "TranProxy";
		} else if (equals(IMS_TM)) {
			return "IMSTransactionProxy";
		} else if (equals(SQLTABLE)) {
			return "SQLTableProxy";
		} else if (equals(FILE_AT_READ) || equals(FILE_AT_WRITE)) {
			return "DDNameProxy";
		} else if (equals(BMS)) {
			return "BMSProxy";
		} else if (equals(IMS_MOD)) {
			return "IMSModProxy";
		} else if (equals(IMS_SEGMENT)) {
			return "IMSSegmentProxy";
		} else {
			return "Undefined";
		}
	}

	/**
	 * Only the general constants return a key; PROGRAM_COBOL, PROGRAM_PLI, FILE_AT_READ,
	 * FILE_AT_WRITE and UNDEFINED return null, and getLabelForCICSInfo turns a specific constant
	 * into one that has a key.
	 */
	public String getInfoAttribute() {
		if (equals(PROGRAM))
			return "resources_Info_ExtProgramUsageInfo";
		else if (equals(TRANSACTION))
			return "resources_Info_ExtTranUsageInfo";
		else if (equals(IMS_TM))
			return "resources_Info_ExtIMSTranUsageInfo";
		else if (equals(SQLTABLE))
			return "resources_Info_ExtSQLUsageInfo";
		else if (equals(FILE))
			return "resources_Info_ExtFileUsageInfo";
		else if (equals(BMS))
			return "resources_Info_ExtBMSUsageInfo";
		else if (equals(IMS_MOD))
			return "resources_Info_ExtIMSMODUsageInfo";
		else if (equals(IMS_SEGMENT))
			return "resources_Info_ExtIMSSegmentUsageInfo";
		else
			return null;

	}

	/**
	 * Non-null only for PROGRAM_COBOL and PROGRAM_PLI, which take their ids from the matching
	 * ProgramType constants.
	 */
	public Integer getPrgType() {
		if (equals(PROGRAM_COBOL))
			return ProgramType.COBOL.getProgramTypeId();
		else if (equals(PROGRAM_PLI))
			return ProgramType.PL1.getProgramTypeId();
		return null;
	}

	/**
	 * Queries exist only for PROGRAM, TRANSACTION, FILE and BMS. Each one joins region info
	 * through list, group and group-entity links to one entity table, returns the region name with
	 * the entity's name, and filters on its own EntityTypeID value. Every other constant,
	 * including SQLTABLE, gets null.
	 */
	public String getCICSRegQuery() {
		if (equals(PROGRAM))
			return "SELECT MFCICSInfo.CICSName, MFCICSProgram.ProgName \n FROM   MFCICSInfo INNER JOIN \n MFCICSList ON MFCICSInfo.CICSID = MFCICSList.CICSID INNER JOIN \n MFCICSListVsGroup ON MFCICSList.ListID = MFCICSListVsGroup.ListID INNER JOIN \n MFCICSGroup ON MFCICSListVsGroup.GroupID = MFCICSGroup.GroupID INNER JOIN \n MFCICSGroupVsEntity ON MFCICSGroup.GroupID = MFCICSGroupVsEntity.GroupID INNER JOIN \n MFCICSGroupVsEntityLinks ON MFCICSGroupVsEntity.EntityID = MFCICSGroupVsEntityLinks.EntityID INNER JOIN \n MFCICSProgram ON MFCICSGroupVsEntityLinks.ProgID = MFCICSProgram.ProgID \n WHERE (MFCICSGroupVsEntity.EntityTypeID = 1) ";
		else if (equals(TRANSACTION))
			return "SELECT MFCICSInfo.CICSName, MFCICSTransaction.TransCode \n FROM   MFCICSInfo INNER JOIN \n MFCICSList ON MFCICSInfo.CICSID = MFCICSList.CICSID INNER JOIN \n MFCICSListVsGroup ON MFCICSList.ListID = MFCICSListVsGroup.ListID INNER JOIN \n MFCICSGroup ON MFCICSListVsGroup.GroupID = MFCICSGroup.GroupID INNER JOIN \n MFCICSGroupVsEntity ON MFCICSGroup.GroupID = MFCICSGroupVsEntity.GroupID INNER JOIN \n MFCICSGroupVsEntityLinks ON MFCICSGroupVsEntity.EntityID = MFCICSGroupVsEntityLinks.EntityID INNER JOIN \n MFCICSTransaction ON MFCICSGroupVsEntityLinks.TransID = MFCICSTransaction.TransID \n WHERE (MFCICSGroupVsEntity.EntityTypeID = 2) ";
		else if (equals(SQLTABLE))
			return null;
		else if (equals(FILE))
			return "SELECT MFCICSInfo.CICSName, MFCICSFile.DDName \n FROM   MFCICSInfo INNER JOIN \n MFCICSList ON MFCICSInfo.CICSID = MFCICSList.CICSID INNER JOIN \n MFCICSListVsGroup ON MFCICSList.ListID = MFCICSListVsGroup.ListID INNER JOIN \n MFCICSGroup ON MFCICSListVsGroup.GroupID = MFCICSGroup.GroupID INNER JOIN \n MFCICSGroupVsEntity ON MFCICSGroup.GroupID = MFCICSGroupVsEntity.GroupID INNER JOIN \n MFCICSGroupVsEntityLinks ON MFCICSGroupVsEntity.EntityID = MFCICSGroupVsEntityLinks.EntityID INNER JOIN \n MFCICSFile ON MFCICSGroupVsEntityLinks.FileID = MFCICSFile.FileID \n WHERE (MFCICSGroupVsEntity.EntityTypeID = 0) ";
		else if (equals(BMS))
			return "SELECT MFCICSInfo.CICSName, MFCICSMap.MapName \n FROM   MFCICSInfo INNER JOIN \n MFCICSList ON MFCICSInfo.CICSID = MFCICSList.CICSID INNER JOIN \n MFCICSListVsGroup ON MFCICSList.ListID = MFCICSListVsGroup.ListID INNER JOIN \n MFCICSGroup ON MFCICSListVsGroup.GroupID = MFCICSGroup.GroupID INNER JOIN \n MFCICSGroupVsEntity ON MFCICSGroup.GroupID = MFCICSGroupVsEntity.GroupID INNER JOIN \n MFCICSGroupVsEntityLinks ON MFCICSGroupVsEntity.EntityID = MFCICSGroupVsEntityLinks.EntityID INNER JOIN \n MFCICSMap ON MFCICSGroupVsEntityLinks.MapID = MFCICSMap.MapID \n WHERE (MFCICSGroupVsEntity.EntityTypeID = 3) ";
		else
			return null;
	}

	/**
	 * Folds specific constants into general ones, for example FILE_AT_WRITE becomes FILE, which
	 * has a CICS query, and PROGRAM_PLI becomes PROGRAM; every other constant returns itself.
	 */
	public ExtCallTargetType getLabelForCICSInfo() {
		if (equals(PROGRAM_COBOL) || equals(PROGRAM_PLI)) {
			return PROGRAM;
		} else if (equals(FILE_AT_READ) || equals(FILE_AT_WRITE)) {
			return FILE;
		} else {
			return this;
		}
	}
}
