package com.ez.workspace.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** File helpers: unpacking a zip archive and deleting a folder tree. */
public final class FileUtils {

	private static final Logger L = LoggerFactory.getLogger(FileUtils.class);

	private FileUtils() {
	}

	/**
	 * Unpacks a zip archive into a folder.
	 *
	 * @return false when the archive could not be read or unpacked
	 */
	public static boolean unZipIt(String zipFile, String destDir) {
		// Entry names are resolved against this folder as they stand.
		Path dest = Path.of(destDir);
		try (InputStream in = Files.newInputStream(Path.of(zipFile)); ZipInputStream zin = new ZipInputStream(in)) {
			boolean any = false;
			for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
				Path target = dest.resolve(e.getName());
				if (e.isDirectory()) {
					Files.createDirectories(target);
				} else {
					// Archives may hold files without entries for their folders, so each file's
					// parent folders are made first.
					Files.createDirectories(target.getParent());
					// Only the current entry is read from zin; a file left by an earlier unpack is
					// overwritten.
					Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
				}
				any = true;
			}
			// An archive without any entry also gives false.
			return any;
		} catch (IOException | IllegalArgumentException e) {
			L.error("cannot unzip {} into {}", zipFile, destDir, e);
			return false;
		}
	}

	/** Deletes a folder with all its content. */
	public static boolean deleteFolder(File folder) {
		// listFiles is null for a plain file or an unreadable folder, so then only the folder
		// itself is deleted.
		File[] children = folder.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteFolder(c);
			}
		}
		// Only this delete decides the result: a child left behind keeps the folder non-empty, so
		// this also fails.
		return folder.delete();
	}
}
