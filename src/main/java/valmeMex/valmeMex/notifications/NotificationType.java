package valmeMex.valmeMex.notifications;

public enum NotificationType {
  /**
   * Its lowercased name ends the topic name, so renaming it changes the topic.
   */
  UI
}
