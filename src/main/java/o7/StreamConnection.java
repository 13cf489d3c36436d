/*
 * Declares the stream getters and close that a connection offers; any of them, close included, may
 * throw IOException.
 */
package o7;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** A stream connection: a() input stream, d() data output stream, i() data input stream. */
public interface StreamConnection {
  InputStream a() throws IOException;

  DataOutputStream d() throws IOException;

  DataInputStream i() throws IOException;

  void close() throws IOException;
}
