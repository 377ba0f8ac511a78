package com.ez.workspace.analysis;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ez.analysis.base.projects.service.IProjectsService;
import com.ez.internal.analysis.AnalysisType;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.analysis.config.inputs.EZSourceProjectInputType;
import com.ez.internal.id.EZEntityID;
import com.ez.internal.utils.ServiceUtils;
import com.ez.mainframe.filters.InputsFilter;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.job.AbstractAnalysisJob;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;

/**
 * Base of the analyses: keeps the inputs in the context and runs the analysis (inputs filter, then its job).
 */
public abstract class AbstractAnalysis extends AbstractSharedAnalysis implements EZAnalysis {

	private static final Logger L = LoggerFactory.getLogger(AbstractAnalysis.class);

	/** the registry entry this analysis was created from */
	protected EZAnalysisType type;

	public EZAnalysisType getType() {
		return type;
	}

	void setType(EZAnalysisType type) {
		this.type = type;
	}

	/**
	 * Stores "input_list" (the project input itself, or the entity ids of resource inputs), "input_project_names"
	 * and "PROJECT_INFO".
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setInputs(List inputs) {
		// Null inputs leave the context unchanged, including any earlier inputs.
		if (inputs == null) {
			return;
		}
		ProjectInfo pi = null;
		String prjName = null;
		List list;
		// A single project input is stored as the input list itself; every other input list is
		// reduced to entity ids.
		if (inputs.size() == 1 && inputs.get(0) instanceof EZSourceProjectInputType) {
			EZSourceProjectInputType prj = (EZSourceProjectInputType) inputs.get(0);
			prjName = prj.getName();
			pi = (ProjectInfo) prj.getProperty("PROJECT_INFO");
			if (pi == null && prj.getEntID() != null) {
				EZSourceProjectIDSg sg = prj.getEntID().getSegment(EZSourceProjectIDSg.class);
				// A project input without a stored ProjectInfo falls back to the project segment
				// of its entity id.
				pi = sg == null ? null : sg.getProjectInfo();
			}
			list = new ArrayList(inputs);
		} else {
			list = new ArrayList<EZEntityID>();
			for (Object o : inputs) {
				// Inputs that are not EZObjectType, or that have no entity id, are dropped without
				// notice.
				if (!(o instanceof EZObjectType)) {
					continue;
				}
				EZObjectType in = (EZObjectType) o;
				EZEntityID id = in.getEntID();
				if (id == null) {
					continue;
				}
				list.add(id);
				// The project comes from the first kept input that provides one; later inputs are
				// assumed to be of the same project.
				if (pi == null) {
					pi = (ProjectInfo) in.getProperty("PROJECT_INFO");
					EZSourceProjectIDSg sg = id.getSegment(EZSourceProjectIDSg.class);
					if (sg != null) {
						// A ProjectInfo stored on the input wins over the segment's, but the name
						// is then taken from the segment.
						pi = pi == null ? sg.getProjectInfo() : pi;
						prjName = sg.getProjectName();
					}
				}
			}
		}
		// With no segment name, the name comes from the ProjectInfo; with neither, all three
		// values are null.
		if (prjName == null && pi != null) {
			prjName = pi.getName();
		}
		addContextValue("input_list", list);
		// Holds a single project name string, or null.
		addContextValue("input_project_names", prjName);
		addContextValue("PROJECT_INFO", pi);
	}

	/**
	 * Checks the prerequisites, lets the inputs filter (wizard) complete the context, then runs the job. A cancelled
	 * wizard stops the analysis.
	 */
	@Override
	public void execute() {
		if (!prerequisitesCheck()) {
			return;
		}
		// The project list is looked up only when absent; with no service registered it stays
		// unset.
		if (getContextValue("projects") == null) {
			IProjectsService service = ServiceUtils.getService(IProjectsService.class);
			if (service != null) {
				addContextValue("projects", service.getProjects());
			}
		}
		InputsFilter filter = getInputsFilter();
		// A filter returning false (wizard cancelled) ends the analysis before any job is made.
		if (filter != null && !filter.execute(this)) {
			L.debug("analysis {} stopped by its inputs filter", getClass().getSimpleName());
			return;
		}
		continueAnalysisForLocal();
	}

	/**
	 * Runs the analysis job on this machine.
	 */
	protected void continueAnalysisForLocal() {
		// A new id is made on every run, so each run schedules a separate job.
		getJob(makeID()).schedule();
	}

	/**
	 * @return false when the analysis must not run
	 */
	protected boolean prerequisitesCheck() {
		return true;
	}

	/**
	 * @return the filter (wizard) completing the inputs, or null to run without one
	 */
	protected InputsFilter getInputsFilter() {
		return null;
	}

	protected abstract AbstractAnalysisJob getJob(EZEntityID id);

	protected abstract EZEntityID makeID();

	protected abstract AnalysisType getAnalysisType();

	public abstract String getLabelType();

	/**
	 * Analyses of the same kind on the same inputs are equal; subclasses compare their settings too.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Exact class match, so a subclass instance never equals its parent's.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		AbstractAnalysis other = (AbstractAnalysis) obj;
		Object in1 = getContextValue("input_list");
		Object in2 = other.getContextValue("input_list");
		// Two analyses without inputs are equal.
		return in1 == null ? in2 == null : in1.equals(in2);
	}

	@Override
	public int hashCode() {
		// Hashes the class only, so it stays consistent with equals whatever settings subclasses
		// add to it.
		return getClass().hashCode();
	}
}
