/*
 * Accepts screen inputs and projects for the mainframe project-or-program filter and rejects every
 * program input. A screen passes only when its screen ID segment carries a name. A project is
 * checked by verifySpecificCondition, which resolves a ProjectInfo and hands the database check to
 * checkDefinition.
 */
package com.ez.graphs.viewer.callgraph.wizard;

import com.ez.gdb.core.itf.IODBAdminService;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.analysis.config.inputs.EZSourceScreen;
import com.ez.internal.utils.ServiceUtils;
import com.ez.mainframe.filters.SingleMainframeProjectOrPrgsFilter;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.ez.workspace.model.segments.EZSourceScreenIDSg;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A filter for EZSourceScreens and ProjectInfos. Accepts screens that have a screen name and projects that
 * have a database (or a definition when no database service is available).
 */
public class SingleMainframeProjectOrScreenFilterOdb extends SingleMainframeProjectOrPrgsFilter {
  private static final Logger LOGGER = LoggerFactory.getLogger(SingleMainframeProjectOrScreenFilterOdb.class);

  @Override
  protected boolean checkDefinition(ProjectInfo pInfo) {
    // Starts from hasDefinition, but whenever ServiceUtils returns an IODBAdminService, the method
    // returns that service's hasDatabase result for the project name instead.
    var ok = pInfo.hasDefinition();
    var pName = pInfo.getName();
    var service = ServiceUtils.getService(IODBAdminService.class);
    if (service != null)
      ok = service.hasDatabase(pName);
    return ok;
  }

  @Override
  protected boolean isAcceptedResourceInput(Object inpObj) {
    var isScreen = inpObj instanceof EZSourceScreen;
    // A non-screen input falls through and returns false. For a screen, the segment's name
    // decides: for example, a screen whose name is null is rejected.
    if (isScreen) {
      var entity = ((EZObjectType) inpObj).getEntID();
      var sg = entity.getSegment(EZSourceScreenIDSg.class);
      if (sg.getScreenName() == null)
        return false;
    }
    return isScreen;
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
      // The PROJECT_INFO property is tried first, then the entity's project ID segment. If neither
      // gives a ProjectInfo, or the input is null, the result is false.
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
