/*
 * Configures a call-graph input wizard for job, program, screen or transaction analyses and turns
 * the user's choices into entity ids for the analysis. getWizard builds a selection page whose
 * labels and resource collector depend on analysisType. It then adds either a test path page or,
 * for program call graphs only, a second page for child programs. processWizardData later reads
 * the lists those pages stored under property names, so the names set on the pages and the names
 * read back must stay identical. It publishes the result as "input_list" and "selected path" in
 * the analysis context, and getWizardDialog supplies the dialog that hosts the wizard.
 */
package com.ez.graphs.viewer.callgraph.programcallgraph;

import com.ez.common.model.BaseResourceInput;
import com.ez.gdb.core.collectors.ODBProgramCollector;
import com.ez.gdb.core.collectors.ODBProgramProxyCollector;
import com.ez.gdb.core.ui.ODBCallGraphWizardDialog;
import com.ez.gdb.core.ui.ODBCallgraphWizard;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.odb.analysis.collectors.ODBJobCollector;
import com.ez.graphs.viewer.odb.analysis.collectors.ODBScreenCollector;
import com.ez.graphs.viewer.odb.analysis.collectors.ODBTransactionCollector;
import com.ez.graphs.viewer.odb.analysis.collectors.TransactionInput;
import com.ez.internal.analysis.AnalysisType;
import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.gui.filters.AbstractProjectInputsFilter;
import com.ez.mainframe.gui.wizard.InputsWithSettingsPage;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.report.application.model.BaseMainframeResource4GUI;
import com.ez.report.application.model.JobInput;
import com.ez.report.application.model.ProgramInput;
import com.ez.report.application.model.ScreenInput;
import com.ez.report.application.ui.wizard.PrepareReportWizard;
import com.ez.report.application.ui.wizard.ReportWizardDialog;
import com.ez.report.application.ui.wizard.SelectPathPage;
import com.ez.report.application.ui.wizard.SelectProgramsPage;
import com.ez.workspace.analysis.AbstractAnalysis;
import com.ez.workspace.model.segments.EZSourceAAUTOJobIDSg;
import com.ez.workspace.model.segments.EZSourceJobIDSg;
import com.ez.workspace.model.segments.EZSourceProgramIDSg;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.ez.workspace.model.segments.EZSourceScreenIDSg;
import com.ez.workspace.model.segments.EZSourceTransactionIDSg;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * Program Call Graph analysis inputs panel filter
 * 
 */
public class ProgramCallGraphInputsFilter extends AbstractProjectInputsFilter {

   public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n" //$NON-NLS-1$
         + "5737-B16\n" //$NON-NLS-1$
         + "\u00A9 Copyright IBM Corp. 2003, 2016.\n" //$NON-NLS-1$
         + "US Government Users Restricted Rights - Use, duplication or disclosure\n" //$NON-NLS-1$
         + "restricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$

   /**
    * Property key set as the child page's available-list name and read back in processWizardData
    * to hand every available child to checkAndAdd.
    */
   private static final String AVAILABLE_CHILDREN_RESOURCES = "AVAILABLE_CHILDREN_RESOURCES"; //$NON-NLS-1$
   public static final String SCREENS_FOR_CALLGRAPH_PAGE_NAME = "screens for callgraph page";
   public static final String TRANSACTIONS_FOR_CALLGRAPH_PAGE_NAME = "transactions for callgraph page";

   private ProjectInfo prjInfo;
   private AnalysisType analysisType;
   private String wizardName;
   private String pageDescription;
   /**
    * Starts true and only the five-argument constructor changes it; it is passed as the last
    * argument to the first wizard page.
    */
   private boolean withResourceOption = true;

   /**
    * @param prjInfo
    * @param analysisType
    * @param wizardName
    * @param pageDescription a short description of inputs, to be used on analysis wizard page; when null a default one is used
    */
   public ProgramCallGraphInputsFilter(ProjectInfo prjInfo, AnalysisType analysisType, String wizardName, String pageDescription) {
      this.prjInfo = prjInfo;
      this.analysisType = analysisType;
      this.wizardName = wizardName;
      // A null description falls back to the localized "page.description" text, so the page
      // description is set from a localized default rather than from null.
      if (pageDescription == null)
         this.pageDescription = Messages.getString(ProgramCallGraphInputsFilter.class, "page.description");
      else
         this.pageDescription = pageDescription;
   }

   public ProgramCallGraphInputsFilter(ProjectInfo prjInfo, AnalysisType analysisType, String wizardName, String pageDescription,
         boolean withResourceOption) {
      // The delegated constructor runs first and leaves the flag at its default, so it must be
      // overwritten afterwards.
      this(prjInfo, analysisType, wizardName, pageDescription);
      this.withResourceOption = withResourceOption;
   }

   /**
    * Provides the wizard instance used to select the analysis inputs
    * 
    * @see com.ez.mainframe.gui.filters.AbstractProjectInputsFilter#getWizard()
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   @Override
   protected PrepareReportWizard getWizard() {

      ODBCallgraphWizard wizard = new ODBCallgraphWizard();

      // Job call graphs get a page without the show-direction option, while every other analysis
      // type gets one.
      boolean hasShowDirection = !analysisType.equals(AnalysisType.EZSOURCE_GDB_JOB_CALLGRAPH_ANALYSIS);
      InputsWithSettingsPage selectProgramsPage = new InputsWithSettingsPage("programs for callgraph page", hasShowDirection, true,
            withResourceOption);
      selectProgramsPage.setTitle(Messages.getString(ProgramCallGraphInputsFilter.class, "page.title"));
      // The program case only sets a collector and keeps the page's default labels, and any
      // unlisted type falls to default with neither labels nor collector set here.
      switch (analysisType) {
      case EZSOURCE_GDB_JOB_CALLGRAPH_ANALYSIS:
         selectProgramsPage.setLeftGroupLabel(Messages.getString(ProgramCallGraphInputsFilter.class, "av.jobs.type"));
         selectProgramsPage.setRightGroupLabel(Messages.getString(ProgramCallGraphInputsFilter.class, "sel.jobs.type"));
         selectProgramsPage.setResourcesCollector(new ODBJobCollector());
         selectProgramsPage.setDirectionGroupText(Messages.getString(ProgramCallGraphInputsFilter.class, "call.jobs.limit"));
         break;

      case EZSOURCE_GDB_PROGRAM_CALLGRAPH_ANALYSIS:
         selectProgramsPage.setResourcesCollector(new ODBProgramProxyCollector());
         break;
      case EZSOURCE_GDB_SCREEN_CALLGRAPH_ANALYSIS:
         selectProgramsPage.setLeftGroupLabel(Messages.getString(ProgramCallGraphInputsFilter.class, "av.screens.type"));
         selectProgramsPage.setRightGroupLabel(Messages.getString(ProgramCallGraphInputsFilter.class, "sel.screens.type"));
         selectProgramsPage.setResourcesCollector(new ODBScreenCollector());
         break;
      case EZSOURCE_GDB_TRANSACTION_CALLGRAPH_ANALYSIS:
         selectProgramsPage.setLeftGroupLabel(Messages.getString(ProgramCallGraphInputsFilter.class, "av.transactions.type"));
         selectProgramsPage.setRightGroupLabel(Messages.getString(ProgramCallGraphInputsFilter.class, "sel.transactions.type"));
         selectProgramsPage.setResourcesCollector(new ODBTransactionCollector());
         break;
      default:
         break;
      }
      selectProgramsPage.setDescription(pageDescription);
      selectProgramsPage.setErrMsgNoResource(Messages.getString(ProgramCallGraphInputsFilter.class, "err.message"));

      wizard.addPage(selectProgramsPage);
      // When the "test" system property exists, a path page replaces the child page even for
      // program call graphs, so "selected ass resources" is never filled. The null check on the
      // child list in processWizardData covers that case.
      if (System.getProperty("test") != null) {
         wizard.addPage(new SelectPathPage("tests page"));

      } else if (AnalysisType.EZSOURCE_GDB_PROGRAM_CALLGRAPH_ANALYSIS.equals(analysisType)) {
         // The raw constructor is why getWizard suppresses unchecked and rawtypes warnings. The
         // selected and available property names set next are the keys processWizardData reads.
         SelectProgramsPage<BaseMainframeResource4GUI> selectAssemblerPage = new SelectProgramsPage("children_page", true, false);
         selectAssemblerPage.setSelectedPropName("selected ass resources");
         selectAssemblerPage.setAvailablePropName(AVAILABLE_CHILDREN_RESOURCES);
         selectAssemblerPage.setTitle(Messages.getString(ProgramCallGraphInputsFilter.class, "ass.page.title"));
         selectAssemblerPage.setDescription(Messages.getString(ProgramCallGraphInputsFilter.class, "ass.page.description"));
         selectAssemblerPage.setLeftGroupLabel(Messages.getString(ProgramCallGraphInputsFilter.class, "av.assembler.type"));
         selectAssemblerPage.setRightGroupLabel(Messages.getString(ProgramCallGraphInputsFilter.class, "sel.assembler.type"));
         selectAssemblerPage.setErrMsgNoResource(Messages.getString(ProgramCallGraphInputsFilter.class, "err.message"));
         selectAssemblerPage.setResourcesCollector(new ODBProgramCollector());
         wizard.addPage(selectAssemblerPage);
      }

      wizard.setWindowTitle(wizardName);
      return wizard;
   }

   /**
    * Builds the entity id list from the resources selected in the wizard and stores it, together with the selected path,
    * in the analysis context.
    * 
    * @see com.ez.mainframe.gui.filters.AbstractProjectInputsFilter#processWizardData(PrepareReportWizard, AbstractAnalysis)
    */
   @Override
   protected void processWizardData(PrepareReportWizard wizard, AbstractAnalysis analysis) throws Exception {
      
      // Key must equal the selected-property name given to the child page. It is null-checked
      // later because the child page exists only for program analyses outside test mode.
      List<BaseMainframeResource4GUI> assChilden = wizard.getList("selected ass resources");
      // Iterated without a null check, so the first page must always have stored this list.
      List<BaseMainframeResource4GUI> selObjs = wizard.getList("selected resources");
      List<EZEntityID> list = new ArrayList<>();
      EZSourceProjectIDSg prjIdSg = new EZSourceProjectIDSg(prjInfo);

      // Passed unchanged to checkAndAdd together with the chosen children for each selected
      // program.
      List<BaseMainframeResource4GUI> allChildren = wizard.getList(AVAILABLE_CHILDREN_RESOURCES);

      // Each selection becomes one entity whose first segment is the project. Inputs of any type
      // other than the four handled are skipped without error.
      for (BaseMainframeResource4GUI input4GUI : selObjs) {
         BaseResourceInput input = input4GUI.getObject();

         if (input instanceof ProgramInput) {
            ProgramInput pi = (ProgramInput) input;
            // Inherited helper that gets the program plus the chosen and available children. A
            // null result means this program yields no entity.
            EZSourceProgramIDSg prgIdSg = checkAndAdd(pi, assChilden, allChildren);
            if (prgIdSg != null) {
               EZEntityID entity = new EZEntityID();
               entity.addSegment(prjIdSg);
               entity.addSegment(prgIdSg);
               list.add(entity);
            }
         } else if (input instanceof JobInput) {
            JobInput ji = (JobInput) input;
            EZEntityID entity = new EZEntityID();
            entity.addSegment(prjIdSg);
            // Job entities carry three segments: project, the job segment built from name, id, the
            // fixed value 22 and member name, then an AAUTO job segment from the job name.
            EZSourceJobIDSg jobIdSg = new EZSourceJobIDSg(ji.getJobName(), ji.getJobID(), Integer.valueOf(22), ji.getMemberName());
            entity.addSegment(jobIdSg);
            entity.addSegment(new EZSourceAAUTOJobIDSg(ji.getJobName(), null));
            list.add(entity);

         } else if (input instanceof ScreenInput) {
            ScreenInput si = (ScreenInput) input;
            EZEntityID entity = new EZEntityID();
            entity.addSegment(prjIdSg);
            EZSourceScreenIDSg screenIdSg = null;
            // The third constructor argument is left null. The map set, screen type and stored
            // record id all come from the selected screen.
            screenIdSg = new EZSourceScreenIDSg(si.getScreenName(), si.getMapSet(), null, si.getType(), si.getOdbRID());
            entity.addSegment(screenIdSg);
            list.add(entity);

         } else if (input instanceof TransactionInput) {
            TransactionInput ti = (TransactionInput) input;
            EZEntityID entity = new EZEntityID();
            entity.addSegment(prjIdSg);
            EZSourceTransactionIDSg tranIdSg = new EZSourceTransactionIDSg(ti.getName());
            // The transaction type code is set after construction because the constructor takes
            // only the name.
            tranIdSg.setTransactionType(ti.getTypeCode());
            entity.addSegment(tranIdSg);
            list.add(entity);
         }
      }

      // Chosen child programs are appended after all primary selections, each as its own
      // two-segment entity. The cast assumes every child is a ProgramInput, and any other type
      // would throw ClassCastException.
      if (assChilden != null)
         for (BaseMainframeResource4GUI assChild4GUI : assChilden) {
            ProgramInput assChild = (ProgramInput) assChild4GUI.getObject();
            EZEntityID entity = new EZEntityID();
            entity.addSegment(prjIdSg);
            // The fourth argument is always true for children. The record id and ancestor name and
            // id are copied onto the segment afterwards.
            EZSourceProgramIDSg prgIdSg = new EZSourceProgramIDSg(assChild.getName(), assChild.getProgramID(), assChild.getTypeCode(),
                  Boolean.valueOf(true));
            prgIdSg.setOdbRID(assChild.getOdbRID());
            prgIdSg.setAncestorName(assChild.getAncestorName());
            prgIdSg.setAncestorId(assChild.getAncestorDBId());
            entity.addSegment(prgIdSg);
            list.add(entity);
         }

      // The analysis reads its inputs under these two context keys, so renaming either key breaks
      // that lookup.
      analysis.addContextValue("input_list", list);
      analysis.addContextValue("selected path", wizard.getSelectedPath());

   }

   /**
    * Uses the call graph wizard dialog
    */
   protected ReportWizardDialog getWizardDialog(final PrepareReportWizard wiz, final Shell shell) {
      // Overrides the default dialog so the call graph wizard runs inside ODBCallGraphWizardDialog
      // with the given shell.
      return new ODBCallGraphWizardDialog(shell, wiz);
   }
}
