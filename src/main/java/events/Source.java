/*
 * Contains only the Listener callback type, through which a source reports named events with an
 * attached object.
 */
package events;

/** A part of the app that sends named events to its listener. */
public class Source {
  /** Receives a source's events. */
  public interface Listener {
    void onEvent(String event, Object obj);
  }
}
