/*
 * Lets the user pick programs for a program flow analysis through a wizard, then turns the
 * selection into entity IDs stored in the analysis context. getWizard builds a wizard with a
 * single-selection page fed by a program collector, plus a path page when the test system property
 * is set. processWizardData later reads that wizard's results by key. Each selected program
 * becomes an entity ID of a project segment followed by a program segment, while entries with type
 * codes 8 or 13 are handed to the parent class together with the list.
 */
package com.ez.graphs.viewer.callgraph.programflow;

import com.ez.common.ui.BaseResourceInput4GUI;
import com.ez.gdb.core.collectors.ODBProgramCollector;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.gui.filters.ProjectInputsFilter;
import com.ez.mainframe.gui.wizard.SingleSelectionPage;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.report.application.model.BaseMainframeResource4GUI;
import com.ez.report.application.model.ProgramInput;
import com.ez.report.application.ui.wizard.PrepareReportWizard;
import com.ez.report.application.ui.wizard.SelectPathPage;
import com.ez.workspace.analysis.AbstractAnalysis;
import com.ez.workspace.model.segments.EZSourceProgramIDSg;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgramFlowInputsFilter extends ProjectInputsFilter {
	private static final Logger L = LoggerFactory.getLogger(ProgramFlowInputsFilter.class);
	protected ProjectInfo prjInfo;
	
	/**
	 * Because the local starts as null, the check always passes and a new, fully configured wizard
	 * is built on every call.
	 */
	protected PrepareReportWizard getWizard() {
	    PrepareReportWizard wizard = null;
		if(wizard==null) {
			wizard = new PrepareReportWizard();
			String wizardName = Messages.getString(ProgramFlowInputsFilter.class, "wizzard.title");    //$NON-NLS-1$
			wizard.setWindowTitle(wizardName);
			
			SingleSelectionPage<BaseResourceInput4GUI> selectProgramsPage = new  SingleSelectionPage<BaseResourceInput4GUI>("programs page",true);
			ODBProgramCollector pc = new ODBProgramCollector();
			// The collector runs PROGRAM_EXISTENT_QUERY to supply the resources the page lists.
			pc.setQuery(ODBProgramCollector.PROGRAM_EXISTENT_QUERY);
			selectProgramsPage.setResourcesCollector(pc);			
			selectProgramsPage.setTitle(Messages.getString(ProgramFlowInputsFilter.class, "page.title") );    //$NON-NLS-1$
			selectProgramsPage.setDescription(Messages.getString(ProgramFlowInputsFilter.class, "page.description") );    //$NON-NLS-1$
			selectProgramsPage.setErrMsgNoResource(Messages.getString(ProgramFlowInputsFilter.class, "err.message") );    //$NON-NLS-1$
			wizard.addPage(selectProgramsPage);
			
			// The path page is added whenever the test property is defined, whatever its value, so
			// even an empty value adds it.
			if(System.getProperty("test") != null) {
			    SelectPathPage selectPathPage = new SelectPathPage("tests page");
			    wizard.addPage(selectPathPage);
			}
		}
		return wizard;
	}
	
	@SuppressWarnings("unchecked")
	protected void processWizardData(PrepareReportWizard wizard, AbstractAnalysis analysis)throws Exception {
		Collection<BaseMainframeResource4GUI> selected = (Collection<BaseMainframeResource4GUI>)wizard.getList("selected resources");
		// With no selection the input_list value is left untouched, but the three context values
		// below are still written.
		if(selected!=null) {
		    Set<String> parents=new HashSet<String>();
		    List<ProgramInput> toComplete=new ArrayList<ProgramInput>();
		    List<EZEntityID> list = new ArrayList<EZEntityID>();
			
			// The project segment is built once from the PROJECT_INFO context value and shared by
			// every entity ID made in the loop.
			ProjectInfo prjInfo =(ProjectInfo)analysis.getContextValue("PROJECT_INFO");
			EZSourceProjectIDSg prjIdSg = new EZSourceProjectIDSg(prjInfo);
			
			for (BaseMainframeResource4GUI pi4GUI : selected) {
			    ProgramInput pi=(ProgramInput)pi4GUI.getObject();
                // type codes 8 and 13 are completed later with their children
                if(pi.getTypeCode()==8||pi.getTypeCode()==13 ) {
                    // These entries get no entity ID here; their names and inputs go to the parent
                    // call below.
                    parents.add(pi.getName());
                    toComplete.add(pi);
                 }else {
                    EZEntityID entity = new EZEntityID();
                    entity.addSegment(prjIdSg);                 // project segment first, program segment below
                    
                    EZSourceProgramIDSg prgIdSg = new EZSourceProgramIDSg(pi.getName(),pi.getProgramID(),pi.getTypeCode());
                    entity.addSegment(prgIdSg);    
                    list.add(entity);
                }       
			}
		    // The list is passed before it is stored as input_list, so anything the parent call
		    // adds to it is stored as well; the call happens even when parents and toComplete are
		    // empty.
		    super.setConToAddChildren(prjIdSg,parents, toComplete, list);

			analysis.addContextValue("input_list", list);
		}
		analysis.addContextValue("available resources", wizard.getValue("available resources"));
		analysis.addContextValue ("selected path", wizard.getSelectedPath ());		
		// The selection is stored as the wizard returns it, so a null selection is stored as null.
		analysis.addContextValue("selected resources", (Collection<BaseMainframeResource4GUI>)wizard.getList("selected resources"));
	}

}
