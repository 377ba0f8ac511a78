/*
 * Walks the graph breadth first from the input data set names, forward and/or backward as the
 * direction asks. Every data set, step and DD link it meets goes into one DSFlowResults. Each pass
 * keeps its own seen data sets and steps, so a step met in both directions is expanded in both.
 * The DD access cache is shared by the two passes and emptied when doFlow returns. Call
 * setMarkOnlyExpandable before doFlow.
 */
package com.ez.graphs.viewer.odb.datasetflow;

import com.ez.graphs.viewer.odb.datasetflow.DSFlowResults.Flow;
import com.ez.graphs.viewer.odb.datasetflow.DSFlowResults.StepInfo;
import com.ez.graphs.viewer.odb.utils.Utils;
import com.ez.mainframe.data.utils.TextSelectionInFile;
import com.ez.mainframe.model.Direction;
import com.ez.mainframe.model.dataset.VSAMInput;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientBaseGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Computes the dataset flow from the graph database: from the input data sets, the JCL steps that read them
 * (forward) or write them (backward), then the data sets those steps write (forward) or read (backward), level by
 * level. Data sets are DSName vertices matched by name; a step (JCLStep, under its JCLJob by Steps) uses them through
 * its DD cards (HasDD, MappedTo). The access of a DD card comes from the programs that use it (FileUsageInfo.bRead
 * through ResourceLink and ProxyFor: 1 read, 2 write, 3 both), else from its disp (SHR/OLD read, NEW/MOD write).
 */
public class DSFlowModel {

	/**
	 * Bit flags: the access of a DD card is their OR, so 3 means read and write.
	 */
	private static final int READ = 1;
	private static final int WRITE = 2;

	/**
	 * The parameter is the data set name; the query returns the DD card vertices mapped to it.
	 */
	private static final String DD_CARDS_QUERY = "select expand(in('MappedTo')) from DSName where name = ?";
	private static final String DATASET_QUERY = "select from DSName where name = ?";

	private OrientBaseGraph dbg;
	private final Set<String> inputs;
	private final Set<String> excluded;
	private final Direction direction;
	private final Integer limit;
	/**
	 * When true, a data set stopped by the limit is marked only if expanding it would reach a new
	 * step.
	 */
	private boolean markOnlyExpandable;

	/**
	 * Keyed by DD vertex id, so the usages of each card are read once per doFlow.
	 */
	private final Map<Object, Integer> accessByDD = new HashMap<>();
	private DSFlowResults results;

	public DSFlowModel(OrientBaseGraph dbg, Set<String> inputNames, Set<String> excludedNames, Direction direction, Integer limit) {
		this.dbg = dbg;
		this.inputs = inputNames;
		this.excluded = excludedNames != null ? excludedNames : new HashSet<String>();
		this.direction = direction;
		this.limit = limit;
	}

	/**
	 * @return the names of the data sets, in input order
	 */
	public static Set<String> prepareInputs(List<VSAMInput> inputs) {
		Set<String> names = new LinkedHashSet<>();
		if (inputs != null) {
			for (VSAMInput in : inputs) {
				// Names are trimmed; the set drops duplicates after trimming and keeps input
				// order. A null list gives an empty set.
				names.add(in.getName().trim());
			}
		}
		return names;
	}

	public void setMarkOnlyExpandable(boolean markOnlyExpandable) {
		this.markOnlyExpandable = markOnlyExpandable;
	}

	public DSFlowResults doFlow(IProgressMonitor monitor) {
		results = new DSFlowResults();
		for (String name : inputs) {
			// Every input is registered, with a null type when no vertex has its name.
			addDataset(name);
		}
		if (Direction.doForward(direction)) {
			flow(true, monitor);
		}
		if (Direction.doBackward(direction)) {
			flow(false, monitor);
		}
		accessByDD.clear();
		return results;
	}

	public void dispose() {
		dbg = null;
		accessByDD.clear();
		results = null;
	}

	private void flow(boolean forward, IProgressMonitor monitor) {
		// Inputs start as seen, so a pass never queues them again.
		Set<String> seenDatasets = new HashSet<>(inputs);
		Set<String> seenSteps = new HashSet<>();
		Set<String> frontier = new LinkedHashSet<>(inputs);
		// A null or negative limit means no limit.
		boolean limited = limit != null && limit.intValue() >= 0;
		int level = 0;
		while (!frontier.isEmpty() && !monitor.isCanceled()) {
			// With limit 2, levels 0 and 1 expand, and the data sets first reached at depth 2 are
			// marked and left unexpanded; limit 0 marks the inputs themselves. A cancelled monitor
			// ends the loop without marking.
			if (limited && level >= limit.intValue()) {
				for (String ds : frontier) {
					if (!markOnlyExpandable || hasFlow(ds, forward, seenSteps)) {
						results.limitDatasets.add(ds);
					}
				}
				break;
			}
			Set<String> next = new LinkedHashSet<>();
			for (String ds : frontier) {
				for (Vertex dd : ddCards(ds)) {
					// Forward keeps the cards that read the data set, backward the cards that
					// write it; a card with access 3 passes both tests.
					if ((access(dd) & (forward ? READ : WRITE)) == 0) {
						continue;
					}
					Vertex step = first(dd.getVertices(com.tinkerpop.blueprints.Direction.IN, "HasDD"));
					if (step == null) {
						continue;
					}
					String stepId = step.getId().toString();
					// Recorded even for a step that is already expanded, so every card linking the
					// data set to the step is kept. The flow is a write only in the backward pass.
					results.flows.add(new Flow(ds, stepId, !forward, ddName(dd)));
					if (!seenSteps.add(stepId)) {
						continue;
					}
					addStep(step);
					for (Vertex other : step.getVertices(com.tinkerpop.blueprints.Direction.OUT, "HasDD")) {
						// The opposite side of the step: forward takes its writing cards, backward
						// its reading ones.
						if ((access(other) & (forward ? WRITE : READ)) == 0) {
							continue;
						}
						Vertex target = first(other.getVertices(com.tinkerpop.blueprints.Direction.OUT, "MappedTo"));
						if (target == null) {
							continue;
						}
						String name = target.getProperty("name");
						// Excluded data sets get no entry, no flow and no expansion.
						if (name == null || excluded.contains(name)) {
							continue;
						}
						results.datasets.put(name, target.getProperty("dsType"));
						results.flows.add(new Flow(name, stepId, forward, ddName(other)));
						// Only data sets new to this pass enter the next level, which stops
						// cycles.
						if (seenDatasets.add(name)) {
							next.add(name);
						}
					}
				}
			}
			monitor.worked(1);
			frontier = next;
			level++;
		}
	}

	/**
	 * @return whether a step not reached yet reads (forward) or writes (backward) the data set
	 */
	private boolean hasFlow(String ds, boolean forward, Set<String> seenSteps) {
		for (Vertex dd : ddCards(ds)) {
			Vertex step = first(dd.getVertices(com.tinkerpop.blueprints.Direction.IN, "HasDD"));
			// The same test as the first side of expansion in flow, so true means that expanding
			// the data set would add a step.
			if ((access(dd) & (forward ? READ : WRITE)) != 0 && step != null && !seenSteps.contains(step.getId().toString())) {
				return true;
			}
		}
		return false;
	}

	private List<Vertex> ddCards(String ds) {
		List<Vertex> list = new ArrayList<>();
		Iterable<Vertex> it = dbg.command(new OCommandSQL(DD_CARDS_QUERY)).execute(ds);
		for (Vertex v : it) {
			list.add(v);
		}
		return list;
	}

	private void addDataset(String name) {
		String type = null;
		Iterable<Vertex> it = dbg.command(new OCommandSQL(DATASET_QUERY)).execute(name);
		for (Vertex v : it) {
			// When several vertices share the name, the type of the last one wins.
			type = v.getProperty("dsType");
		}
		results.datasets.put(name, type);
	}

	private int access(Vertex dd) {
		Integer acc = accessByDD.get(dd.getId());
		if (acc == null) {
			int a = 0;
			for (Vertex usage : fileUsages(dd)) {
				Object bRead = usage.getProperty("bRead");
				if (bRead instanceof Number) {
					// bRead is masked to the two bits and ORed over all usages: one program
					// reading (1) and one program writing (2) give 3.
					a |= ((Number) bRead).intValue() & (READ | WRITE);
				}
			}
			// The disp is consulted only when no usage gave a bit. NEW or MOD, in any case, means
			// write; any other value, null included, means read.
			if (a == 0) {
				String disp = dd.getProperty("disp");
				a = "NEW".equalsIgnoreCase(disp) || "MOD".equalsIgnoreCase(disp) ? WRITE : READ;
			}
			acc = a;
			accessByDD.put(dd.getId(), acc);
		}
		return acc;
	}

	private List<Vertex> fileUsages(Vertex dd) {
		List<Vertex> usages = new ArrayList<>();
		// Usages are the vertices linking in by ResourceLink to each vertex that links in to the
		// card by ProxyFor.
		for (Vertex proxy : dd.getVertices(com.tinkerpop.blueprints.Direction.IN, "ProxyFor")) {
			for (Vertex usage : proxy.getVertices(com.tinkerpop.blueprints.Direction.IN, "ResourceLink")) {
				usages.add(usage);
			}
		}
		return usages;
	}

	private void addStep(Vertex step) {
		StepInfo info = new StepInfo();
		info.stepName = step.getProperty("name");
		// Only the first job linked in by Steps and the first program linked out by ExecPGM are
		// used.
		Vertex job = first(step.getVertices(com.tinkerpop.blueprints.Direction.IN, "Steps"));
		if (job != null) {
			info.jobName = job.getProperty("name");
			info.jobId = job.getProperty("sid");
			info.jobMember = job.getProperty("member");
		}
		Vertex pgm = first(step.getVertices(com.tinkerpop.blueprints.Direction.OUT, "ExecPGM"));
		if (pgm != null) {
			info.pgmName = pgm.getProperty("name");
		}
		Set<Object> prgRids = new HashSet<>();
		for (Vertex dd : step.getVertices(com.tinkerpop.blueprints.Direction.OUT, "HasDD")) {
			for (Vertex usage : fileUsages(dd)) {
				Object prgRid = usage.getProperty("prgRid");
				// Programs are found through the prgRid of the usages of all the step's cards, and
				// each RID is read once. A RID with no vertex is skipped.
				if (prgRid != null && prgRids.add(prgRid.toString())) {
					Vertex prg = dbg.getVertex(prgRid.toString());
					if (prg != null) {
						info.programs.add((String) prg.getProperty("name"));
						TextSelectionInFile tsf = Utils.computeSourceInfoForVertex(prg);
						if (tsf != null) {
							info.sources.add(tsf);
						}
					}
				}
			}
		}
		// Keyed by the same vertex id string that Flow.stepId uses, which is how the graph builder
		// joins steps to flows.
		results.steps.put(step.getId().toString(), info);
	}

	private static String ddName(Vertex dd) {
		String name = dd.getProperty("name");
		String gen = dd.getProperty("generation");
		// Example: name IN1 with generation 0 gives IN1(0).
		return gen != null ? name + "(" + gen + ")" : name;
	}

	private static Vertex first(Iterable<Vertex> vertices) {
		Iterator<Vertex> it = vertices.iterator();
		return it.hasNext() ? it.next() : null;
	}
}
