/*
 * Holds a file name, its program type and a list of position strings as one value, for example a
 * line and column range. Two selections are equal when the name, the type and every position
 * string match in order, and the hash is built from the same three parts, so equal selections hash
 * alike.
 */
package com.ez.mainframe.data.utils;

import java.util.Arrays;
import java.util.Objects;

/** A place in a source file: the file, its type and the position infos (e.g. line and column ranges). */
public class TextSelectionInFile {

	private final String fileName;
	private final String prgType;
	/**
	 * Kept as the array the caller passed; equals and hashCode compare its elements, not the array
	 * reference.
	 */
	private final String[] positionInfos;

	public TextSelectionInFile(String fileName, String fileType, String... positionInfos) {
		this.fileName = fileName;
		this.prgType = fileType;
		this.positionInfos = positionInfos;
	}

	public String getFileName() {
		return fileName;
	}

	public String getPrgType() {
		return prgType;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TextSelectionInFile)) {
			return false;
		}
		TextSelectionInFile o = (TextSelectionInFile) obj;
		return Objects.equals(fileName, o.fileName) && Objects.equals(prgType, o.prgType) && Arrays.equals(positionInfos, o.positionInfos);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fileName, prgType) * 31 + Arrays.hashCode(positionInfos);
	}

	@Override
	public String toString() {
		// The program type is left out of the text, so two selections that differ only by type
		// print the same.
		return fileName + " " + Arrays.toString(positionInfos);
	}
}
