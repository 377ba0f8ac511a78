package com.ez.gdb.core.analysis;

import java.util.ArrayList;
import java.util.List;

import com.ez.gdb.core.itf.IODBAdminService;
import com.ez.internal.utils.ServiceUtils;

/**
 * Filters projects by their graph database.
 */
public final class GdbFilterUtils {

	private GdbFilterUtils() {
	}

	/**
	 * @return the projects that have a graph database; null when the graph database service is missing
	 */
	public static List<String> checkDefinition(List<String> projectNames) {
		// Null, not an empty list, signals that the service is missing; an empty list means no
		// project has a database. The order of projectNames is kept.
		IODBAdminService service = ServiceUtils.getService(IODBAdminService.class);
		if (service == null) {
			return null;
		}
		List<String> result = new ArrayList<>();
		for (String name : projectNames) {
			if (service.hasDatabase(name)) {
				result.add(name);
			}
		}
		return result;
	}
}
