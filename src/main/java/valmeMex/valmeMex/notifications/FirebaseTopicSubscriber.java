/*
 * Subscribes the device to Firebase Cloud Messaging topics and unsubscribes it again. Each call
 * waits on FirebaseTokenContainer for a messaging token and only then loops over the topics, so no
 * request is made before a token exists. getInstance keeps one shared object holding two fixed
 * topic lists, which subscribeToDefaultTopics passes through subscribeToTopics.
 */
package valmeMex.valmeMex.notifications;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;

public class FirebaseTopicSubscriber {

  private static FirebaseTopicSubscriber instance;

  /**
   * This is a fixed-size list from Arrays.asList and is subscribed together with specificTopics.
   */
  private List<String> defaultTopics = Arrays.asList("all", "android");
  private List<String> specificTopics;

  private FirebaseTopicSubscriber() {
    specificTopics = new ArrayList<>();

    // WhiteLabel Testing Topic
    specificTopics.add("whitelabel-test");

    // The extra topic name comes from FirebaseTopicGenerator for a fixed GUID with
    // NotificationType.UI.
    String topic = FirebaseTopicGenerator.convertAppGuidToTopic("00000000-0000-0000-0000-000000000000", NotificationType.UI);
    specificTopics.add(topic);
  }

  /**
   * The method is synchronized so that concurrent first calls build only one instance.
   */
  public static synchronized FirebaseTopicSubscriber getInstance() {
    if (instance == null) {
      instance = new FirebaseTopicSubscriber();
    }
    return instance;
  }

  public void subscribeToDefaultTopics(Context context) {
    subscribeToTopics(context, defaultTopics);
    subscribeToTopics(context, specificTopics);
  }

  public void subscribeToTopics(final Context context, final Collection<String> topics) {
    // An empty collection skips the token wait entirely.
    if (topics.size() == 0) {
      return;
    }

    FirebaseTokenContainer.getInstance(context).waitForToken(new FirebaseTokenContainer.OnReceiveTokenListener() {
      @Override
      public void withToken(String token) {
        // The collection is iterated only when the token callback runs. Each topic is tried on its
        // own, so one failure does not stop the rest.
        for (String topic : topics) {
          try {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
            Logger.logDebug("subscribed to firebase topic: " + topic);
          } catch (Exception e) {
            Logger.logDebugException("failed to subscribe to firebase topic: " + topic, e);
          }
        }
      }
    });
  }

  public void unsubscribeFromTopics(final Context context, final Collection<String> topics) {
    // An empty collection returns without waiting for a token.
    if (topics.size() == 0) {
      return;
    }

    FirebaseTokenContainer.getInstance(context).waitForToken(new FirebaseTokenContainer.OnReceiveTokenListener() {
      @Override
      public void withToken(String token) {
        // As in subscribeToTopics, a failure is logged per topic and the loop continues.
        for (String topic : topics) {
          try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            Logger.logDebug("unsubscribed from firebase topic: " + topic);
          } catch (Exception e) {
            Logger.logDebugException("failed to unsubscribe from firebase topic: " + topic, e);
          }
        }
      }
    });
  }
}
