/*
 * A single shared engine task: each tick runs GameEngine.collectGarbage and, when needsRedraw is
 * up, clears the flag and asks the canvas view to repaint.
 */
package tasks;

import base.Task;
import game.engine.GameEngine;

/**
 * The engine's housekeeping task, posted at the first start: each tick it runs a pending garbage
 * collection (GameEngine.requestGC) and repaints the canvas when GameEngine.needsRedraw is set.
 */
public class Tasks implements Task {
  static Tasks instance = null;

  public static synchronized Tasks getInstance() {
    if (instance == null) {
      instance = new Tasks();
    }
    return instance;
  }

  @Override
  public void tick() {
    GameEngine.collectGarbage();
    if (GameEngine.needsRedraw) {
      // The flag is cleared before the repaint is posted, so a redraw requested after this point
      // raises it again and is served on the next tick.
      GameEngine.needsRedraw = false;
      if (GameEngine.canvasView != null) {
        GameEngine.canvasView.postInvalidate();
      }
    }
  }

  /** Stops the ticks (engine release). */
  public void cancel() {
    GameEngine.removeTask(this);
  }
}
