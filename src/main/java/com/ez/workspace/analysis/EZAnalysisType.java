package com.ez.workspace.analysis;

import java.util.Collection;
import java.util.List;

import com.ez.workspace.analysis.filters.EZInputParamFilter;

/**
 * One analysis declared in the registry: its name, implementing class, accepted input types and the optional filter
 * deciding whether it is offered for a selection.
 */
public class EZAnalysisType {

	private final String name;
	private final Class<? extends AbstractAnalysis> implementor;
	private final List<Class<?>> inputTypes;
	private final EZInputParamFilter filter;

	public EZAnalysisType(String name, Class<? extends AbstractAnalysis> implementor, List<Class<?>> inputTypes,
			EZInputParamFilter filter) {
		this.name = name;
		this.implementor = implementor;
		this.inputTypes = inputTypes;
		this.filter = filter;
	}

	public String getName() {
		return name;
	}

	public Class<? extends AbstractAnalysis> getImplementor() {
		return implementor;
	}

	/**
	 * @return a new instance of the implementing analysis
	 */
	public EZAnalysis getImplementorInstance() {
		try {
			// The implementor needs a public no-argument constructor. Each call gives a new
			// instance that is linked back to this type.
			AbstractAnalysis a = implementor.getConstructor().newInstance();
			a.setType(this);
			return a;
		} catch (ReflectiveOperationException e) {
			// Reflection failures surface as an unchecked exception naming the analysis.
			throw new IllegalStateException("cannot create analysis " + name, e);
		}
	}

	/**
	 * @return whether every input is of an accepted type and the filter, if any, offers the analysis for them
	 */
	@SuppressWarnings("rawtypes")
	public boolean isApplicable(Collection inputs) {
		// A null or empty selection never offers the analysis.
		if (inputs == null || inputs.isEmpty()) {
			return false;
		}
		for (Object in : inputs) {
			// One input matching none of the accepted types rejects the whole selection. The
			// filter therefore only sees inputs of accepted types.
			if (inputTypes.stream().noneMatch(t -> t.isInstance(in))) {
				return false;
			}
		}
		// Without a filter, the type check alone decides.
		return filter == null || filter.checkAnalysisAvailability(inputs);
	}

	@Override
	public String toString() {
		return name;
	}
}
