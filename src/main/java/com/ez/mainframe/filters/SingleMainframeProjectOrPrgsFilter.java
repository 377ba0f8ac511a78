/*
 * Decides whether an analysis can run on a selection of inputs. The selection passes either as one
 * project input on its own, or as inputs that are not projects, where each is an accepted resource
 * type or an allowed program and all share the same project. Each input's project must also have a
 * definition, read from the input's PROJECT_INFO property or from its project segment.
 * setParameters fills the accepted resource classes and the program flags. Until it runs, no
 * resource type is accepted and any number of programs passes.
 */
package com.ez.mainframe.filters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.analysis.config.inputs.EZSourceProgram;
import com.ez.internal.analysis.config.inputs.EZSourceProjectInputType;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.filters.EZInputParamFilter;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;

/**
 * Offers an analysis for one mainframe project alone, or for programs and accepted resources of one project.
 * Parameters: "resources" (accepted resource input types, comma separated), "programs" (false: no program inputs),
 * "singlePrg" (true: a single program only).
 */
public class SingleMainframeProjectOrPrgsFilter implements EZInputParamFilter {

	private static final Logger L = LoggerFactory.getLogger(SingleMainframeProjectOrPrgsFilter.class);

	private final List<Class<?>> resourceTypes = new ArrayList<>();
	private boolean programs = true;
	private boolean singlePrg = false;

	@SuppressWarnings("rawtypes")
	@Override
	public boolean checkAnalysisAvailability(Collection inputs) {
		if (inputs == null || inputs.isEmpty()) {
			return false;
		}
		Object first = inputs.iterator().next();
		// A project input passes only when it is the whole selection; a project mixed with other
		// inputs is rejected by the first check in the loop.
		if (inputs.size() == 1 && first instanceof EZSourceProjectInputType) {
			return verifySpecificCondition((EZObjectType) first);
		}
		String prjName = null;
		for (Object o : inputs) {
			if (!(o instanceof EZObjectType) || o instanceof EZSourceProjectInputType) {
				return false;
			}
			if (!isAcceptedResourceInput(o) && !isAcceptedPrgInput(o, inputs)) {
				return false;
			}
			if (!verifySpecificCondition((EZObjectType) o)) {
				return false;
			}
			EZObjectType in = (EZObjectType) o;
			// Inputs without an entity ID or project segment have no name and are not compared.
			// The first name found becomes the reference, so inputs from A, none and B fail when B
			// is reached.
			EZSourceProjectIDSg sg = in.getEntID() == null ? null : in.getEntID().getSegment(EZSourceProjectIDSg.class);
			String name = sg == null ? null : sg.getProjectName();
			if (prjName != null && name != null && !prjName.equals(name)) {
				return false;
			}
			prjName = prjName == null ? name : prjName;
		}
		return true;
	}

	@Override
	public void setParameters(Properties parameters) {
		if (parameters == null) {
			return;
		}
		// A blank entry, such as the middle of "a,,b", is skipped. A class name that cannot be
		// loaded is logged and skipped, so the other types in the list still work.
		for (String t : parameters.getProperty("resources", "").split(",")) {
			if (!t.isBlank()) {
				try {
					resourceTypes.add(Class.forName(t.trim()));
				} catch (ClassNotFoundException e) {
					L.error("unknown resource input type {}", t, e);
				}
			}
		}
		programs = Boolean.parseBoolean(parameters.getProperty("programs", "true"));
		singlePrg = Boolean.parseBoolean(parameters.getProperty("singlePrg", "false"));
	}

	/**
	 * @return whether the project can be analysed
	 */
	protected boolean checkDefinition(ProjectInfo pInfo) {
		return pInfo.hasDefinition();
	}

	protected boolean isAcceptedResourceInput(Object inpObj) {
		return resourceTypes.stream().anyMatch(t -> t.isInstance(inpObj));
	}

	@SuppressWarnings("rawtypes")
	protected boolean isAcceptedPrgInput(Object inpObj, Collection inputs) {
		boolean isPrg = inpObj instanceof EZSourceProgram;
		// With singlePrg set, a program passes only when it is the sole input, so two programs are
		// both rejected.
		return programs && isPrg && (!singlePrg || inputs.size() == 1);
	}

	/**
	 * @return whether the input's project (its PROJECT_INFO property or its project segment) can be analysed
	 */
	protected boolean verifySpecificCondition(EZObjectType inpObj) {
		if (inpObj == null) {
			return false;
		}
		// The cast requires that PROJECT_INFO, when present, holds a ProjectInfo; the project
		// segment is asked only when the property is absent.
		ProjectInfo pInfo = (ProjectInfo) inpObj.getProperty("PROJECT_INFO");
		if (pInfo == null && inpObj.getEntID() != null) {
			EZSourceProjectIDSg sg = inpObj.getEntID().getSegment(EZSourceProjectIDSg.class);
			pInfo = sg == null ? null : sg.getProjectInfo();
		}
		return pInfo != null && checkDefinition(pInfo);
	}
}
