package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import valmeMex.valmeMex.AppSheetApplication;

/**
 * Writes each line to the device log and appends it to the app's log file, which the support
 * email attaches.
 */
public class Logger {
  private static final String TAG = "valmeMex";
  private static final String LOG_FILE_NAME = "valmeMex.log";

  private Logger() {
  }

  public static void logDebug(String message) {
    logDebug(TAG, message);
  }

  public static void logDebug(String tag, String message) {
    Log.d(tag, message);
    appendToLogFile(tag + ": " + message);
  }

  public static void logDebugException(String message, Throwable e) {
    Log.d(TAG, message, e);
    // The file holds only text, so the stack trace is written out as a string.
    appendToLogFile(TAG + ": " + message + "\n" + Log.getStackTraceString(e));
  }

  public static String getPathToLogFile(Context context) {
    return new File(context.getFilesDir(), LOG_FILE_NAME).getAbsolutePath();
  }

  // Lines logged before the application has started only reach the device log.
  private static synchronized void appendToLogFile(String line) {
    Context context = AppSheetApplication.getContext();
    if (context == null) {
      return;
    }
    // Append mode, opened per line; synchronized keeps lines from different threads whole.
    try (FileWriter writer = new FileWriter(getPathToLogFile(context), true)) {
      writer.write(line + "\n");
    } catch (IOException e) {
      // Logged only to the device log, since going through logDebug would call this method again.
      Log.d(TAG, "failed to write to the log file", e);
    }
  }
}
