package t5;

/** A listener of platform system events, registered with SystemEventDispatcher. */
public interface SystemEventListener {
}
