package valmeMex.valmeMex.notifications;

import java.util.Locale;

/**
 * Names the messaging topic of an app's notifications of one type.
 */
public class FirebaseTopicGenerator {
  private FirebaseTopicGenerator() {
  }

  /**
   * The GUID's letters, digits and dashes are all in the topic alphabet [a-zA-Z0-9-_.~%].
   */
  public static String convertAppGuidToTopic(String appGuid, NotificationType type) {
    // Example: GUID "AB12-CD" with type UI gives "app-ab12-cd-ui". Locale.ROOT keeps the
    // lowercasing the same on every device locale.
    return "app-" + appGuid.toLowerCase(Locale.ROOT) + "-" + type.name().toLowerCase(Locale.ROOT);
  }
}
