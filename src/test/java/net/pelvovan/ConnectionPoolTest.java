/*
 * Exercises ConnectionPool with a fake StreamConnection whose close only records the call, so the
 * tests can see which entries the pool closes. Entries are matched by host, address and port.
 * Borrowing takes a free entry and returnConnection frees it again, while the age limit given to
 * the constructor decides when an entry expires.
 */
package net.pelvovan;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import o7.StreamConnection;

/** Borrowing, returning and expiring pooled connections. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionPoolTest {
	/**
	 * The stream accessors return null; the pool tests never read or write through the connection.
	 */
	static class Conn implements StreamConnection {
		boolean closed;
		public InputStream a() { return null; }
		public DataOutputStream d() { return null; }
		public DataInputStream i() { return null; }
		public void close() { closed = true; }
	}

	@Test
	public void borrowTakesAMatchingFreeEntryAndReturnFreesIt() {
		// The second argument, 60000 ms here, is the age limit; nothing expires in this test.
		ConnectionPool pool = new ConnectionPool(2, 60000);
		Conn a = new Conn(), b = new Conn();
		pool.addConnection("gps.example", "127.0.0.1", 80, a, null, null);
		pool.addConnection("gps.example", "127.0.0.1", 80, b, null, null);
		PooledConnection first = pool.borrowConnection("gps.example", "127.0.0.1", 80);
		assertSame(a, first.connection);
		assertSame(b, pool.borrowConnection("gps.example", "127.0.0.1", 80).connection);
		// Both entries are in use, so a third borrow finds nothing free and returns null rather
		// than blocking.
		assertNull(pool.borrowConnection("gps.example", "127.0.0.1", 80));
		// host and address are matched each as itself, and the port too
		pool.returnConnection(first);
		assertNull(pool.borrowConnection("127.0.0.1", "gps.example", 80));
		assertNull(pool.borrowConnection("gps.example", "127.0.0.1", 81));
		assertSame(first, pool.borrowConnection("gps.example", "127.0.0.1", 80));
		// closeConnection closes the underlying connection and removes the entry, so it can't be
		// borrowed again.
		pool.closeConnection(first);
		assertTrue(a.closed);
		assertNull(pool.borrowConnection("gps.example", "127.0.0.1", 80));
	}

	@Test
	public void expiredEntriesAreClosedAndTheNextOneIsStillFound() throws Exception {
		// A 100 ms age limit with 200 ms sleeps makes the first entry expire before the second is
		// added.
		ConnectionPool pool = new ConnectionPool(2, 100);
		Conn old = new Conn(), fresh = new Conn();
		pool.addConnection("gps.example", "127.0.0.1", 80, old, null, null);
		Thread.sleep(200);
		pool.addConnection("gps.example", "127.0.0.1", 80, fresh, null, null);
		// The borrow passes the expired entry, closing it, and still returns the fresh one after
		// it.
		PooledConnection p = pool.borrowConnection("gps.example", "127.0.0.1", 80);
		assertSame(fresh, p.connection);
		assertTrue(old.closed);
		// a borrowed entry that expires is dropped now and closed when it comes back
		Thread.sleep(200);
		assertNull(pool.borrowConnection("gps.example", "127.0.0.1", 80));
		assertFalse(fresh.closed);
		pool.returnConnection(p);
		assertTrue(fresh.closed);
		assertNull(pool.borrowConnection("gps.example", "127.0.0.1", 80));
	}
}
