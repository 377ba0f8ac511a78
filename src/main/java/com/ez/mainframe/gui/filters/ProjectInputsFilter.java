/*
 * Builds a wizard with a single settings page and no program lists, and leaves the context work to
 * the settings copy in the parent execute. setConToAddChildren expands parent programs into their
 * child programs. It reads them from the project's graph database and adds one entity for each
 * child. A parent that got no rows from the query is added as itself, taken from the ProgramInput
 * list.
 */
package com.ez.mainframe.gui.filters;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.graphs.ImpactMainPage;
import com.ez.internal.id.EZEntityID;
import com.ez.report.application.model.ProgramInput;
import com.ez.report.application.ui.wizard.PrepareReportWizard;
import com.ez.workspace.analysis.AbstractAnalysis;
import com.ez.workspace.model.segments.EZSourceProgramIDSg;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;
import com.tinkerpop.blueprints.impls.orient.OrientElement;

/**
 * An inputs filter for analyses whose inputs are already chosen: its wizard asks for the graph settings only, which
 * {@link AbstractProjectInputsFilter#execute} stores in the context.
 */
public class ProjectInputsFilter extends AbstractProjectInputsFilter {

	private static final Logger L = LoggerFactory.getLogger(ProjectInputsFilter.class);

	/**
	 * Returns every ProgramProxy whose first Ancestor edge leads to a program named in the
	 * parameter set. The ancestor's name and sid come back as ancName and ancSid.
	 */
	private static final String CHILDREN_QUERY = "select name, sid, type, @rid.asString() as rid, $a.name as ancName, $a.sid as ancSid"
			+ " from ProgramProxy let $a = out('Ancestor')[0] where $a.name in ?";

	@Override
	protected PrepareReportWizard getWizard() {
		PrepareReportWizard wizard = new PrepareReportWizard();
		wizard.addPage(new ImpactMainPage("settings page", true, true, true));
		return wizard;
	}

	/**
	 * Nothing beyond the settings, which execute stores.
	 */
	@Override
	protected void processWizardData(PrepareReportWizard wizard, AbstractAnalysis analysis) throws Exception {
		// the settings are copied by execute
	}

	/**
	 * Adds to list one entity per child program (assembler entries and csects) of the parent programs; a parent
	 * without children in the graph database is added itself.
	 */
	protected void setConToAddChildren(EZSourceProjectIDSg prjIdSg, Set<String> parentNames, List<ProgramInput> toComplete,
			List<EZEntityID> list) {
		// An empty set returns before a connection is opened, so the list stays unchanged.
		if (parentNames.isEmpty()) {
			return;
		}
		// Names of the parents that produced at least one child row; parents missing from it are
		// added as themselves below.
		Set<String> completed = new HashSet<>();
		Properties env = ConnectionUtils.getODBSettings(prjIdSg.getProjectName());
		OrientBaseGraph dbg = null;
		try {
			// The graph is released in finally, so the connection is returned whether or not the
			// query succeeds.
			dbg = ConnectionUtils.getNoTxGraph(env);
			@SuppressWarnings("unchecked")
			Iterable<OrientElement> rows = (Iterable<OrientElement>) dbg.command(new OCommandSQL(CHILDREN_QUERY))
					.execute(parentNames);
			for (OrientElement row : rows) {
				Object sid = row.getProperty("sid");
				Object type = row.getProperty("type");
				Object ancSid = row.getProperty("ancSid");
				// Numeric columns arrive as Number and are turned into int, while a missing value
				// stays null.
				EZSourceProgramIDSg sg = new EZSourceProgramIDSg(row.getProperty("name"),
						sid == null ? null : ((Number) sid).intValue(), type == null ? null : ((Number) type).intValue(), Boolean.TRUE);
				sg.setOdbRID(row.getProperty("rid"));
				sg.setAncestorName(row.getProperty("ancName"));
				sg.setAncestorId(ancSid == null ? null : ((Number) ancSid).intValue());
				EZEntityID entity = new EZEntityID();
				entity.addSegment(prjIdSg);
				entity.addSegment(sg);
				list.add(entity);
				completed.add(row.getProperty("ancName"));
			}
		} catch (RuntimeException e) {
			// A failed query is logged, not thrown. No parent is then marked as completed, so each
			// one in toComplete is added as itself.
			L.error("cannot read the child programs of {}", parentNames, e);
		} finally {
			ConnectionUtils.releaseGraph(dbg, env);
		}
		// Only the parents in toComplete are checked. For example, with parents A and B and child
		// rows only for A, the list gets A's children and then B itself.
		for (ProgramInput pi : toComplete) {
			if (!completed.contains(pi.getName())) {
				EZSourceProgramIDSg sg = new EZSourceProgramIDSg(pi.getName(), pi.getProgramID(), pi.getTypeCode());
				sg.setOdbRID(pi.getOdbRID());
				EZEntityID entity = new EZEntityID();
				entity.addSegment(prjIdSg);
				entity.addSegment(sg);
				list.add(entity);
			}
		}
	}
}
