/*
 * Accepts transaction inputs and projects for the mainframe project-or-program filter. A resource
 * input passes on its type alone, and a program input never passes. A project is checked through
 * verifySpecificCondition and checkDefinition.
 */
package com.ez.graphs.viewer.callgraph.wizard;

import com.ez.gdb.core.itf.IODBAdminService;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.analysis.config.inputs.EZSourceTransaction;
import com.ez.internal.utils.ServiceUtils;
import com.ez.mainframe.filters.SingleMainframeProjectOrPrgsFilter;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleMainframeProjectOrTranFilterOdb extends SingleMainframeProjectOrPrgsFilter {
  private static final Logger LOGGER = LoggerFactory.getLogger(SingleMainframeProjectOrTranFilterOdb.class);

  @Override
  protected boolean checkDefinition(ProjectInfo pInfo) {
    // When an IODBAdminService is available, the result is hasDatabase for the project name, which
    // overrides hasDefinition. Without the service, the definition flag stands.
    var ok = pInfo.hasDefinition();
    var pName = pInfo.getName();
    var service = ServiceUtils.getService(IODBAdminService.class);
    if (service != null)
      ok = service.hasDatabase(pName);
    return ok;
  }

  @Override
  protected boolean isAcceptedResourceInput(Object inpObj) {
    // Only the runtime type is checked, so any EZSourceTransaction is accepted with no segment
    // lookup.
    return inpObj instanceof EZSourceTransaction;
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
      // The ProjectInfo comes from the PROJECT_INFO property, or, failing that, from the entity's
      // project ID segment. A null input or a missing project leaves the result false.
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
