/*
 * Adds socket tuning to a stream connection; the byte constants name the option argument of
 * setSocketOption, so callers can pass them instead of raw numbers.
 */
package o7;

import java.io.IOException;

/**
 * A TCP socket connection. setSocketOption sets an option: 0 delay (0 sends small writes at once,
 * no Nagle), 1 linger (seconds, 0 off), 2 keep-alive (0 off), 3 receive buffer, 4 send buffer
 * (bytes).
 */
public interface SocketConnection extends StreamConnection {
  byte DELAY = 0;
  byte LINGER = 1;
  byte KEEPALIVE = 2;
  byte RCVBUF = 3;
  byte SNDBUF = 4;

  void setSocketOption(byte option, int value) throws IOException;
}
