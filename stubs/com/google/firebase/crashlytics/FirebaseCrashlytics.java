package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase crash reporting, which no registry here serves: a non-fatal error is
 * written to the device log instead of being sent.
 */
public class FirebaseCrashlytics {
  private static final String TAG = "FirebaseCrashlytics";
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void recordException(Throwable throwable) {
    Log.e(TAG, "non-fatal error", throwable);
  }
}
