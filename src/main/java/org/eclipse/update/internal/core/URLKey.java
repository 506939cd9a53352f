/*
 * Wraps a URL as a hash key whose equals accepts another URLKey or a bare URL, and compares them
 * with UpdateManagerUtils.sameURL unless both are the same object.
 */
package org.eclipse.update.internal.core;

import java.net.URL;

/**
* Hashtable Key that compares URLs with UpdateManagerUtils.sameURL()
*/
public class URLKey {

	private URL url;

	public URLKey(URL url) {
		this.url = url;
	}

	public boolean equals(Object o) {
		if (o == null)
			return false;

		if (this == o)
			return true;

		if (o instanceof URLKey) {
			URLKey b = (URLKey) o;
			// Unwraps the other key and re-enters this method with its URL.
			return equals(b.getURL());
		}

		if (!(o instanceof URL))
			return false;

		URL otherUrl = (URL) o;

		if (url == otherUrl)
			return true;

		return UpdateManagerUtils.sameURL(url, otherUrl);
	}

	public int hashCode() {
		return url.hashCode();
	}

	public URL getURL() { return url; }

}
