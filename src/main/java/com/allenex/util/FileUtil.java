/*
 * Deletes a file or a directory depth-first, because a directory can be deleted only after its
 * children are gone.
 */
package com.allenex.util;

import java.io.File;

public class FileUtil {

	/** 删除文件, 或目录及其中的全部文件 */
	public static void delteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delteFile(child);
			}
		}
		file.delete();
	}
}
