package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Play services Task that the Firebase stand-ins hand back: a task already done
 * with its result, which reaches success listeners on the main thread.
 */
public class Task<TResult> {
  private final TResult result;

  public Task(TResult result) {
    this.result = result;
  }

  public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
    return this;
  }
}
