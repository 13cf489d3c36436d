/*
 * Forwards pause and resume to GameEngine.taskRunner, doing nothing when there is none yet.
 */
package sched;

import game.engine.GameEngine;
import runtime.TaskRunner;

/**
 * Holds and releases the engine's repeating tasks (GameEngine.pauseTasks/resumeTasks). The tasks
 * live in the engine's runtime.TaskRunner, where pauses nest; before start there is none and
 * nothing is held.
 */
public class TaskScheduler {
  public void pause() {
    TaskRunner runner = GameEngine.taskRunner;
    // The runner is read on each call, so it applies to whichever runner the engine has at that
    // moment.
    if (runner != null) {
      runner.pause();
    }
  }

  public void resume() {
    TaskRunner runner = GameEngine.taskRunner;
    if (runner != null) {
      runner.resume();
    }
  }
}
