/*
 * Checks three notification pieces under Robolectric. FirebaseTopicSubscriber's subscribe and
 * unsubscribe calls are observed through the log lines they leave. FirebaseTokenContainer hands a
 * token to waiting callbacks once the main looper runs, and keeps it in the "firebase_token"
 * preferences. NotificationSubscriptionPersistenceLayer stores subscriptions per gallery and
 * reports what changed. Work posted to the main thread runs only when the looper is idled, so each
 * test idles it before reading logs or tokens.
 */
package valmeMex.valmeMex.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import valmeMex.valmeMex.Singletons;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.NotificationSubscriptionPersistenceLayer;
import valmeMex.valmeMex.storage.NotificationSubscriptionPersistenceLayer.SubscriptionDelta;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Idles the main looper first, so that callbacks posted there have run and logged. Then it keeps
   * only the messages containing "firebase topic", in the order they were logged.
   */
  private static List<String> topicLogs() {
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowLog.getLogs().stream().map(log -> log.msg)
        .filter(msg -> msg.contains("firebase topic")).collect(Collectors.toList());
  }

  @Test
  public void subscribesAndUnsubscribesTopicsOnceTheTokenIsThere() {
    // Drains work posted by earlier tests and clears the log, so only this test's four calls can
    // show up.
    topicLogs();
    ShadowLog.reset();
    FirebaseTopicSubscriber subscriber = FirebaseTopicSubscriber.getInstance();

    subscriber.subscribeToTopics(context, Arrays.asList("x", "y"));
    subscriber.unsubscribeFromTopics(context, Arrays.asList("x", "y"));
    subscriber.subscribeToTopics(context, Collections.emptyList());
    subscriber.unsubscribeFromTopics(context, Collections.emptyList());

    // The empty-list calls add no entries, and each topic is logged once per call in the order
    // given, so the expected list has exactly four lines.
    assertEquals(Arrays.asList("subscribed to firebase topic: x", "subscribed to firebase topic: y",
        "unsubscribed from firebase topic: x", "unsubscribed from firebase topic: y"), topicLogs());
  }

  @Test
  public void aTokenThatArrivesLaterReachesThoseWaitingAndIsKeptForTheNextStart() throws Exception {
    // Resets the singleton and wipes the stored preferences, so the container starts with no
    // token; a token kept from an earlier test would otherwise be returned at once.
    Singletons.clear(FirebaseTokenContainer.class, "instance");
    context.getSharedPreferences("firebase_token", Context.MODE_PRIVATE).edit().clear().commit();
    FirebaseTokenContainer container = FirebaseTokenContainer.getInstance(context);
    List<String> received = new ArrayList<>();

    // Registers before the main looper has run, so the token is still null and the callback has
    // not fired.
    container.waitForToken(received::add);
    assertNull(container.getToken());
    assertTrue(received.isEmpty());

    // Idling delivers the token, and the callback receives exactly that value once.
    shadowOf(Looper.getMainLooper()).idle();
    String token = container.getToken();
    assertNotNull(token);
    assertEquals(Collections.singletonList(token), received);

    // Only the singleton is reset, not the preferences, so the new instance reads the same token
    // back from storage.
    Singletons.clear(FirebaseTokenContainer.class, "instance");
    assertEquals(token, FirebaseTokenContainer.getInstance(context).getToken());
  }

  @Test
  public void keepsSubscriptionsPerGalleryAndListsEachAppOnce() {
    NotificationSubscriptionPersistenceLayer layer = new NotificationSubscriptionPersistenceLayer();

    layer.updateSubscriptionsInDatabase("g1", Arrays.asList("a", "b"));
    // Moving g1 from [a, b] to [b, c] gives a delta of subscribe c and unsubscribe a; b, present
    // in both lists, is in neither set.
    SubscriptionDelta delta = layer.updateSubscriptionsInDatabase("g1", Arrays.asList("b", "c"));
    layer.updateSubscriptionsInDatabase("g2", Collections.singletonList("b"));
    // A subscription with no gallery is filed under "default_app_gallery", as the assertion two
    // lines below shows.
    layer.subscribeForNotifications("x");

    assertEquals(Collections.singletonList("c"), new ArrayList<>(delta.getToSubscribeTo()));
    assertEquals(Collections.singletonList("a"), new ArrayList<>(delta.getToUnsubscribeFrom()));
    assertArrayEquals(new String[]{"b", "c"}, layer.getNotificationSubscriptions("g1"));
    assertArrayEquals(new String[]{"x"}, layer.getNotificationSubscriptions("default_app_gallery"));
    // b is held by both g1 and g2 but is listed once, and a was dropped, so the list is exactly b,
    // c and x.
    List<String> all = Arrays.asList(layer.getAllNotificationSubscriptions());
    assertEquals(3, all.size());
    assertTrue(all.containsAll(Arrays.asList("b", "c", "x")));
  }
}
