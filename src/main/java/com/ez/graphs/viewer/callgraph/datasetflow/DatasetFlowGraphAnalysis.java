/*
 * Defines the dataset flow graph analysis, its identity and inputs. makeID builds an id from a
 * single analysis segment, and getJob fetches the matching workspace job lazily. setInputs turns
 * either a project selection or dataset selections into context values such as "input_list",
 * "selected resources", "input_project_names", "env" and "PROJECT_INFO". getInputsFilter chooses
 * the wizard filter from the shape of "input_list". equals extends the base comparison with
 * direction, limit, threshold and excluded datasets.
 */
package com.ez.graphs.viewer.callgraph.datasetflow;

import com.ez.gdb.core.utils.ConnectionUtils;
import com.ez.graphs.MainframeGraphAnalysis;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.odb.datasetflow.DatasetFlowInputsFilter;
import com.ez.graphs.viewer.odb.datasetflow.DatasetFlowSettingsFilter;
import com.ez.internal.analysis.AnalysisType;
import com.ez.internal.analysis.config.inputs.EZSourceDataset;
import com.ez.internal.analysis.config.inputs.EZSourceProjectInputType;
import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.filters.InputsFilter;
import com.ez.mainframe.model.Direction;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.mainframe.model.dataset.MultipleVSAMInput;
import com.ez.mainframe.model.dataset.VSAMInput;
import com.ez.workspace.analysis.AbstractAnalysis;
import com.ez.workspace.analysis.job.AbstractAnalysisJob;
import com.ez.workspace.model.EZWorkspace;
import com.ez.workspace.model.segments.AnalysisIDSegment;
import com.ez.workspace.model.segments.EZSourceDatasetIDSg;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Dataset flow graph analysis
 *
 */
public class DatasetFlowGraphAnalysis extends MainframeGraphAnalysis {
  
  public static final String COPYRIGHT = "\n"
                                         + "\nLicensed Materials - Property of Acme Software"
                                         + "\n5737-B16"
                                         + "\n© Copyright Acme Software 2003, 2016."
                                         + "\nUS Government Users Restricted Rights - Use, duplication or disclosure"
                                         + "\nrestricted by GSA ADP Schedule Contract with Acme Software."
                                         + "\n"
                                         + "\n";

  /**
   * Job instance
   */
  protected DatasetFlowGraphJob job       = null;

  protected AnalysisType getAnalysisType() {
    return AnalysisType.EZSOURCE_GDB_DATASETFLOW_GRAPH_ANALYSIS;
  }

  protected EZEntityID makeID() {
    EZEntityID id = new EZEntityID();
    AnalysisIDSegment sg = new AnalysisIDSegment(this);
    id.addSegment(sg);
    return id;
  }

  /**
   * @return a job usable for this analysis
   */
  protected AbstractAnalysisJob getJob(EZEntityID id) {
    // The job is looked up once and cached, but it is rebound to this analysis on every call.
    if (job == null) {
      EZWorkspace wk = EZWorkspace.getInstance();
      job = (DatasetFlowGraphJob) wk.getJob(id, DatasetFlowGraphJob.class);
    }
    job.setAnalysis(this);
    return job;
  }

  /**
   * Set the inputs of the analysis. The inputs vary according to the type of the analysis.
   * Each analysis accepts a specific list of inputs (not always generic ones).
   * The inputs are added to the context of this analysis.
   * 
   * @param inputs The inputs of the selected elements
   */
  public void setInputs(List inputs) {
    List list = new ArrayList();
    if(inputs != null) {
      String prjName = null;
      ProjectInfo pi = null;
      List<VSAMInput> selectedInputs = new ArrayList<VSAMInput>();
      for (Object inpObj : inputs) {
        // A project input stores the whole inputs list at once and takes the name and info from
        // it; continue skips dataset handling, and any other element is cast to EZSourceDataset.
        if(inpObj instanceof EZSourceProjectInputType) {
          prjName = ((EZSourceProjectInputType) inpObj).getName();
          addContextValue("input_list", inputs); //$NON-NLS-1$
          pi = (ProjectInfo) ((EZSourceProjectInputType) inpObj).getProperty("PROJECT_INFO");
         continue;
        }
        EZSourceDataset lib = (EZSourceDataset) inpObj;
        final EZEntityID entity = lib.getEntID();
        // Keeps first-seen order and drops equal entity ids.
        if(!list.contains(entity)) {
          list.add(entity);
        }
        
        EZSourceDatasetIDSg sg = entity.getSegment(EZSourceDatasetIDSg.class);
        MultipleVSAMInput inp = new MultipleVSAMInput(sg.getDatasetName(), sg.getDatasetMemberName(), sg.getDatasetId(), sg.getGenerationNumber());
        inp.setIncomplete(sg.isIncompleteSegment());
        // Duplicates are detected with the inputs' equals, so two datasets with the same segment
        // values are added once.
        if (!selectedInputs.contains(inp))
        {
          selectedInputs.add(inp);
        }

        final EZSourceProjectIDSg prjSg = entity.getSegment(EZSourceProjectIDSg.class);
        // A dataset only supplies the project when none is set yet, while a project input always
        // overwrites it; for example, with dataset of P1 then project P2 the name ends as P2, and
        // with project P2 then dataset of P1 it stays P2.
        if(prjName == null) {
          prjName = prjSg.getProjectName();
        }

        if(pi == null) {
          pi = prjSg.getProjectInfo();
        }
      }

      // With any datasets present, the list of dataset ids replaces an "input_list" that a project
      // input stored earlier.
      if (!list.isEmpty()) {
        addContextValue("input_list", list);//$NON-NLS-1$
        addContextValue("selected resources", selectedInputs);//$NON-NLS-1$
      }
      
      // Written even when no project name was found, for example for an empty inputs list.
      addContextValue("input_project_names", prjName);//$NON-NLS-1$
      addContextValue("env", ConnectionUtils.getODBSettings(prjName));//$NON-NLS-1$
      addContextValue("PROJECT_INFO", pi);
    }
  }

  protected InputsFilter getInputsFilter() {
    InputsFilter iFilter = null;

    final List inputs = getContextListValue("input_list");
    // Only a list holding exactly one project input selects the project filter; an empty or
    // dataset list selects the settings filter.
    if(inputs.size() == 1 && inputs.get(0) instanceof EZSourceProjectInputType) {
      // use project selection
      iFilter = new DatasetFlowInputsFilter();
    } else {
      // use dataset selection
      iFilter = new DatasetFlowSettingsFilter();
    }
    return iFilter;
  }


  /**
   * Overridden in order to compare also the direction, the limitation and the excluded datasets
   */
  @Override
  public boolean equals(Object obj) {
    // The extra checks run only when the base comparison already matched, which the cast to
    // AbstractAnalysis relies on.
    boolean ret = super.equals(obj);
    if(ret) {
      final AbstractAnalysis other = (AbstractAnalysis)obj;
      final Direction cgDirection = (Direction) this.getContextValue("directed");
      final Direction otherDirection = (Direction) other.getContextValue("directed");
      if(!cgDirection.equals(otherDirection)) {
        ret = false;
      }
      if(ret) {
        Boolean isLimited1 = (Boolean) this.getContextValue("datesetflow is limited");
        // A missing limit flag counts as false, so null and FALSE compare equal.
        isLimited1 = isLimited1 == null ? Boolean.FALSE : isLimited1;
        Boolean isLimited2 = (Boolean) other.getContextValue("datesetflow is limited");
        isLimited2 = isLimited2 == null ? Boolean.FALSE : isLimited2;
        if(!isLimited1.equals(isLimited2)) {
          ret = false;
        }
        // Thresholds matter only when both are limited; two unlimited analyses with thresholds 5
        // and 10 still compare equal.
        if(ret && isLimited1) {
          final Integer cgLimitation1 = (Integer) this.getContextValue("datasetflow threshold");
          final Integer cgLimitation2 = (Integer) other.getContextValue("datasetflow threshold");
          if(cgLimitation1.intValue() != cgLimitation2.intValue()) {
            ret = false;
          }
        }
        if(ret) {
          @SuppressWarnings("unchecked")
          final List<String> excluded1 = (List<String>) this.getContextValue("excluded datasets");
          @SuppressWarnings("unchecked")
          final List<String> excluded2 = (List<String>) other.getContextValue("excluded datasets");
          // Excluded lists must match in order; both null are equal, but null and an empty list
          // are not.
          if(excluded1 != null) {
            ret = excluded1.equals(excluded2);
          } else {
            ret = excluded2 == null;
          }
        }
      }
    }
    return ret;
  }

  @Override
  public String getLabelType() {
    return Messages.getString(DatasetFlowGraphAnalysis.class, "properties.labelType");
  }
}
