package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging, which no registry here serves. The device's token is
 * made at random on the first request; topic subscriptions are held in memory, as no messaging
 * server is reached.
 */
public class FirebaseMessaging {
  private static FirebaseMessaging instance;

  private final Set<String> subscribedTopics = new HashSet<>();
  private String token;

  public static synchronized FirebaseMessaging getInstance() {
    if (instance == null) {
      instance = new FirebaseMessaging();
    }
    return instance;
  }

  public synchronized Task<String> getToken() {
    if (token == null) {
      token = UUID.randomUUID().toString();
    }
    return new Task<>(token);
  }

  /**
   * Returns nothing, unlike Firebase, which returns a Task.
   */
  public synchronized void subscribeToTopic(String topic) {
    subscribedTopics.add(topic);
  }

  public synchronized void unsubscribeFromTopic(String topic) {
    subscribedTopics.remove(topic);
  }
}
