/*
 * Decides which inputs a mainframe project-or-program filter accepts when only job inputs and
 * projects count. A job input passes unless its job segment marks it deleted, and a program input
 * never passes. A project is checked by verifySpecificCondition, which finds its ProjectInfo and
 * passes it to checkDefinition.
 */
package com.ez.graphs.viewer.callgraph.wizard;

import com.ez.gdb.core.itf.IODBAdminService;
import com.ez.internal.analysis.config.inputs.EZJobInputType;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.utils.ServiceUtils;
import com.ez.mainframe.filters.SingleMainframeProjectOrPrgsFilter;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.model.segments.EZSourceJobIDSg;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleMainframeProjectOrJCLFilterOdb extends SingleMainframeProjectOrPrgsFilter {
  private static final Logger LOGGER = LoggerFactory.getLogger(SingleMainframeProjectOrJCLFilterOdb.class);

  @Override
  protected boolean checkDefinition(ProjectInfo pInfo) {
    // The definition flag is only a fallback. When an IODBAdminService is registered, its
    // hasDatabase answer replaces the flag, so a defined project with no database yields false.
    var ok = pInfo.hasDefinition();
    var pName = pInfo.getName();
    var service = ServiceUtils.getService(IODBAdminService.class);
    if (service != null)
      ok = service.hasDatabase(pName);
    return ok;
  }

  @Override
  protected boolean isAcceptedResourceInput(Object inpObj) {
    var ret = false;
    if (inpObj instanceof EZJobInputType) {
      EZJobInputType jobInpt = (EZJobInputType) inpObj;
      var jobSg = jobInpt.getEntID().getSegment(EZSourceJobIDSg.class);
      // A job input with no job segment is accepted. Only a segment that is present and flagged
      // deleted rejects the input.
      ret = (jobSg != null) ? !jobSg.isDeleted() : true;
    }
    return ret;
  }

  @Override
  protected boolean isAcceptedPrgInput(Object inpObj, Collection inputs) {
    // not accepted program
    return false;
  }

  @Override
  protected boolean verifySpecificCondition(EZObjectType inpObj) {
    var ret = false;
    if (inpObj != null) {
      // The stored PROJECT_INFO property is used first, and the entity's project ID segment is
      // consulted only when that property is absent. A null input, or no project info from either
      // source, gives false.
      var pInfo = (ProjectInfo) inpObj.getProperty("PROJECT_INFO");
      if (pInfo == null) {
        var entity = inpObj.getEntID();
        if (entity != null) {
          var prjIdSg = entity.getSegment(EZSourceProjectIDSg.class);
          if (prjIdSg != null)
            pInfo = prjIdSg.getProjectInfo();
        }
      }

      if (pInfo != null) {
        ret = checkDefinition(pInfo);
      }
    }
    return ret;
  }
}
