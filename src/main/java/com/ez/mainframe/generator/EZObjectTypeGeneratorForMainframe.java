package com.ez.mainframe.generator;

import com.ez.internal.analysis.config.inputs.EZJobInputType;
import com.ez.internal.analysis.config.inputs.EZSourceProgram;

/**
 * Creates the analysis input of a mainframe resource from its type code.
 */
public final class EZObjectTypeGeneratorForMainframe {

	private static final EZObjectTypeGeneratorForMainframe INSTANCE = new EZObjectTypeGeneratorForMainframe();

	private EZObjectTypeGeneratorForMainframe() {
	}

	public static EZObjectTypeGeneratorForMainframe getInstanceGenerator() {
		return INSTANCE;
	}

	/**
	 * @param typeCode 1 for a program, 22 for a JCL job
	 * @return a new input of that type, null for another code
	 */
	public Object createInstance(int typeCode) {
		// Each call returns a new input. Callers must handle null for any code other than 1 or 22.
		switch (typeCode) {
		case 1:
			return new EZSourceProgram();
		case 22:
			return new EZJobInputType();
		default:
			return null;
		}
	}
}
