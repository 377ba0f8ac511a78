/*
 * Variable-level impact graph analysis that reuses the program-level analysis but supplies its own
 * job, tab label and analysis type.
 */
package com.ez.graphs.viewer.callgraph.impact.varLvl;

import com.ez.graphs.viewer.callgraph.impact.prgLvl.ImpactPrgLevelGraphAnalysis;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.internal.analysis.AnalysisType;
import com.ez.internal.id.EZEntityID;
import com.ez.workspace.analysis.job.AbstractAnalysisJob;
import com.ez.workspace.model.EZWorkspace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpactVarLevelGraphAnalysis extends ImpactPrgLevelGraphAnalysis
{
  private static final Logger L = LoggerFactory.getLogger(ImpactVarLevelGraphAnalysis.class);
  private ImpactVarLevelGraphAnalysisJob job;
  
  public ImpactVarLevelGraphAnalysis() {

  }
  
  /**
   * Looks up the job in the workspace once, on the first call, and caches it, so later calls
   * ignore their id and return that same job. Each call still rebinds the job to this analysis.
   */
  @Override
  protected AbstractAnalysisJob getJob(EZEntityID id) {
    if (job == null) {
      EZWorkspace wk = EZWorkspace.getInstance();
      job = (ImpactVarLevelGraphAnalysisJob) wk.getJob(id, ImpactVarLevelGraphAnalysisJob.class);
    }
    job.setAnalysis(this);
    return job;
  }
  
  /**
   * Takes the label from the message bundle key "analysis.name".
   */
  @Override
  public String getLabelType() {
    return Messages.getString(ImpactVarLevelGraphAnalysis.class, "analysis.name");
  }

  @Override
  protected AnalysisType getAnalysisType() {
    return AnalysisType.EZSOURCE_GDB_IMPACT_GRAPH_ANALYSIS;
  }
}
