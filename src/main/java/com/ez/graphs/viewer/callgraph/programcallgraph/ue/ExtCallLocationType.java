/*
 * Maps numeric location codes to two known location kinds, sends every other code to UNDEFINED,
 * and gives each kind a localized label.
 */
package com.ez.graphs.viewer.callgraph.programcallgraph.ue;

import com.ez.graphs.viewer.callgraph.internal.Messages;

public enum ExtCallLocationType {

	APPLICATION(1),
	CICSREGION(2),
	UNDEFINED(-1);

	private Integer id;

	private ExtCallLocationType(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	/**
	 * Codes 1 and 2 map to their constants and every other code maps to UNDEFINED, so
	 * getLocType(x.getId()) returns x for all three constants (-1 falls to the default); a null
	 * argument throws NullPointerException when the switch unboxes it.
	 */
	public static ExtCallLocationType getLocType(Integer locationType) {
		switch (locationType) {
		case 1:
			return APPLICATION;
		case 2:
			return CICSREGION;
		default:
			return UNDEFINED;
		}
	}

	public String getDescription() {
		if (equals(APPLICATION)) {
			return Messages.getString(ExtCallLocationType.class, "prj.lbl");
		} else if (equals(CICSREGION)) {
			return Messages.getString(ExtCallLocationType.class, "reg.lbl");
		} else {
			return Messages.getString(ExtCallLocationType.class, "undef.lbl");
		}
	}
}
