/*
 * Stand-in for the maker's general-purpose file system utilities (class FileSystemUtil), which
 * cannot be had. Holds only the members this project calls.
 */
package com.lanbelor.generalpurpose.utils.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class FileSystemUtil {

	/**
	 * Adds the files below dir whose name ends with ending, in name order; subfolders are searched
	 * only when recursive, and hidden files and folders are left out when ignoreHidden. A folder
	 * that does not exist adds nothing.
	 */
	public static void listFiles(File dir, String ending, List<File> list, boolean recursive, boolean ignoreHidden) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (ignoreHidden && f.isHidden()) {
				continue;
			}
			if (f.isDirectory()) {
				if (recursive) {
					listFiles(f, ending, list, true, ignoreHidden);
				}
			} else if (f.getName().endsWith(ending)) {
				list.add(f);
			}
		}
	}

	public static byte[] readFromFile(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	/**
	 * Writes the bytes, creating missing parent folders.
	 */
	public static void writeBytesToFile(File f, byte[] bytes) throws IOException {
		File parent = f.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		Files.write(f.toPath(), bytes);
	}
}
