/*
 * Bundles one open stream connection with its data streams and the bookkeeping a pool needs for
 * it: when it was last used, whether it is handed out, and whether it must be closed on return
 * instead of reused.
 */
package net.pelvovan;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import o7.StreamConnection;

/**
 * An open connection in the pool, for the endpoint (name = host name, host = its address, port).
 */
class PooledConnection {
  final String name;
  final String host;
  final int port;
  final StreamConnection connection;
  final DataOutputStream output;
  final DataInputStream input;
  /**
   * Starts at the time the entry is created.
   */
  long lastUsed = System.currentTimeMillis();
  boolean borrowed = false;
  /** Close on return: the pool dropped it while borrowed. */
  boolean discard = false;

  PooledConnection(String name, String host, int port, StreamConnection connection, DataOutputStream output, DataInputStream input) {
    this.name = name;
    this.host = host;
    this.port = port;
    this.connection = connection;
    this.output = output;
    this.input = input;
  }

  /** Closes the streams and the connection; failures are ignored. */
  void close() {
    // Each close is tried on its own, so a failing output close still lets the input and the
    // connection close.
    try {
      if (output != null) {
        output.close();
      }
    } catch (Exception e) {
    }
    try {
      if (input != null) {
        input.close();
      }
    } catch (Exception e) {
    }
    try {
      connection.close();
    } catch (Exception e) {
    }
  }
}
