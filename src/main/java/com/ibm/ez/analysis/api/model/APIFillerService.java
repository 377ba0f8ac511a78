package com.ibm.ez.analysis.api.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ez.workspace.preferences.WorkspacePrefUtils;

/**
 * The API catalog is the CSV file named by the preference api.catalog: one line per service of an API,
 * "API,SERVICE,TARGET_TYPE,TARGET" (TARGET_TYPE one of {@link ApiTargetType}); lines starting with "#" are comments.
 */
public class APIFillerService implements IAPIFillerService {

	@Override
	public Collection<Node> getAPIs(Node service) {
		// The catalog is read again at each call.
		List<Node> apis = new ArrayList<>();
		for (Node api : getCatalog()) {
			// contains uses Node.equals, so a service matches by type and name only, whatever its
			// target.
			if (api.getChildren().contains(service)) {
				apis.add(api);
			}
		}
		return apis;
	}

	/**
	 * @return the APIs of the catalog, read again at each call, each with its services; empty when no catalog is set
	 */
	public List<Node> getCatalog() {
		String file = WorkspacePrefUtils.getPreferenceStore().getString("api.catalog");
		// A blank path means no catalog; a set but unreadable file is an error below.
		if (file.isBlank()) {
			return new ArrayList<>();
		}
		List<String> lines;
		try {
			lines = Files.readAllLines(Path.of(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read the API catalog " + file, e);
		}
		Map<String, Node> apis = new LinkedHashMap<>();
		for (String line : lines) {
			if (line.isBlank() || line.trim().startsWith("#")) {
				continue;
			}
			// No quoting: fields cannot hold commas, fewer than four fields throw
			// ArrayIndexOutOfBoundsException, and fields past the fourth are ignored.
			// "A,S,PROGRAM,P" gives API A with service S running program P.
			String[] f = line.split(",");
			// The lines of one API gather into one node; APIs keep the order of their first line.
			Node api = apis.computeIfAbsent(f[0].trim(), name -> new Node(ApiInterface.Type.API, name));
			Node service = new Node(ApiInterface.Type.SERVICE, f[1].trim());
			// An unknown target type throws IllegalArgumentException.
			service.setTargetType(ApiTargetType.valueOf(f[2].trim()));
			service.getInfo().put("target", f[3].trim());
			// A repeated service line adds a second equal child.
			api.getChildren().add(service);
		}
		return new ArrayList<>(apis.values());
	}
}
