package com.ez.graphs.viewer.callgraph.impact.prgLvl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ez.graphs.viewer.callgraph.SampleProject;
import com.ez.graphs.viewer.callgraph.example.RunAnalysis;
import com.ez.graphs.viewer.callgraph.impact.ImpactGraphModel;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.workspace.analysis.EZAnalysisType;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;
import com.ez.workspace.model.EZWorkspace;
import com.tomsawyer.graphicaldrawing.TSENode;

class ImpactPrgLevelGraphTest {

	/** runs a graph action as the user would and waits for the analysis job it starts */
	static GraphAnalysisJob act(org.eclipse.jface.action.IAction action) {
		Job[] job = { null };
		JobChangeAdapter l = new JobChangeAdapter() {
			@Override
			public void scheduled(IJobChangeEvent e) {
				if (job[0] == null && e.getJob() instanceof GraphAnalysisJob) {
					job[0] = e.getJob();
				}
			}
		};
		Job.getJobManager().addJobChangeListener(l);
		action.run();
		Display d = Display.getDefault();
		while (job[0] == null || job[0].getState() != Job.NONE || d.readAndDispatch()) {
			if (!d.readAndDispatch()) {
				d.sleep();
			}
		}
		Job.getJobManager().removeJobChangeListener(l);
		return (GraphAnalysisJob) job[0];
	}


	@BeforeAll
	static void start() throws Exception {
		SampleProject.start();
	}

	@Test
	void programsOnTheMarkedPath() throws Exception {
		List<EZObjectType> inputs = RunAnalysis.inputs("DEMO", List.of("dataset:PAY.EMPLOYEE.KSDS"));
		GraphAnalysisJob job = (GraphAnalysisJob) RunAnalysis.run(RunAnalysis.find("ImpactGraph", inputs), inputs,
				List.of("check:Forward", "uncheck:Limit the number of levels"), System.out);
		ImpactGraphModel model = (ImpactGraphModel) job.getGraphModel();
		model.createCustomAction(); // the view's toolbar
		for (Object n : model.getGraphManager().getMainDisplayGraph().nodes()) {
			TSENode node = (TSENode) n;
			node.setSelected(node.getText().equals("PAY.EMPLOYEE.KSDS") || node.getText().equals("PAY.REPORT"));
		}
		model.selectPath((TSENode) model.getGraphManager().getMainDisplayGraph().nodes().get(0), new NullProgressMonitor());
		GraphAnalysisJob prg = act(model.createCustomAction());
		String g = RunAnalysis.describe(prg.getGraphModel().getGraphManager());
		System.out.println("=== prg level\n" + g);
		assertTrue(g.contains("edge PAY.EMPLOYEE.KSDS -> PRTRPT") && g.contains("edge PRTRPT -> PAY.REPORT"), g);
		ImpactPrgLevelGraphModel pm = (ImpactPrgLevelGraphModel) prg.getGraphModel();
		pm.createCustomAction().setEnabled(true);
		GraphAnalysisJob var = act(pm.createCustomAction());
		g = RunAnalysis.describe(var.getGraphModel().getGraphManager());
		System.out.println("=== var level\n" + g);
	}
}
