/*
 * Starts the application under Robolectric and checks its startup. The files path must be stored,
 * each default messaging topic must be subscribed, and a device token must be known. A second test
 * checks that the service client is built.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import valmeMex.valmeMex.notifications.FirebaseTopicGenerator;
import valmeMex.valmeMex.notifications.NotificationType;
import valmeMex.valmeMex.services.Services;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;

@RunWith(RobolectricTestRunner.class)
public class AppSheetApplicationTest {

  @Test
  public void startsFromTheManifestAndSubscribesTheDefaultTopics() {
    Application application = RuntimeEnvironment.getApplication();
    assertTrue(application instanceof AppSheetApplication);
    assertEquals(application.getFilesDir().getAbsolutePath(), AppSheetApplication.getFilesDirPath());

    // Running the main looper's pending work lets the topic subscription callbacks run and write
    // their log lines.
    shadowOf(Looper.getMainLooper()).idle();
    List<String> logs = ShadowLog.getLogs().stream().map(log -> log.msg).collect(Collectors.toList());
    String uiTopic = FirebaseTopicGenerator.convertAppGuidToTopic("00000000-0000-0000-0000-000000000000", NotificationType.UI);
    // Each topic needs its own "subscribed" log line; the last one is the UI topic built from the
    // app GUID.
    for (String topic : new String[]{"all", "android", "whitelabel-test", uiTopic}) {
      assertTrue(topic, logs.contains("subscribed to firebase topic: " + topic));
    }
    // A token is present once the startup work has run on the looper.
    assertNotNull(FirebaseTokenContainer.getInstance(application).getToken());
  }

  @Test
  public void buildsTheServiceClient() {
    assertNotNull(Services.APPSHEET);
  }
}
