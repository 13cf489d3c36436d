/*
 * Runs queued Runnable requests one at a time on a single daemon thread, shared app-wide through
 * getInstance. submit, start and stop change the queue and the stopped flag under the object's
 * lock, and wake starts a worker only when none exists. The worker takes one request at a time
 * under the same lock and runs it outside the lock. When it finds itself stopped or out of work it
 * clears worker itself, so the next wake starts a fresh thread.
 */
package net;

import java.util.Vector;

/**
 * The worker thread that runs the app's server requests one after the other. submit queues a
 * request and starts the worker when needed; stop (the app went inactive) lets the worker end
 * after the current request and keeps the rest queued until start or the next submit.
 */
public class Network {
  static Network instance = null;

  /**
   * Requests in submission order; the worker always takes element 0.
   */
  final Vector<Runnable> queue = new Vector<Runnable>();
  /**
   * Null whenever no worker thread runs; wake sets it and work clears it, both under the lock.
   */
  Thread worker = null;
  boolean stopped = false;

  public static synchronized Network getInstance() {
    if (instance == null) {
      instance = new Network();
    }
    return instance;
  }

  /** Queues a request; a new request also lifts a stop, since someone asked for it now. */
  public synchronized void submit(Runnable request) {
    queue.addElement(request);
    stopped = false;
    wake();
  }

  public synchronized void start() {
    stopped = false;
    wake();
  }

  public synchronized void stop() {
    stopped = true;
  }

  /**
   * Callers must hold the lock, and every caller here is synchronized, so the check and the thread
   * start can't interleave with work clearing worker.
   */
  void wake() {
    if (stopped || queue.isEmpty()) {
      return;
    }
    if (worker == null) {
      worker = new Thread("Network") {
        @Override
        public void run() {
          work();
        }
      };
      worker.setDaemon(true);
      worker.start();
    }
  }

  void work() {
    while (true) {
      Runnable next;
      synchronized (this) {
        // Clearing worker in the same locked block as the check means a submit arriving just after
        // sees null and starts a new thread, so a queued request is not left without a worker.
        if (stopped || queue.isEmpty()) {
          worker = null;
          return;
        }
        next = queue.remove(0);
      }
      try {
        // Runs outside the lock so submit and stop don't wait for a request; a stop therefore
        // takes effect only after the current request returns.
        next.run();
      } catch (RuntimeException e) {
        // A failing request is printed and the loop goes on to the next one.
        e.printStackTrace();
      }
    }
  }
}
