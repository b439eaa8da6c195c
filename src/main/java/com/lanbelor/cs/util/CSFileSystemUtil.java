package com.lanbelor.cs.util;

import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;

import java.io.File;
import java.util.List;

public class CSFileSystemUtil {
	
	/**
	 * This is read once at class load. Only "true", in any letter case, enables it, so later
	 * changes to the property have no effect.
	 */
	protected static final boolean CS_IGNORE_HIDDEN_FILES = Boolean.valueOf(System.getProperty("spirit.csIgnoreHiddenFiles","false")).booleanValue();
	
	/**
	 * Collects the files of a directory that match the given extension
	 * @param dir - directory from which files are read
	 * @param fileExtension - extension of the files to be added to the list
	 * @param list - receives the found files
	 * @param recursive - whether subdirectories are searched too
	 */
	public static void listFiles(final File dir, final String fileExtension, final List<File> list, final boolean recursive) {
		FileSystemUtil.listFiles(dir, fileExtension, list, recursive, CS_IGNORE_HIDDEN_FILES);
    }

}
