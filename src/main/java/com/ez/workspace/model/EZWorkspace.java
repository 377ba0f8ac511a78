package com.ez.workspace.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ez.internal.analysis.config.inputs.EZObjectType;
import com.ez.internal.id.EZEntityID;
import com.ez.workspace.analysis.AbstractAnalysis;
import com.ez.workspace.analysis.EZAnalysisType;
import com.ez.workspace.analysis.filters.EZInputParamFilter;
import com.ez.workspace.analysis.job.AbstractAnalysisJob;

/**
 * The workspace: the analyses this plug-in declares (read from the registry file /analyses.properties) and the
 * analysis jobs, one per id.
 */
public final class EZWorkspace {

	private static final Logger L = LoggerFactory.getLogger(EZWorkspace.class);
	private static final String REGISTRY = "/analyses.properties";
	/**
	 * Created lazily; getInstance is synchronized, so only one instance is ever built.
	 */
	private static EZWorkspace instance;

	private final List<EZAnalysisType> analysisTypes = new ArrayList<>();
	/**
	 * One job per id, by id equality. Jobs are never removed here.
	 */
	private final Map<EZEntityID, AbstractAnalysisJob> jobs = new HashMap<>();

	private EZWorkspace() {
		// The registry is read once. A failure leaves the list empty or partial and is never
		// thrown.
		loadRegistry();
	}

	public static synchronized EZWorkspace getInstance() {
		if (instance == null) {
			instance = new EZWorkspace();
		}
		return instance;
	}

	/**
	 * Registry format: "analyses" lists the analysis names in order; for each name N: N.class (the implementor),
	 * N.inputs (the accepted input types, comma separated), optionally N.filter (an EZInputParamFilter) and
	 * N.filter.&lt;param&gt; (its parameters).
	 */
	@SuppressWarnings("unchecked")
	private void loadRegistry() {
		Properties p = new Properties();
		try (InputStream in = EZWorkspace.class.getResourceAsStream(REGISTRY)) {
			// A missing resource is logged and leaves no analyses registered.
			if (in == null) {
				L.error("analysis registry {} not found", REGISTRY);
				return;
			}
			p.load(in);
		} catch (IOException e) {
			L.error("cannot read the analysis registry", e);
			return;
		}
		// Empty names are skipped, as from "a,,b" or a trailing comma.
		for (String name : p.getProperty("analyses", "").split(",")) {
			name = name.trim();
			if (name.isEmpty()) {
				continue;
			}
			try {
				// A missing N.class throws NullPointerException, which is caught below, so only
				// this analysis is skipped. The cast is unchecked and is not verified here.
				Class<? extends AbstractAnalysis> impl = (Class<? extends AbstractAnalysis>) Class
						.forName(p.getProperty(name + ".class").trim());
				List<Class<?>> inputs = new ArrayList<>();
				for (String t : p.getProperty(name + ".inputs", "").split(",")) {
					// Blank entries are skipped, so "A, ,B" gives two input types.
					if (!t.isBlank()) {
						inputs.add(Class.forName(t.trim()));
					}
				}
				EZInputParamFilter filter = null;
				String filterClass = p.getProperty(name + ".filter");
				if (filterClass != null && !filterClass.isBlank()) {
					// The filter class needs a public no-argument constructor.
					filter = (EZInputParamFilter) Class.forName(filterClass.trim()).getConstructor().newInstance();
					Properties params = new Properties();
					// The trailing dot keeps N.filter itself out. Example: "X.filter.depth=2"
					// gives the filter the parameter depth=2.
					String prefix = name + ".filter.";
					for (String key : p.stringPropertyNames()) {
						if (key.startsWith(prefix)) {
							params.setProperty(key.substring(prefix.length()), p.getProperty(key));
						}
					}
					filter.setParameters(params);
				}
				analysisTypes.add(new EZAnalysisType(name, impl, inputs, filter));
			} catch (ReflectiveOperationException | RuntimeException e) {
				L.error("cannot register analysis {}", name, e);
			}
		}
	}

	/**
	 * @return the analyses offered for the input, or null when none
	 */
	public List<EZAnalysisType> getSpecificAnalysisType(EZObjectType input) {
		List<EZAnalysisType> ret = new ArrayList<>();
		for (EZAnalysisType t : analysisTypes) {
			if (t.isApplicable(Collections.singletonList(input))) {
				ret.add(t);
			}
		}
		// No match returns null, not an empty list.
		return ret.isEmpty() ? null : ret;
	}

	/**
	 * @return the analysis implemented by analysisClass offered for the input, or null
	 */
	public EZAnalysisType getSpecificAnalysisType(EZObjectType input, Class<?> analysisClass) {
		for (EZAnalysisType t : analysisTypes) {
			// The implementor is compared by identity: the exact class, not a subclass.
			if (t.getImplementor() == analysisClass && t.isApplicable(Collections.singletonList(input))) {
				return t;
			}
		}
		return null;
	}

	/**
	 * @return the job of the id, created through its (EZEntityID) constructor the first time
	 */
	public synchronized AbstractAnalysisJob getJob(EZEntityID id, Class<?> jobClass) {
		AbstractAnalysisJob job = jobs.get(id);
		// A job of another class under the same id is replaced, and the old one is dropped from
		// the map.
		if (job == null || !jobClass.isInstance(job)) {
			try {
				job = (AbstractAnalysisJob) jobClass.getConstructor(EZEntityID.class).newInstance(id);
			} catch (ReflectiveOperationException e) {
				// jobClass needs a public constructor taking an EZEntityID.
				throw new IllegalStateException("cannot create job " + jobClass.getName(), e);
			}
			jobs.put(id, job);
		}
		return job;
	}
}
