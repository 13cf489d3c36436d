/*
 * Base for callbacks that carry their own arguments: one constructor sets value and the other sets
 * payload and sender, and the fields it does not set stay null.
 */
package tasks;

/**
 * A Runnable that carries its data: a value, or a payload and the object that sent it. Subclasses
 * implement run and read the fields.
 */
public abstract class AlertListener implements Runnable {
  public String value;
  public Object payload;
  public Object sender;

  public AlertListener(String value) {
    this.value = value;
  }

  public AlertListener(Object payload, Object sender) {
    this.payload = payload;
    this.sender = sender;
  }
}
