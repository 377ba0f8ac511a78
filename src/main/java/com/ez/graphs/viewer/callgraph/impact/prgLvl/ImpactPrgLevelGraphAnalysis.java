/*
 * Describes the impact program-level graph analysis: it builds its ID, reports its type and label,
 * and turns its single input into named context values. setInputs copies the input's properties,
 * the project info, and the non-empty segment list into the context. The analysis job later reads
 * these values, for example "input_list". getJob looks the job up in the workspace once, caches
 * it, and binds it to this analysis on every call.
 */
package com.ez.graphs.viewer.callgraph.impact.prgLvl;

import com.ez.graphs.MainframeGraphAnalysis;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.internal.analysis.AnalysisType;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.id.EZEntityID;
import com.ez.internal.id.EZSegment;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.analysis.job.AbstractAnalysisJob;
import com.ez.workspace.model.EZWorkspace;
import com.ez.workspace.model.segments.AnalysisIDSegment;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the type our analysis is responsible with
 * 
 *
 */
public class ImpactPrgLevelGraphAnalysis extends MainframeGraphAnalysis
{

  private static final Logger L = LoggerFactory.getLogger(ImpactPrgLevelGraphAnalysis.class);

  private ImpactPrgLevelGraphAnalysisJob job; // the analysis job

  /**
   * The workspace lookup runs only while the cached job is null. setAnalysis still runs on every
   * call, so the returned job always points at this instance.
   */
  protected AbstractAnalysisJob getJob(EZEntityID id)
  {
    if (job == null)
    {
      EZWorkspace wk = EZWorkspace.getInstance();
      job = (ImpactPrgLevelGraphAnalysisJob) wk.getJob(id, ImpactPrgLevelGraphAnalysisJob.class);
    }
    job.setAnalysis(this);
    return job;
  }

  /**
   * get type of graph
   */
  public String getLabelType()
  {
    return Messages.getString(ImpactPrgLevelGraphAnalysis.class, "impact.graph");
  }

  /**
   * Template method implementation for creating analysis ID
   * 
   * @return object ID
   */
  protected EZEntityID makeID()
  {
    // The ID holds one segment, an AnalysisIDSegment built from this analysis.
    EZEntityID id = new EZEntityID();
    AnalysisIDSegment sg = new AnalysisIDSegment(this);
    id.addSegment(sg);
    return id;
  }

  /**
   * Return analysis type.
   */
  protected AnalysisType getAnalysisType()
  {
    return AnalysisType.EZSOURCE_GDB_IMPACT_GRAPH_ANALYSIS;
  }

  @Override
  public void setInputs(List inputs)
  {
    // Anything other than exactly one input only logs a warning and leaves the context unchanged.
    if (inputs == null || inputs.size() != 1)
    {
      L.warn("Wrong input for Impact process level analysis");
    }
    else
    {
      EZObjectType inpObj = (EZObjectType) inputs.get(0);
      EZEntityID entity = inpObj.getEntID();

      // Input property "impact analysis name" is stored under the key "inputs name string", which
      // the job's tab text and tooltip read. The other properties keep their own keys.
      addContextValue("inputs name string", inpObj.getProperty("impact analysis name"));
      addContextValue("forward_key", inpObj.getProperty("forward_key"));
      addContextValue("env", inpObj.getProperty("env"));
      addContextValue("impact graph", inpObj.getProperty("impact graph"));
      addContextValue("ig folder", inpObj.getProperty("ig folder"));
      addContextValue("disk_count", inpObj.getProperty("disk_count"));

      List<EZSegment> list = (List) inpObj.getProperty("processAnalysisInfo");
      String prjName = null;
      // Without an entity, no PROJECT_INFO is stored, yet "input_project_names" is still added
      // with a null name.
      if (entity != null)
      {
        ProjectInfo pi = ((EZSourceProjectIDSg) entity.getSegment(EZSourceProjectIDSg.class)).getProjectInfo();
        addContextValue("PROJECT_INFO", pi);
        prjName = pi.getName();
      }

      // An empty segment list adds no "input_list" entry at all.
      if (!list.isEmpty())
      {
        addContextValue("input_list", list);
      }
      addContextValue("input_project_names", prjName);
    }
  }

}
