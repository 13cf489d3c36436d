/*
 * Single-thread scheduler. postDelayed keeps jobs sorted by due time, and each pass of run stamps
 * the engine clocks, runs the due jobs, then ticks the TaskRunner. It then sleeps until the next
 * tick or the next job, whichever is first. pause stops jobs and tasks but the clock stamping
 * continues, and posting or resume wakes the sleeping loop.
 */
package runtime;

import java.util.Vector;

import game.engine.GameEngine;

/**
 * The engine's main loop, on its own thread. Every pass (about every TICK ms) it sets
 * GameEngine.startMillis and serverTime to the current time, runs the posted Runnables that are
 * due, in order, and then the due tasks of GameEngine.taskRunner. While paused it only waits. The
 * loop ends once this is no longer GameEngine.mainThread (the engine was released).
 */
public class MainThread implements Runnable {
  /**
   * Longest sleep of one pass, in ms.
   */
  static final int TICK = 50;

  static class Job {
    final Runnable runnable;
    final long due;

    Job(Runnable runnable, long due) {
      this.runnable = runnable;
      this.due = due;
    }
  }

  final Vector<Job> jobs = new Vector<Job>();
  Thread thread = null;
  /**
   * Shared between threads, so it is read and written only under this object's lock.
   */
  boolean paused = false;

  /**
   * A second call does nothing while the thread field is set, so only one loop thread is ever
   * started.
   */
  public synchronized void startLoop() {
    if (thread == null) {
      thread = new Thread(this, "MainThread");
      thread.start();
    }
  }

  public void post(Runnable r) {
    postDelayed(r, 0);
  }

  /** Runs r on the loop thread after delay ms; jobs with the same due time run in posting order. */
  public synchronized void postDelayed(Runnable r, long delay) {
    long due = System.currentTimeMillis() + Math.max(0L, delay);
    int i = jobs.size();
    // The scan goes back from the end past later jobs only. For example, with dues 100, 200, 200,
    // a new 200 lands after both 200s, which keeps posting order.
    while (i > 0 && jobs.elementAt(i - 1).due > due) {
      i--;
    }
    jobs.insertElementAt(new Job(r, due), i);
    // Wakes the loop so a job due sooner than the current sleep is not late.
    notifyAll();
  }

  /** Runs r at once when called on the loop thread, else posts it. */
  public void execute(Runnable r) {
    // On the loop thread the runnable runs inline, before any queued job.
    if (Thread.currentThread() == thread) {
      r.run();
    } else {
      post(r);
    }
  }

  public synchronized void pause() {
    paused = true;
  }

  public synchronized void resume() {
    paused = false;
    notifyAll();
  }

  @Override
  public void run() {
    // The loop ends on the next pass once the engine points at another MainThread or none.
    while (GameEngine.mainThread == this) {
      long now = System.currentTimeMillis();
      GameEngine.startMillis = now;
      GameEngine.serverTime = now;
      boolean running;
      // The lock is held only for the flag, not while jobs run.
      synchronized (this) {
        running = !paused;
      }
      if (running) {
        runJobs(now);
        TaskRunner runner = GameEngine.taskRunner;
        if (runner != null) {
          runner.tick(now);
        }
      }
      synchronized (this) {
        // The sleep is what is left of TICK after this pass. For example, a 20 ms pass leaves 30
        // ms.
        long wait = TICK - (System.currentTimeMillis() - now);
        // An earlier job shortens the sleep; while paused the head job is ignored and the loop
        // sleeps a full tick.
        if (!paused && !jobs.isEmpty()) {
          wait = Math.min(wait, jobs.elementAt(0).due - System.currentTimeMillis());
        }
        if (wait > 0) {
          try {
            wait(wait);
          } catch (InterruptedException e) {
            // Being interrupted ends the loop thread.
            return;
          }
        }
      }
    }
  }

  void runJobs(long now) {
    while (true) {
      Job job;
      synchronized (this) {
        // Jobs are taken one at a time under the lock and run outside it, so a job may post more
        // jobs; jobs due later than now wait for a later pass.
        if (jobs.isEmpty() || jobs.elementAt(0).due > now || paused) {
          return;
        }
        job = jobs.remove(0);
      }
      // A failing job is reported, and the remaining due jobs still run.
      try {
        job.runnable.run();
      } catch (Exception e) {
        GameEngine.reportError(-1004, e);
      }
    }
  }
}
