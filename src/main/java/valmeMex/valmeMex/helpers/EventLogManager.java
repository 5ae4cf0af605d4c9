/*
 * Writes cache events as debug lines through Logger, so each reaches the device log and, once the
 * application has started, the log file; one shared instance serves all callers.
 */
package valmeMex.valmeMex.helpers;

/**
 * Records the app's events through the Logger.
 */
public class EventLogManager {
  private static final EventLogManager INSTANCE = new EventLogManager();

  private EventLogManager() {
  }

  public static EventLogManager getInstance() {
    return INSTANCE;
  }

  public void logCachedFilesDeletedEvent(int count) {
    Logger.logDebug("event: cached files deleted, count: " + count);
  }

  public void logCachedFileRecoveredEvent(long secondsInPending) {
    Logger.logDebug("event: cached file recovered after " + secondsInPending + " seconds pending deletion");
  }
}
