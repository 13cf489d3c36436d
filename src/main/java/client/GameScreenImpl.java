package client;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Vector;

import game.engine.GameEngine;
import net.Network;
import play.GameScreen;
import util.PrefUtils;

/**
 * The outbound request channel. A message is a request of the app server: a path and query
 * relative to GameEngine.getServerUrl() (or a whole http URL), sent as an HTTP GET on the
 * net.Network worker. Messages go out one after the other in the order queued; one that fails all
 * its tries stays at the head of the queue until resume. wapProxy (option wapproxy_enable) sends
 * through the platform's HTTP proxy; without it requests go direct.
 */
public class GameScreenImpl implements GameScreen {
  public boolean wapProxy = PrefUtils.getInt("wapproxy_enable", 0) == 1;

  final Vector<String> queue = new Vector<String>();
  int timeout = 20000;
  int tries = 1;
  boolean sending = false;
  boolean destroyed = false;

  @Override
  public void send(String message) {
    synchronized (this) {
      if (destroyed) {
        return;
      }
      queue.addElement(message);
    }
    post();
  }

  @Override
  public synchronized void setTimeout(long timeout) {
    this.timeout = (int) Math.max(0, Math.min(timeout, Integer.MAX_VALUE));
  }

  @Override
  public synchronized void setValue(int value) {
    tries = Math.max(1, value);
  }

  @Override
  public void resume() {
    post();
  }

  @Override
  public synchronized void destroy() {
    destroyed = true;
    queue.removeAllElements();
  }

  /** Hands the queue to the network worker unless a pass is already under way. */
  void post() {
    synchronized (this) {
      if (sending || destroyed || queue.isEmpty()) {
        return;
      }
      sending = true;
    }
    Network.getInstance().submit(new Runnable() {
      @Override
      public void run() {
        drain();
      }
    });
  }

  void drain() {
    while (true) {
      String message;
      int count;
      synchronized (this) {
        if (destroyed || queue.isEmpty()) {
          sending = false;
          return;
        }
        message = queue.firstElement();
        count = tries;
      }
      boolean sent = false;
      for (int i = 0; i < count && !sent; i++) {
        sent = deliver(message);
      }
      synchronized (this) {
        if (!sent) {
          sending = false;
          return;
        }
        if (!queue.isEmpty() && queue.firstElement() == message) {
          queue.removeElementAt(0);
        }
      }
    }
  }

  /** One try: true when the server answered 200. */
  boolean deliver(String message) {
    HttpURLConnection c = null;
    try {
      URL url = new URL(message.startsWith("http://") || message.startsWith("https://") ? message
          : GameEngine.getServerUrl() + message);
      c = (HttpURLConnection) (wapProxy ? url.openConnection() : url.openConnection(Proxy.NO_PROXY));
      c.setConnectTimeout(timeout);
      c.setReadTimeout(timeout);
      return c.getResponseCode() == HttpURLConnection.HTTP_OK;
    } catch (Exception e) {
      GameEngine.reportError(-1012, e);
      return false;
    } finally {
      if (c != null) {
        c.disconnect();
      }
    }
  }
}
