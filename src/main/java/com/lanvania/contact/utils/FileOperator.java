/*
 * Downloads a URL into a .tmp sibling file and renames it into place only after the whole stream
 * has been copied.
 */
package com.lanvania.contact.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileOperator {

	/**
	 * Saves the picture at url to path, making its folder. The file is written under a temporary
	 * name first, so a failed download never leaves a partial file at path.
	 * @return whether the file was saved
	 */
	public static boolean downWeiboUserImg(String url, String path) {
		File file = new File(path), tmp = new File(path + ".tmp");
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(tmp)) {
			byte[] buf = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			tmp.delete();
			DebugUtil.debug("download failed: " + url + " " + e);
			return false;
		}
		// The result is renameTo's own, so a failed rename also returns false.
		return tmp.renameTo(file);
	}
}
