/*
 * Holds the details shown for one paragraph of the program flow graph. The name and paragraph type
 * go to GenericProgramRelatedNode, and the rest are stored once and read through getters with no
 * setters, so a changed value needs a new instance.
 */
package com.ez.cobol.callgraph.nodes;

import com.ez.mainframe.gui.properties.GenericProgramRelatedNode;

/** Properties-view model of a paragraph node of the program flow graph: its name, type label and paragraph details. */
public class ParagraphNode extends GenericProgramRelatedNode {

	private final String ordinalNumber;
	private final boolean exitParagraph;
	/**
	 * The ordinal and the counts are kept as the strings the caller gave; nothing here parses or
	 * checks them, so null or non-numeric text passes through unchanged.
	 */
	private final String referencesNumber;
	private final boolean programExit;
	private final String fallThroughType;
	private final String statementsNumber;
	private final String linesNumber;

	/**
	 * The parameter order differs from the field order: paragraphType comes last but goes to the
	 * superclass together with paraName.
	 */
	public ParagraphNode(String paraName, String ordinalNumber, boolean isExitParagraph, String referencesNumber, boolean isProgramExit,
			String fallThroughType, String statementsNumber, String linesNumber, String paragraphType) {
		super(paraName, paragraphType);
		this.ordinalNumber = ordinalNumber;
		this.exitParagraph = isExitParagraph;
		this.referencesNumber = referencesNumber;
		this.programExit = isProgramExit;
		this.fallThroughType = fallThroughType;
		this.statementsNumber = statementsNumber;
		this.linesNumber = linesNumber;
	}

	public String getOrdinalNumber() {
		return ordinalNumber;
	}

	public boolean isExitParagraph() {
		return exitParagraph;
	}

	public String getReferencesNumber() {
		return referencesNumber;
	}

	public boolean isProgramExit() {
		return programExit;
	}

	public String getFallThroughType() {
		return fallThroughType;
	}

	public String getStatementsNumber() {
		return statementsNumber;
	}

	public String getLinesNumber() {
		return linesNumber;
	}
}
