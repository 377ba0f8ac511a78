package com.ez.mainframe.model;

/** Properties-view model of an edge that stands for a statement (or a fake statement type of ResourceLink). */
public class StatementNode {

	/**
	 * Kept exactly as given, whether a real statement type or a fake type of ResourceLink.
	 */
	private final String stmtType;

	public StatementNode(String stmtType) {
		this.stmtType = stmtType;
	}
}
