package display;

/**
 * The app's shared services by class (GameEngine.getDisplayHelper()): one instance of each, made
 * on first request with the class's no-argument constructor.
 */
public interface DisplayHelper {
  /** The instance of the class, created when there is none yet. */
  Object get(Class type);

  /** The instance of the class if one was created, else null. */
  Object find(Class type);

  /** Makes every service anew, so each starts again from its class's constructor. */
  void refresh();

  /** Forgets every instance (engine shutdown). */
  void destroy();
}
