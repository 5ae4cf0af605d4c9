package valmeMex.valmeMex;

import android.app.Application;
import android.content.Context;

import valmeMex.valmeMex.notifications.FirebaseTopicSubscriber;

/**
 * The app's start. Keeps the application context and files directory for the storage classes,
 * and subscribes this install to the default notification topics.
 */
public class AppSheetApplication extends Application {
  private static Context context;
  private static String filesDirPath;

  @Override
  public void onCreate() {
    super.onCreate();
    // The statics are set before the subscription so that code it reaches can read them; until
    // then getContext and getFilesDirPath return null.
    context = getApplicationContext();
    filesDirPath = getFilesDir().getAbsolutePath();
    FirebaseTopicSubscriber.getInstance().subscribeToDefaultTopics(this);
  }

  public static Context getContext() {
    return context;
  }

  public static String getFilesDirPath() {
    return filesDirPath;
  }
}
