/*
 * Sets up a cross call graph analysis over source projects. It gets one job per analysis instance
 * from the workspace, using an ID built from this analysis. setInputs stores the chosen projects'
 * names and ProjectInfo objects as context values. equals compares the stored name sets and the
 * types of two analyses.
 */
package com.ez.graphs.viewer.callgraph.cross;

import com.ez.graphs.MainframeGraphAnalysis;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.internal.analysis.AnalysisType;
import com.ez.internal.analysis.config.inputs.EZSourceProjectInputType;
import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.filters.InputsFilter;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.AbstractAnalysis;
import com.ez.workspace.analysis.job.AbstractAnalysisJob;
import com.ez.workspace.model.EZWorkspace;
import com.ez.workspace.model.segments.AnalysisIDSegment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrossExtGraphAnalysis extends MainframeGraphAnalysis {

	public static final String COPYRIGHT =
            "\n\nLicensed Materials - Property of Example Corp\n5737-B16\n\u00a9 Copyright Example Corp. 2003, 2018.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	
	
		
	private static final Logger LOGGER = LoggerFactory.getLogger(CrossExtGraphAnalysis.class);

	
	/**
	 * Cached after the first getJob call and reused by later calls.
	 */
	protected CrossExtGraphJob job = null;


	// create the Job used to run the analysis
	protected AbstractAnalysisJob getJob(EZEntityID id) {
		// The workspace is asked for a job only the first time; the id passed on later calls is
		// not used.
		if (job == null) {
			EZWorkspace workspace = EZWorkspace.getInstance();
			
			job = (CrossExtGraphJob)workspace.getJob(id, CrossExtGraphJob.class);
		}
		
		// set the parameters for the job
		job.setAnalysis(this);		
		return job;
	}

	// make unique id for the future job
	protected EZEntityID makeID() {
		EZEntityID id = new EZEntityID();
		// The ID has a single segment built from this analysis.
		AnalysisIDSegment segment = new AnalysisIDSegment(this);
		id.addSegment(segment);
		return id;
	}

	@Override
	public void setInputs(List inputs) {
		// With null inputs, the context values are left as they were.
		if (inputs != null) {
			List<ProjectInfo> list = new ArrayList<ProjectInfo>();
			// A set, so two inputs with the same name count once here, while the list still keeps
			// both ProjectInfo entries.
			Set<String> prjNames = new HashSet<String>();
			
			String prjName = null;
			for (Object inpObj : inputs) {
				// Inputs of any other type are skipped.
				if (inpObj instanceof EZSourceProjectInputType) {
					prjName = ((EZSourceProjectInputType)inpObj).getName();
					prjNames.add(prjName);
					ProjectInfo pi = (ProjectInfo)((EZSourceProjectInputType)inpObj).getProperty("PROJECT_INFO");
					list.add(pi);					
				}
			}
			addContextValue("input_project_names", prjNames);
			addContextValue("input_list", list);
		}
	}

	public String getLabelType() {
		return Messages.getString(CrossExtGraphAnalysis.class, "properties.labelType");  //$NON-NLS-1$
	}

	protected AnalysisType getAnalysisType() {
		return AnalysisType.EZSOURCE_GDB_CROSS_CALLGRAPH_ANALYSIS;
	}

	protected InputsFilter getInputsFilter() {		
		getContextListValue("input_list");
		
		return null;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean ret = super.equals(obj);
		if (ret) {
			// we have to compare even more
			AbstractAnalysis other = (AbstractAnalysis) obj;
			
			Set inputs1 = getContextSetValue("input_project_names");
			Set inputs2 = other.getContextSetValue("input_project_names");
	
			// Set equality ignores order, so inputs A,B and B,A make equal analyses if the
			// superclass check also passes.
			ret = type.equals(other.getType()) && inputs1.equals(inputs2);
		}
		return ret;
	}
	
	
}
