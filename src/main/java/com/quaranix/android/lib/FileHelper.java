/*
 * Deletes a directory tree depth-first, so each folder is already empty when its own delete runs.
 */
package com.quaranix.android.lib;

import java.io.File;

/**
 * 文件操作
 */
public class FileHelper {

	/**
	 * 删除文件夹下的所有文件，deleteThisPath 为 true 时连同文件夹本身
	 */
	public static void deleteFolderFile(String filePath, boolean deleteThisPath) {
		File file = new File(filePath);
		// This is null for a plain file or a missing path, so the recursion stops there.
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				deleteFolderFile(child.getAbsolutePath(), true);
			}
		}
		if (deleteThisPath) {
			file.delete();
		}
	}
}
