/*
 * Holds the repeating tasks that MainThread ticks on each pass. Each entry keeps its next due
 * time, which moves forward by the period after every run. Scheduling, removal and pausing are
 * locked, while tick works on a snapshot so tasks may change the list while they run.
 */
package runtime;

import java.util.Vector;

import base.Task;
import game.engine.GameEngine;

/**
 * The engine's repeating tasks. A task scheduled with a period of 0 ticks on every pass of the
 * main loop, one with a period of n ms at most once per n ms, the first time n ms after it was
 * scheduled; it keeps ticking until removed. pause/resume nest: tasks tick only while no pause
 * is open.
 */
public class TaskRunner {
  static class Entry {
    final Task task;
    final int period;
    /**
     * Next time the task may run; only tick changes it.
     */
    long due;

    Entry(Task task, int period, long due) {
      this.task = task;
      this.period = period;
      this.due = due;
    }
  }

  final Vector<Entry> entries = new Vector<Entry>();
  /**
   * Count of open pauses; tasks tick only while it is 0.
   */
  int pauses = 0;

  /** Schedules the task; scheduling it again replaces the earlier period. */
  public synchronized void schedule(int period, Task task) {
    // Removing first keeps at most one entry per task.
    remove(task);
    // The first run is one period after scheduling. For example, period 1000 at time 5000 gives a
    // first run at 6000 or later.
    entries.addElement(new Entry(task, period, System.currentTimeMillis() + period));
  }

  public synchronized void remove(Task task) {
    for (int i = entries.size() - 1; i >= 0; i--) {
      if (entries.elementAt(i).task == task) {
        entries.removeElementAt(i);
      }
    }
  }

  public synchronized void pause() {
    pauses++;
  }

  public synchronized void resume() {
    // Extra resume calls do not go below 0, so they cannot cancel a later pause.
    if (pauses > 0) {
      pauses--;
    }
  }

  /** Runs the due tasks; called by the main loop. A task that throws is reported and kept. */
  public void tick(long now) {
    Object[] due;
    synchronized (this) {
      if (pauses > 0) {
        return;
      }
      // The snapshot is iterated without the lock, so a task can schedule or remove tasks during
      // the tick.
      due = entries.toArray();
    }
    for (int i = 0; i < due.length; i++) {
      Entry e = (Entry) due[i];
      // This skips entries not yet due and entries removed since the snapshot, including those
      // removed by an earlier task in this same tick.
      if (now < e.due || !entries.contains(e)) {
        continue;
      }
      // The due time is set from now, before running. For example, a 1000 ms task run late at 6020
      // is next due at 7020; with period 0 it runs on every tick.
      e.due = now + e.period;
      try {
        e.task.tick();
      } catch (Exception ex) {
        GameEngine.reportError(-1004, ex);
      }
    }
  }
}
