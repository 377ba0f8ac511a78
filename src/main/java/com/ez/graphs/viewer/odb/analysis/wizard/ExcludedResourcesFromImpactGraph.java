package com.ez.graphs.viewer.odb.analysis.wizard;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the resources the impact must not enter. File format: one resource a line, {@code <type>=<name>}, type one
 * of dataset, sqlField (name TABLE:FIELD), sqlTable, screen, dalFile, cobolprogram, include; blank lines and lines
 * starting with # are ignored.
 */
public final class ExcludedResourcesFromImpactGraph {

	private static final Logger L = LoggerFactory.getLogger(ExcludedResourcesFromImpactGraph.class);

	private ExcludedResourcesFromImpactGraph() {
	}

	/**
	 * @return resource type -> names; empty when the file cannot be read
	 */
	public static HashMap<String, List<?>> readExcludedResFromFile(String filePath) {
		HashMap<String, List<?>> ret = new HashMap<>();
		try {
			// readAllLines reads the whole file before any line is handled, so a read or UTF-8
			// decoding error leaves the map empty.
			for (String line : Files.readAllLines(Paths.get(filePath), StandardCharsets.UTF_8)) {
				line = line.trim();
				int i = line.indexOf('=');
				// A line with no '=' (i < 0) or with an empty type (i == 0) is skipped; an empty
				// name after '=' is still kept.
				if (line.isEmpty() || line.startsWith("#") || i <= 0) {
					continue;
				}
				// Every value put in this map is an ArrayList of String, so the cast holds; a
				// repeated type appends and duplicate names stay.
				@SuppressWarnings("unchecked")
				List<String> names = (List<String>) ret.computeIfAbsent(line.substring(0, i).trim(), k -> new ArrayList<String>());
				names.add(line.substring(i + 1).trim());
			}
		} catch (IOException e) {
			L.error("cannot read the excluded resources file " + filePath, e);
		}
		return ret;
	}
}
