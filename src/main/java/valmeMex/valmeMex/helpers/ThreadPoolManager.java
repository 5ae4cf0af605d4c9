/*
 * Runs background tasks on one shared pool that starts threads as needed and reuses idle ones, so
 * a task doesn't queue behind others.
 */
package valmeMex.valmeMex.helpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared thread pool for background work.
 */
public class ThreadPoolManager {
  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

  private ThreadPoolManager() {
  }

  public static void execute(Runnable task) {
    EXECUTOR.execute(task);
  }
}
