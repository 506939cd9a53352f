package org.eclipse.update.internal.core;

import java.io.File;
import java.net.URL;

public class UpdateManagerUtils {

	/**
	 * Two URLs are the same when they are equal, or when both are file URLs naming the same file
	 * once java.io.File has normalised their paths. A null URL is never the same as any other.
	 */
	public static boolean sameURL(URL url1, URL url2) {
		if (url1 == null || url2 == null)
			return false;

		if (url1.equals(url2))
			return true;

		// Non-file URLs that differ are never the same, even when they name one resource.
		if (!"file".equalsIgnoreCase(url1.getProtocol()) || !"file".equalsIgnoreCase(url2.getProtocol()))
			return false;

		// File.equals compares the normalised paths, for example doubled slashes.
		return new File(url1.getFile()).equals(new File(url2.getFile()));
	}
}
