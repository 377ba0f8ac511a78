package com.ez.graphs.viewer.odb.impact.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Export of a computed impact model (disk mode): zips the model folder (metadata.properties, the ig folder and the
 * impact report) so that the impact analysis can load it again ("loadModelFile").
 */
public class ExportImpactModel {

	/** key of the model folder in the graph manager attribute "exportImpactProperties" */
	public static final String MODEL_FILE = "impactGraphModelFile";

	/**
	 * @param exportImpactProperties the graph manager attribute "exportImpactProperties"
	 * @param zipPath the file to write
	 * @return false when there is no model folder to export
	 */
	public boolean export(Map<?, ?> exportImpactProperties, String zipPath) throws IOException {
		File folder = exportImpactProperties == null ? null : (File) exportImpactProperties.get(MODEL_FILE);
		// A folder without metadata.properties is not exported, and then no zip file is created.
		if (folder == null || !new File(folder, "metadata.properties").isFile()) {
			return false;
		}
		zip(folder, new File(zipPath));
		return true;
	}

	public static void zip(File folder, File zipFile) throws IOException {
		Path root = folder.toPath();
		List<Path> files;
		try (Stream<Path> s = Files.walk(root)) {
			// The file list is taken before the zip is opened, so a zip written inside the folder
			// is not added to itself. The walk stream is closed by the try.
			files = s.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (Path p : files) {
				// Entry names are relative to the folder and use '/' separators. Only regular
				// files get entries; directories are implied by the paths.
				zos.putNextEntry(new ZipEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
				Files.copy(p, zos);
				zos.closeEntry();
			}
		}
	}
}
