/*
 * Keeps, for each gallery id, the app ids the device wants notifications for, in the
 * AppsSubscribedForNotifications table. updateSubscriptionsInDatabase reads the stored set,
 * inserts and deletes rows until the table matches the new set, and returns the difference as a
 * SubscriptionDelta for the caller to act on. Each read or write opens and closes its own database
 * helper.
 */
package valmeMex.valmeMex.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import valmeMex.valmeMex.util.Util;

// Stores push notification subscriptions per gallery in the local database.

public class NotificationSubscriptionPersistenceLayer {
  /**
   * This gallery id is used when a subscription is added without one.
   */
  private final static String DEFAULT_APP_GALLERY_NAME = "default_app_gallery";

  public NotificationSubscriptionPersistenceLayer() {
  }


  public SubscriptionDelta updateSubscriptionsInDatabase(String galleryId, Collection<String> subscriptions) {
    // Example: stored [A, B] and new [B, C] give toSubscribeTo [C] and toUnsubscribeFrom [A],
    // leaving B and C stored. Both membership checks are linear scans.
    final List<String> existingSubs = Arrays.asList(this.getNotificationSubscriptions(galleryId));
    final Collection<String> toSubscribeTo = new ArrayList<>();
    // A value repeated in subscriptions but not already stored is added to toSubscribeTo once per
    // repeat and inserted that many times.
    for (String s : subscriptions) {
      if (!existingSubs.contains(s)) {
        toSubscribeTo.add(s);
      }
    }
    final Collection<String> toUnsubscribeFrom = new ArrayList<>();
    for (String s : existingSubs) {
      if (!subscriptions.contains(s)) {
        toUnsubscribeFrom.add(s);
      }
    }

    // Inserts run before deletes. The two sets never share a value, so this order does not change
    // the result.
    for (String appToSubscribeTo : toSubscribeTo) {
      this.subscribeForNotifications(galleryId, appToSubscribeTo);
    }

    for (String appToUnsubscribeFrom : toUnsubscribeFrom) {
      this.unsubscribeForNotifications(galleryId, appToUnsubscribeFrom);
    }

    return new SubscriptionDelta(toSubscribeTo, toUnsubscribeFrom);
  }

  public String[] getAllNotificationSubscriptions() {
    ArrayList<String> resultsList = new ArrayList<>();
    AppSheetDatabaseOpenHelper appSheetDBHelper = new AppSheetDatabaseOpenHelper();
    SQLiteDatabase db = appSheetDBHelper.getWritableDatabase();
    // The condition 1=1 matches every row, so this reads app ids across all galleries.
    Cursor c = db.rawQuery("select (subscribedAppId) from AppsSubscribedForNotifications where 1=1", new String[]{});
    while (c.moveToNext()) {
      resultsList.add(c.getString(0));
    }
    c.close();
    db.close();
    appSheetDBHelper.close();
    String[] results = new String[resultsList.size()];
    resultsList.toArray(results);
    // The same app id can be stored under several galleries, so the array goes through Util.unique
    // before it is returned.
    return Util.unique(results);
  }

  public String[] getNotificationSubscriptions(String galleryId) {
    ArrayList<String> resultsList = new ArrayList<>();
    AppSheetDatabaseOpenHelper appSheetDBHelper = new AppSheetDatabaseOpenHelper();
    SQLiteDatabase db = appSheetDBHelper.getWritableDatabase();
    // Unlike getAllNotificationSubscriptions, this method applies no de-duplication.
    Cursor c = db.rawQuery("select (subscribedAppId) from AppsSubscribedForNotifications where galleryId = ?", new String[]{galleryId});
    while (c.moveToNext()) {
      resultsList.add(c.getString(0));
    }
    c.close();
    db.close();
    appSheetDBHelper.close();
    String[] results = new String[resultsList.size()];
    resultsList.toArray(results);
    return results;
  }

  public void subscribeForNotifications(String appGuid) {
    subscribeForNotifications(DEFAULT_APP_GALLERY_NAME, appGuid);
  }

  /**
   * There is no existence check. The id column is an integer key that SQLite fills in, so
   * inserting an existing pair adds a second row.
   */
  private void subscribeForNotifications(String galleryId, String appGuid) {
    AppSheetDatabaseOpenHelper dbOpenHelper = new AppSheetDatabaseOpenHelper();
    SQLiteDatabase writableDb = dbOpenHelper.getWritableDatabase();
    SQLiteStatement insertStatement = writableDb.compileStatement("insert into AppsSubscribedForNotifications (galleryId, subscribedAppId) values (?, ?)");
    insertStatement.bindAllArgsAsStrings(new String[]{galleryId, appGuid});
    insertStatement.execute();
    insertStatement.close();
    writableDb.close();
    dbOpenHelper.close();
  }

  private void unsubscribeForNotifications(String galleryId, String appGuid) {
    AppSheetDatabaseOpenHelper dbOpenHelper = new AppSheetDatabaseOpenHelper();
    SQLiteDatabase writableDb = dbOpenHelper.getWritableDatabase();
    // This deletes every row holding the pair, including duplicates.
    SQLiteStatement unsubscribeStatement = writableDb.compileStatement("delete from AppsSubscribedForNotifications where galleryId = ? and subscribedAppId = ?");
    unsubscribeStatement.bindAllArgsAsStrings(new String[]{galleryId, appGuid});
    unsubscribeStatement.execute();
    unsubscribeStatement.close();
    writableDb.close();
    dbOpenHelper.close();
  }

  /**
   * The delta holds the collections it is given without copying them, so later changes to those
   * collections show through the getters.
   */
  public class SubscriptionDelta {
    private Collection<String> toSubscribeTo;
    private Collection<String> toUnsubscribeFrom;

    public SubscriptionDelta(Collection<String> toSubscribeTo, Collection<String> toUnsubscribeFrom) {
      this.toSubscribeTo = toSubscribeTo;
      this.toUnsubscribeFrom = toUnsubscribeFrom;
    }

    public Collection<String> getToSubscribeTo() {
      return toSubscribeTo;
    }

    public Collection<String> getToUnsubscribeFrom() {
      return toUnsubscribeFrom;
    }

    @Override
    public String toString() {
      return "SUBSCRIPTION DELTA: " + "\n" +
          "to subscribe: " + Util.stringifyCollection(toSubscribeTo) + "\n" +
          "to unsubscribe: " + Util.stringifyCollection(toUnsubscribeFrom);
    }
  }
}
