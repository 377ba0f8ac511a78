/*
 * Lists program resources from a project's graph database for the input wizard. ODBCollector runs
 * getQuery and hands each row to makeInput, which builds a PrgOrIncludeWithPathInput from the
 * row's name, sid, type and rid and adds the ancestor when the row has one.
 */
package com.ez.gdb.core.collectors;

import com.ez.common.model.BaseResourceInput;
import com.ez.report.application.model.PrgOrIncludeWithPathInput;
import com.tinkerpop.blueprints.impls.orient.OrientElement;

/**
 * Lists programs. By default the children of assembler programs (entries and csects, with their ancestor);
 * with {@link #PROGRAM_EXISTENT_QUERY} the programs that exist in the project.
 */
public class ODBProgramCollector extends ODBCollector {

	public static final String PROGRAM_EXISTENT_QUERY = "select @rid.asString() as rid, name, sid, type from Program order by name";

	/**
	 * Keeps only proxies with at least one Ancestor edge and reads the name and sid of the first
	 * such edge's target as ancName and ancSid.
	 */
	private static final String CHILDREN_QUERY = "select @rid.asString() as rid, name, sid, type, $a.name as ancName, $a.sid as ancSid"
			+ " from ProgramProxy let $a = out('Ancestor')[0] where out('Ancestor').size() > 0 order by name";

	private String query = CHILDREN_QUERY;

	/**
	 * Takes effect only if called before collect; rows of PROGRAM_EXISTENT_QUERY have no ancName,
	 * so they get no ancestor.
	 */
	public void setQuery(String query) {
		this.query = query;
	}

	@Override
	protected String getQuery() {
		return query;
	}

	@Override
	protected BaseResourceInput makeInput(OrientElement row) {
		// intValue returns a number property as an Integer, parses any other value from its text,
		// and keeps null as null.
		PrgOrIncludeWithPathInput in = new PrgOrIncludeWithPathInput(row.getProperty("name"), intValue(row.getProperty("sid")),
				intValue(row.getProperty("type")), row.getProperty("rid"), null);
		if (row.getProperty("ancName") != null) {
			in.setAncestor(row.getProperty("ancName"), intValue(row.getProperty("ancSid")));
		}
		return in;
	}
}
