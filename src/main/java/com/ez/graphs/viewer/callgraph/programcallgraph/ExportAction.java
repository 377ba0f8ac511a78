/*
 * Exports the source type, name and path of the programs, JCL jobs and screens in a call graph as
 * a semicolon-separated file. run asks for the target path in a save dialog on the UI thread, then
 * schedules the single ProgressJob created by the constructor. That job collects entity ids from
 * the selected nodes, or from every node of the main display graph when none is selected. It then
 * queries the project database under a shared lock with one stored procedure per kind of entity,
 * replaces numeric source types with names and writes the rows. The fields exportStatus and file
 * are shared by the job and its done listener, which reports success on the UI thread only when
 * exportStatus is still true.
 */
package com.ez.graphs.viewer.callgraph.programcallgraph;

import com.ez.cobol.callgraph.utils.Utils;
import com.ez.ezdao.api.EZSourceDataType;
import com.ez.ezsource.connection.EZSourceConnection;
import com.ez.ezsource.connection.LockType;
import com.ez.graphs.viewer.callgraph.internal.Messages;
import com.ez.graphs.viewer.utils.GraphsErrorLog;
import com.ez.internal.analysis.config.inputs.EZJavaProgram;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.utils.ServiceUtils;
import com.ez.mainframe.projects.info.IMFConnectionService;
import com.ez.mainframe.projects.info.IMFProjectHandler;
import com.ez.mainframe.projects.info.IMFRunnable;
import com.ez.workspace.analysis.graph.ExecExportStatus;
import com.ez.workspace.model.segments.EZSourceJobIDSg;
import com.ez.workspace.model.segments.EZSourceProgramIDSg;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;
import com.ez.workspace.model.segments.EZSourceScreenIDSg;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportAction extends Action {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Company\n5737-B16\n\u00a9 Copyright Example Company 2003, 2021.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Company\n\n";

	private static final Logger L = LoggerFactory.getLogger(ExportAction.class);

	/**
	 * Created once in the constructor and rescheduled by every run.
	 */
	private ProgressJob job;

	private TSEGraphManager graphManager;

	/**
	 * Path of the latest export, set by execute and passed to the success report.
	 */
	private String file = null;

	/**
	 * Shared with the job listener: set to true when an export starts, and to false when it finds
	 * no file path, fails or is canceled.
	 */
	private boolean exportStatus = true;

	public ExportAction(String name, int style, TSEGraphManager graphManager) {
		super(name, style);
		this.graphManager = graphManager;
		job = new ProgressJob();
		// Marks the job as user-initiated, so its progress is shown to the user.
		job.setUser(true);
		setId("export.paths");
	}

	@Override
	public void run() {
		// open the file save dialog
		String filePath = getExportPath();
		// filePath is null when the dialog is canceled or fails; the job is still scheduled, and
		// execute then marks the export as failed and returns early.
		L.debug("paths will be exported in {} file", filePath);
		job.setFilePath(filePath);
		job.setName(getText());
		job.schedule();
	}

	private String getExportPath() {
		// A one-element array lets the anonymous Runnable hand back the path; syncExec blocks
		// until the dialog closes, so results[0] is final when it is returned.
		final String[] results = new String[1];
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				try {
					IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0]
							.getActivePage();
					// The graphs view is shown or activated so its shell can parent the dialog.
					IViewPart viewPart = page.showView("com.ez.analysis.display.view.GraphsView");
					FileDialog fDialog = new FileDialog(viewPart.getViewSite().getShell(),
							SWT.SAVE);
					fDialog.setFilterNames(new String[] { "Comma Separated Values Files (*.csv)",
							"All files (*.*)" });
					fDialog.setFilterExtensions(new String[] { "*.csv", "*.*" });
					fDialog.setText(Messages.getString(ExportAction.class, "export.csvfile.txt")); // $NON-NLS-1$
					fDialog.setFilterIndex(0);
					// With overwrite on, the dialog asks the user to confirm before an existing
					// file is chosen.
					fDialog.setOverwrite(true);
					results[0] = fDialog.open();
					if (results[0] != null && !results[0].isEmpty()) {
						// Creates the empty file at once when it does not exist; createNewFile
						// leaves an existing file alone.
						new File(results[0]).createNewFile();
					}
				} catch (PartInitException | IOException e) {
					// On failure the path stays null, and the export then stops early.
					L.error("Can't open file dialog {}", e);
				}
			}
		});
		return results[0];
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ExportAction)) {
			return false;
		}
		// Equality depends only on the action id, which the constructor sets to "export.paths".
		return getId().equals(((ExportAction) obj).getId());
	}

	/**
	 * A job that exports the sources of the selected nodes to a CSV file
	 * 
	 */
	protected class ProgressJob extends Job {

		private String filePath;

		public ProgressJob() {
			super(Messages.getString(ExportAction.class, "progress.job.text"));
			addJobChangeListener(new JobChangeAdapter() {
				// Called after every run, including an early return or a cancel, so the shared
				// exportStatus decides whether success is reported.
				public void done(IJobChangeEvent event) {
					// execute this only if no error appears
					if (exportStatus) {
						ExecExportStatus ees = new ExecExportStatus();
						ees.exportStatus = true;
						ees.exportFile = file;
						// Runs the report on the UI thread and blocks the job thread until it
						// finishes.
						Display.getDefault().syncExec(ees);
					}

				}
			});
		}

		/**
		 * @param filePath
		 *            the filePath to set
		 */
		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		/**
		 * 
		 @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
		 */
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			execute(filePath, monitor);
			// Always reports OK; failure is signalled only through exportStatus.
			return Status.OK_STATUS;
		}

		public void dispose() {
			job = null;
		}

		public void execute(String filePath, IProgressMonitor pmonitor) {

			// 100 ticks: 10 after the path check, 20 after the ids are collected and 60 for the
			// database child monitor.
			SubMonitor monitor = SubMonitor.convert(pmonitor, 100);
			monitor.setTaskName(Messages.getString(ExportAction.class, "collectingData.taskName"));
			file = filePath;
			// Reset on each run, so an earlier failure does not suppress this run's report.
			exportStatus = true;
			if (filePath == null || filePath.isEmpty()) {
				exportStatus = false;
				return;
			}
			// get the selected node
			L.debug("paths will be exported in {} file", filePath);
			monitor.worked(10);

			List<TSENode> selected = null;
			selected = graphManager.selectedNodes();
			L.debug("selected {} ", selected);

			if (selected == null || selected.isEmpty()) {
				// With nothing selected, every node of the main display graph is exported.
				selected = graphManager.getMainDisplayGraph().nodes();
				L.debug("selected from MainDisplayGraph {} ", selected);
			}

			Set<Integer> programIDs = new HashSet<>();
			Map<Integer, Boolean> isJavaByTypeId = new HashMap<>();
			Set<Integer> jclIDs = new HashSet<>();
			Set<String> screenNames = new HashSet<>();

			// Each node is classified by the first segment found, in the order program, job,
			// screen; a node with none of them adds nothing, and a node without the attribute is
			// only logged.
			for (TSENode gNode : selected) {
				if (gNode.hasAttribute("APPLICABLE_INPUT")) {

					EZObjectType objType = (EZObjectType) gNode
							.getAttributeValue("APPLICABLE_INPUT");

					EZSourceProgramIDSg program = objType.getEntID()
							.getSegment(EZSourceProgramIDSg.class);
					if (program != null) {
						programIDs.add(program.getProgramId());
						// Keyed by the program's type id, so when several programs share a type id
						// the last node visited decides the flag.
						isJavaByTypeId.put(program.getTypeId(), isJavaProgram(gNode));
						continue;
					}
					EZSourceJobIDSg jcl = objType.getEntID()
							.getSegment(EZSourceJobIDSg.class);
					if (jcl != null) {
						jclIDs.add(jcl.getJobId());
						continue;
					}
					EZSourceScreenIDSg screen = objType.getEntID()
							.getSegment(EZSourceScreenIDSg.class);
					if (screen != null) {
						// Map set and screen name go into the same set, which is passed to the
						// screens procedure as strings.
						screenNames.add(screen.getMapSet());
						screenNames.add(screen.getScreenName());
					}
				} else {
					L.warn("this node {} will be skipped; no applicable input type!!!",
							gNode.getName());
				}
			}

			L.debug("selected programs {} ", programIDs);
			L.debug("selected jobs {} ", jclIDs);
			L.debug("selected screens {} ", screenNames);

			// get the active project - all the selected nodes should belong to
			// same project
			EZSourceProjectIDSg prjSg = (EZSourceProjectIDSg) graphManager.getMainDisplayGraph()
					.getAttributeValue("MAINFRAME_PROJECT_ID_SG");
			String prjName = prjSg.getProjectName();
			L.debug("selected prjName {} ", prjName);
			monitor.worked(20);

			final List<String[]> sources = new ArrayList<>();

			try {
				L.debug("will open project " + prjName);
				IMFConnectionService service = ServiceUtils.getService(IMFConnectionService.class);
				IMFProjectHandler ph = service.getProjectHandler(prjName, null);

				if (!monitor.isCanceled()) {
					ph.executeWithLock(ph, new IMFRunnable() {

						@Override
						public void run(EZSourceConnection conn, IProgressMonitor pmonitor) {

							// Of 120 ticks, 40 and 30 are reported and done completes the rest.
							SubMonitor sm = SubMonitor.convert(pmonitor, 120);
							if (sm.isCanceled()) {
								return;
							}

							String[][] result;
							// add header values
							sources.add(new String[] { "SOURCE_TYPE", "SOURCE_NAME", "SOURCE_PATH" });
							// Each procedure runs only when its id set is non-empty; an empty
							// selection still yields a header-only file.
							if (!programIDs.isEmpty()) {
								// get data from database
								result = Utils.runProc(conn,
										"EZViewer_CallGraph_ExportToCSV_Programs", programIDs,
										EZSourceDataType.Integer);
								L.debug("querying programs results {} ", result);
								// add the result to all paths list
								addToSourcesListFromResult(result, sources, isJavaByTypeId);
							}
							sm.worked(40);
							if (!jclIDs.isEmpty()) {
								// get JCL jobs data from database
								result = Utils.runProc(conn, "EZViewer_CallGraph_ExportToCSV_Jobs",
										jclIDs, EZSourceDataType.Integer);
								L.debug("querying jcl results {} ", result);
								// add the result to all paths list
								addToSourcesListFromResult(result, sources);
							}
							sm.worked(30);

							if (!screenNames.isEmpty()) {
								// get screen data from database
								result = Utils.runProc(conn,
										"EZViewer_CallGraph_ExportToCSV_ScreenMaps", screenNames,
										EZSourceDataType.String);
								L.debug("querying screens results {} ", result);
								// add the result to all paths list
								addToSourcesListFromResult(result, sources);
							}

							sm.done();
						}
					}, LockType.Shared, monitor.newChild(60));

				}

			} catch (Exception e) {
				L.error("while getting db connection ", e);
				GraphsErrorLog.err(e.getMessage(), e);
				// Any failure while opening or querying the project marks the export as failed, so
				// no file is written.
				exportStatus = false;
			}
			// open the file in write mode, unless the data could not all be read
			if (exportStatus && !monitor.isCanceled()) {
				L.debug("before writing in file ");
				writeToCSV(sources, filePath);
			} else {
				exportStatus = false;
			}

			monitor.done();
		}

		private boolean isJavaProgram(TSENode node) {
			// check the type of ezObjectType
			EZObjectType ezObjectType = (EZObjectType) node.getAttributeValue("APPLICABLE_INPUT");
			return (ezObjectType instanceof EZJavaProgram) ? true : false;
		}

		/**
		 * Used for program rows; the map tells whether type 22 rows are Java programs.
		 */
		private void addToSourcesListFromResult(String[][] result, List<String[]> sources,
				Map<Integer, Boolean> isJavaByTypeId) {
			if (result == null) {
				exportStatus = false;
				return;
			}
			for (String[] res : result) {
				// A null path becomes empty, so the include checks can compare it and the row gets
				// an empty column.
				if (res[2] == null) {// no path
					res[2] = "";
				}
				int type = Integer.valueOf(res[0]);
				boolean skip = false;
				// E.g. with isJavaByTypeId holding 22 → true, the row {"22","X","p"} becomes
				// {"JAVA PROGRAM","X","p"} and bypasses processResult, which would otherwise name
				// it "JCL_JOB".
				if ((type == 22) && isJavaByTypeId.get(22)) {
					res[0] = "JAVA PROGRAM";
					sources.add(res);
					continue;
				}
				skip = processResult(res, type);
				if (!skip) {
					sources.add(res);
				}
			} // for
		}

		/**
		 * Used for job and screen rows: same null-path and type handling, without the Java check.
		 */
		private void addToSourcesListFromResult(String[][] result, List<String[]> sources) {
			if (result == null) {
				exportStatus = false;
				return;
			}
			for (String[] res : result) {
				int type = Integer.valueOf(res[0]);
				if (res[2] == null) {// no path
					res[2] = "";
				}
				boolean skip = false;
				skip = processResult(res, type);
				if (!skip) {
					sources.add(res);
				}
			}

		}

		/**
		 * Replaces the numeric source type with its name; returns true if the
		 * row has an unknown type and must not be exported.
		 */
		private boolean processResult(String[] res, int type) {
			boolean skip = false;
			// E.g. {"13","MYCOPY","MYCOPY"} becomes {"COBOL_INCLUDE","MYCOPY",""}; codes 15, 16
			// and 8 all map to "ASSEMBLER".
			switch (type) {
			case 2:
				res[0] = "PL1";
				break;
			case 1:
				res[0] = "COBOL";
				break;
			case 67:
				res[0] = "PL1_INCLUDE";
				// if path identical with the name, replace the path with empty
				// string
				if (res[2].equals(res[1])) {
					L.debug(
							"path for include identical with the name {}, replaced with empty string",
							res[2]);
					res[2] = "";
				}

				break;
			case 13:
				res[0] = "COBOL_INCLUDE";
				// if path identical with the name, replace the path with empty
				// string
				if (res[2].equals(res[1])) {
					L.debug(
							"path for include identical with the name {}, replaced with empty string",
							res[2]);
					res[2] = "";
				}

				break;
			case 60:
				res[0] = "NATURAL_INCLUDE";
				// if path identical with the name, replace the path with empty
				// string
				if (res[2].equals(res[1])) {
					L.debug(
							"path for include identical with the name {}, replaced with empty string",
							res[2]);
					res[2] = "";
				}

				break;
			case 205:
				res[0] = "JCL_CTRL";
				break;
			case 204:
				res[0] = "JCL_INCLUDE";
				break;
			case 25:
				res[0] = "JCL_PROC";
				break;
			case 22:
				res[0] = "JCL_JOB";
				break;
			case 99:
				res[0] = "ASSEMBLER_INCLUDE";
				// if path identical with the name, replace the path with empty
				// string
				if (res[2].equals(res[1])) {
					L.debug(
							"path for include identical with the name {}, replaced with empty string",
							res[2]);
					res[2] = "";
				}

				break;
			case 98:
				res[0] = "ASSEMBLER_MACRO";
				break;
			case 15:
				res[0] = "ASSEMBLER";
				break;
			case 16:
				res[0] = "ASSEMBLER";
				break;
			case 8:
				res[0] = "ASSEMBLER";
				break;
			case 61:
				res[0] = "NATURAL_MAP_FILE";
				break;
			case 57:
				res[0] = "NATURAL_DATA_AREA";
				break;
			case 3:
				res[0] = "NATURAL";
				break;
			case 65:
				res[0] = "MFS_FILE";
				break;
			case 6:
				res[0] = "BMS_FILE";
				break;
			default:
				L.warn(
						"Information not exported to CSV. Unknown file type. SOURCE_TYPE: {} SOURCE_NAME: {} SOURCE_PATH: {}",
						type, res[1], res[2]);
				skip = true;
				break;

			}
			return skip;
		}

		private String convertToCSV(String[] data) {
			// Fields are joined with ";" as they are, without quoting, e.g. {"COBOL","PAY01",""}
			// becomes "COBOL;PAY01;".
			return Stream.of(data).collect(Collectors.joining(";"));
		}

		private void writeToCSV(List<String[]> dataLines, String filePath) {
			L.debug("writeToCSV dataLines: {} ", dataLines);
			// The PrintWriter truncates an existing file; an open failure fails the export.
			try (PrintWriter pw = new PrintWriter(new File(filePath));) {

				// Each row becomes one line, with the header first because it was added first.
				dataLines.stream().map(this::convertToCSV).forEach(pw::println);

			} catch (IOException ex) {
				L.error("IOException: " + ex.getMessage());
				exportStatus = false;
			}
		}

	}

}
