package play;

/**
 * The engine's outbound request channel (GameEngine.getScreen()): messages for the app server go
 * out in order.
 */
public interface GameScreen {
  /** Queues a message; it goes out after those queued before it. */
  void send(String message);

  /** Connect and read time-out of each send, ms. */
  void setTimeout(long timeout);

  /** The number of tries a message gets before it waits for resume. */
  void setValue(int value);

  /** Sends what is still queued (the app is active again). */
  void resume();

  /** Drops the queue; nothing more is sent. */
  void destroy();
}
