package com.ez.workspace.model.segments;

import com.ez.internal.id.EZSegment;

/** A screen: its name, map set, repository id, screen type (65 = MFS, no map set) and graph record id. */
public class EZSourceScreenIDSg extends EZSegment {

	/** Screen type whose map set is not part of the screen's name. */
	private static final int MFS_TYPE = 65;

	private final String screenName;
	private final String mapSet;
	private final Integer screenId;
	private final Integer screenType;
	private final String odbRID;

	public EZSourceScreenIDSg(String screenName, String mapSet, Integer screenId, Integer screenType, String odbRID) {
		this.screenName = screenName;
		this.mapSet = mapSet;
		this.screenId = screenId;
		this.screenType = screenType;
		this.odbRID = odbRID;
	}

	public String getScreenName() {
		return screenName;
	}

	public String getMapSet() {
		return mapSet;
	}

	public Integer getScreenType() {
		return screenType;
	}

	/** @return "mapSet-name", or the name alone when there is no map set or it is ignored */
	public String getScreenNameToPrint() {
		// Example: map set "MS1" and screen "SCR1" give "MS1-SCR1". With type 65, or a null or
		// empty map set, they give "SCR1".
		return mapSet == null || mapSet.isEmpty() || Integer.valueOf(MFS_TYPE).equals(screenType) ? screenName : mapSet + "-" + screenName;
	}

	@Override
	protected Object[] values() {
		return new Object[] { screenName, mapSet, screenId, screenType, odbRID };
	}
}
