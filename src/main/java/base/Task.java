package base;

/** A job the engine ticks on its main thread (GameEngine.post / scheduleTask until removeTask). */
public interface Task {
  void tick();
}
