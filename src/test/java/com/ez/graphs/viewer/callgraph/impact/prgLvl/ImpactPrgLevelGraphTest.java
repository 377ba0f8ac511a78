package com.ez.graphs.viewer.callgraph.impact.prgLvl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ez.graphs.viewer.callgraph.SampleProject;
import com.ez.graphs.viewer.callgraph.example.RunAnalysis;
import com.ez.graphs.viewer.callgraph.impact.ImpactGraphModel;
import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.workspace.analysis.EZAnalysisType;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;
import com.ez.workspace.model.EZWorkspace;
import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSENode;

class ImpactPrgLevelGraphTest {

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
		// what the process level action runs
		EZObjectType in = model.getApplicableInputType((List<TSNode>) null);
		EZAnalysisType type = EZWorkspace.getInstance().getSpecificAnalysisType(in, ImpactPrgLevelGraphAnalysis.class);
		GraphAnalysisJob prg = (GraphAnalysisJob) RunAnalysis.run(type.getImplementorInstance(), List.of(in), List.of(),
				System.out);
		String g = RunAnalysis.describe(prg.getGraphModel().getGraphManager());
		System.out.println("=== prg level\n" + g);
		assertTrue(g.contains("edge PAY.EMPLOYEE.KSDS -> PRTRPT") && g.contains("edge PRTRPT -> PAY.REPORT"), g);
	}
}
