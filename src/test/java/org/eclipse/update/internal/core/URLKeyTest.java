/*
 * Checks that a URLKey equals another key or a plain URL naming the same file despite a trailing
 * or doubled slash, but not another path, an http URL or null, and that equal keys find each other
 * in a Hashtable.
 */
package org.eclipse.update.internal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Hashtable;

import org.junit.Test;

public class URLKeyTest {

	@Test
	public void equalityAndHashtableLookup() throws Exception {
		URLKey dir = new URLKey(new URL("file:/tmp/dir/"));
		assertTrue(dir.equals(new URLKey(new URL("file:/tmp/dir"))));
		assertTrue(dir.equals(new URL("file:/tmp/dir")));
		assertTrue(new URLKey(new URL("file:/tmp//a.jar")).equals(new URL("file:/tmp/a.jar")));

		assertFalse(dir.equals(new URL("file:/tmp/other")));
		assertFalse(new URLKey(new URL("http://localhost/tmp/dir")).equals(new URL("file:/tmp/dir")));
		assertFalse(dir.equals(null));
		assertFalse(new URLKey(null).equals(new URL("file:/tmp/dir")));

		Hashtable table = new Hashtable();
		table.put(new URLKey(new URL("file:/tmp/a.jar")), "value");
		// The lookup uses a second, separately built key, so equal keys must also hash alike.
		assertEquals("value", table.get(new URLKey(new URL("file:/tmp/a.jar"))));
	}
}
