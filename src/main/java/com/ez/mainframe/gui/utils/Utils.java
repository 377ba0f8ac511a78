package com.ez.mainframe.gui.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The resource kinds a call graph can show: label (as the settings pages list it) to the usage vertex classes read
 * for it.
 */
public final class Utils {

	public static final Map<String, List<String>> resourceTypesLbl;

	static {
		// Insertion order is kept; the settings page lists its resource check boxes in this order.
		Map<String, List<String>> m = new LinkedHashMap<>();
		m.put("Files", List.of("FileUsageInfo"));
		m.put("SQL tables", List.of("SQLUsageInfo"));
		m.put("Transactions", List.of("TranUsageInfo", "IMSTransactionUsageInfo"));
		m.put("Screens", List.of("ScreenUsageInfo", "IMSMODUsageInfo"));
		m.put("MQ queues", List.of("MQManUsageInfo", "MQQUsageInfo", "IMSMqUsageInfo"));
		m.put("IMS terminals", List.of("IMSTerminalUsageInfo"));
		m.put("IMS segments", List.of("IMSSegmentUsageInfo"));
		m.put("Adabas files", List.of("AdabasFileUsageInfo"));
		m.put("Datacom tables", List.of("DatacomUsageInfo"));
		m.put("DAL files", List.of("DALUsageInfo"));
		m.put("DBI", List.of("DBIUsageInfo"));
		m.put("IDMS records and sets", List.of("IDMSRecordUsageInfo", "IDMSSetUsageInfo"));
		// Callers can read the map but not change it; each class list is unmodifiable too.
		resourceTypesLbl = Collections.unmodifiableMap(m);
	}

	private Utils() {
	}
}
