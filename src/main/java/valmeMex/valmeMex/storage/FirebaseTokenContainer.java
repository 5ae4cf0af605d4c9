package valmeMex.valmeMex.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the device's messaging token, kept in SharedPreferences so that it survives a restart,
 * and tells those waiting for it once it is there.
 */
public class FirebaseTokenContainer {
  private static final String PREFERENCES_NAME = "firebase_token";
  private static final String TOKEN_KEY = "token";
  /**
   * Guarded by the class lock in getInstance.
   */
  private static FirebaseTokenContainer instance;

  private final SharedPreferences preferences;
  private final List<OnReceiveTokenListener> waitingListeners = new ArrayList<>();
  private String token;

  public interface OnReceiveTokenListener {
    void withToken(String token);
  }

  private FirebaseTokenContainer(Context context) {
    // The application context is kept, so the singleton never holds on to an activity.
    preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    // A token saved at an earlier start is available at once, before Firebase answers.
    token = preferences.getString(TOKEN_KEY, null);
  }

  public static synchronized FirebaseTokenContainer getInstance(Context context) {
    if (instance == null) {
      instance = new FirebaseTokenContainer(context);
    }
    return instance;
  }

  /**
   * The token, or null while there is none.
   */
  public synchronized String getToken() {
    return token;
  }

  /**
   * Calls the listener at once when the token is known, otherwise asks Firebase messaging for it
   * and calls the listener as soon as it arrives.
   */
  public void waitForToken(OnReceiveTokenListener listener) {
    String knownToken;
    synchronized (this) {
      knownToken = token;
      // All listeners added while the token is null wait for the next arrival; each such call asks
      // Firebase again.
      if (knownToken == null) {
        waitingListeners.add(listener);
      }
    }
    // Listeners are called outside the lock, so one that calls back into this class cannot
    // deadlock.
    if (knownToken == null) {
      FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this::setToken);
    } else {
      listener.withToken(knownToken);
    }
  }

  private void setToken(String newToken) {
    List<OnReceiveTokenListener> listeners;
    synchronized (this) {
      token = newToken;
      // apply writes in the background; the field is already set, so getToken sees the new token
      // at once.
      preferences.edit().putString(TOKEN_KEY, newToken).apply();
      // Copied and cleared under the lock, so each waiting listener is called exactly once.
      listeners = new ArrayList<>(waitingListeners);
      waitingListeners.clear();
    }
    for (OnReceiveTokenListener listener : listeners) {
      listener.withToken(newToken);
    }
  }
}
