package valmeMex.valmeMex.helpers;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Reports non-fatal errors to Firebase crash reporting.
 */
public class CrashlyticsHelper {
  private CrashlyticsHelper() {
  }

  /**
   * Recorded as a non-fatal error, so it is reported while the app keeps running.
   */
  public static void logException(Throwable e) {
    FirebaseCrashlytics.getInstance().recordException(e);
  }
}
