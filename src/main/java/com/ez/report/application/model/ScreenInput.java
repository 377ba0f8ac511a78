/*
 * Keeps a screen's map set, type and record id beside the name held by the base input.
 * getScreenName returns that name, and the type text is always "Screen".
 */
package com.ez.report.application.model;

import com.ez.common.model.BaseResourceInput;

/**
 * A screen: name, map set, screen type and record id.
 */
public class ScreenInput extends BaseResourceInput {

	private final String mapSet;
	private final Integer type;
	private final String odbRID;

	public ScreenInput(String screenName, String mapSet, Integer type, String odbRID) {
		super(screenName);
		this.mapSet = mapSet;
		this.type = type;
		this.odbRID = odbRID;
	}

	public String getScreenName() {
		return getName();
	}

	public String getMapSet() {
		return mapSet;
	}

	public Integer getType() {
		return type;
	}

	public String getOdbRID() {
		return odbRID;
	}

	@Override
	public String getTypeText() {
		return "Screen";
	}

	@Override
	public String toString() {
		return mapSet == null || mapSet.isEmpty() ? getName() : getName() + " (" + mapSet + ")";
	}
}
