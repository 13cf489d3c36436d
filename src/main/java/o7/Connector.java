package o7;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens connections by URL; "socket://host:port" gives a SocketConnection over a TCP socket,
 * "file:///path" a net.valvovik.FileConnection on a file under one of RootRegistry's roots.
 */
public class Connector {
  static final int CONNECT_TIMEOUT = 15000;

  public static Object open(String url) throws IOException {
    if (url.startsWith("file:///")) {
      return new FileConnection(url.substring(8));
    }
    if (!url.startsWith("socket://")) {
      throw new IOException("unsupported connection " + url);
    }
    String address = url.substring(9);
    int colon = address.lastIndexOf(':');
    // A missing colon (-1) or one right at the start (0) leaves no host, so both are refused.
    if (colon <= 0) {
      throw new IOException("no port in " + url);
    }
    int port;
    try {
      port = Integer.parseInt(address.substring(colon + 1));
    } catch (NumberFormatException e) {
      // Rethrown as IOException so callers see one exception type for every bad URL.
      throw new IOException("bad port in " + url);
    }
    Socket socket = new Socket();
    // connect throws SocketTimeoutException, an IOException, when no connection is made within 15
    // seconds.
    socket.connect(new InetSocketAddress(address.substring(0, colon), port), CONNECT_TIMEOUT);
    return new SocketConnectionImpl(socket);
  }

  static class SocketConnectionImpl implements SocketConnection {
    final Socket socket;

    SocketConnectionImpl(Socket socket) {
      this.socket = socket;
    }

    @Override
    public InputStream a() throws IOException {
      return socket.getInputStream();
    }

    @Override
    public DataOutputStream d() throws IOException {
      // Each call wraps the socket's stream anew; all wrappers share the one underlying stream.
      return new DataOutputStream(socket.getOutputStream());
    }

    @Override
    public DataInputStream i() throws IOException {
      return new DataInputStream(socket.getInputStream());
    }

    @Override
    public void setSocketOption(byte option, int value) throws IOException {
      switch (option) {
        case DELAY:
          // DELAY 0 means no delay, so value 0 turns TCP_NODELAY on.
          socket.setTcpNoDelay(value == 0);
          break;
        case LINGER:
          // A positive value turns linger on for that many seconds; 0 or below turns it off, with
          // the time clamped to 0.
          socket.setSoLinger(value > 0, Math.max(0, value));
          break;
        case KEEPALIVE:
          socket.setKeepAlive(value != 0);
          break;
        case RCVBUF:
          socket.setReceiveBufferSize(value);
          break;
        case SNDBUF:
          socket.setSendBufferSize(value);
          break;
        default:
          // Unknown option codes are rejected instead of ignored.
          throw new IllegalArgumentException("option " + option);
      }
    }

    @Override
    public void close() throws IOException {
      socket.close();
    }
  }
}
