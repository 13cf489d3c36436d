package net.valvovik;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.NoSuchElementException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import o7.Connector;

/** File roots (RootRegistry) and file:/// connections (FileConnection) opened through the Connector. */
@RunWith(RobolectricTestRunner.class)
public class FileConnectionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String root() {
		return tmp.getRoot().getAbsolutePath().substring(1) + "/";
	}

	@Test
	public void aFileUnderARootIsCreatedWrittenReadListedAndDeleted() throws Exception {
		RootRegistry.registerRoot(root());
		// Registering the same root twice still lists it once.
		RootRegistry.registerRoot(root());
		Enumeration e = RootRegistry.listRoots();
		assertEquals(1, Collections.frequency(Collections.list(e), root()));
		try {
			// Collections.list consumed the enumeration, so another nextElement throws.
			e.nextElement();
			fail();
		} catch (NoSuchElementException expected) {
		}
		FileConnection f = (FileConnection) Connector.open("file:///" + root() + "notes.txt");
		assertFalse(f.exists());
		assertEquals(-1, f.fileSize());
		f.create();
		DataOutputStream out = f.d();
		out.writeUTF("39.9,116.4");
		out.close();
		assertEquals("39.9,116.4", f.i().readUTF());
		// writeUTF prefixes a 2-byte length: 10 characters plus 2 gives 12 bytes.
		assertEquals(12, f.fileSize());
		try {
			f.create();
			fail();
		} catch (IOException expected) {
		}
		FileConnection dir = (FileConnection) Connector.open("file:///" + root() + "tracks");
		dir.mkdir();
		FileConnection top = (FileConnection) Connector.open("file:///" + root());
		assertTrue(top.isDirectory());
		// Directories are listed with a trailing slash, files without.
		assertEquals(new HashSet<Object>(Arrays.asList("notes.txt", "tracks/")), new HashSet<Object>(Collections.list(top.list())));
		f.delete();
		assertFalse(new File(tmp.getRoot(), "notes.txt").exists());
		try {
			// After delete, opening a stream fails with IllegalStateException.
			f.i();
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test(expected = IOException.class)
	public void aPathUnderNoRootIsRefused() throws Exception {
		Connector.open("file:///" + root() + "notes.txt");
	}
}
