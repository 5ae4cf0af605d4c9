/*
 * Defines the local SQLite schema and moves older databases up to it. SQLiteOpenHelper calls
 * onCreate for a new database and onUpgrade when the stored version is below DB_VERSION. Every
 * instance is built on the application context with DB_NAME, so all instances open the same
 * database file.
 */
package valmeMex.valmeMex.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import org.apache.commons.lang3.ArrayUtils;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;

public class AppSheetDatabaseOpenHelper extends SQLiteOpenHelper {

  /**
   * Raising this number makes SQLiteOpenHelper run onUpgrade with the old number, so each increase
   * needs a matching step there.
   */
  private static final int DB_VERSION = 6;
  private static final String DB_NAME = "appsheet";

  public AppSheetDatabaseOpenHelper() {
    super(AppSheetApplication.getContext(), DB_NAME, null, DB_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS assetmapping (id NVARCHAR(40) PRIMARY KEY, asseturl NVARCHAR(200))");
    db.execSQL("CREATE TABLE IF NOT EXISTS fileassetmapping (id NVARCHAR(40) PRIMARY KEY, fileuri NVARCHAR(200))");
    db.execSQL("CREATE TABLE IF NOT EXISTS AppsSubscribedForNotifications (id INTEGER PRIMARY KEY, galleryId NVARCHAR(40), subscribedAppId NVARCHAR(40))");

    db.execSQL("CREATE TABLE CachedFilesForTemplate (Id INTEGER PRIMARY KEY AUTOINCREMENT, TemplateId TEXT COLLATE NOCASE, Url TEXT COLLATE NOCASE, MimeType text TEXT COLLATE NOCASE, FileName TEXT COLLATE NOCASE, DeletionTimeStamp INTEGER)");
    db.execSQL("CREATE INDEX TemplateNameIDX ON CachedFilesForTemplate (TemplateId)");
    db.execSQL("CREATE TABLE CurrentUrl (Url TEXT)");
    // Seeds CurrentUrl with exactly one row.
    db.execSQL("INSERT INTO CurrentUrl (Url) VALUES ('')");
    db.execSQL("DELETE FROM CachedFilesForTemplate");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Long schemaVersion = null;
    // A database without a SchemaVersion table makes this query throw. The error is swallowed and
    // schemaVersion stays null, which selects the version-number path.
    try {
      schemaVersion = db.compileStatement("SELECT Version FROM SchemaVersion").simpleQueryForLong();
    }
    catch (Exception e) {
    }
    if (schemaVersion == null) {
      if (oldVersion < newVersion) {
        Logger.logDebug(String.format("upgrading from database version %s to version %s", oldVersion, newVersion));
        // The steps are cumulative: a database at version 4 runs both the fileassetmapping step
        // and the DeletionTimeStamp step, while one at version 5 runs only the column step.
        if (oldVersion < 5) {
          db.execSQL("CREATE TABLE IF NOT EXISTS fileassetmapping (id NVARCHAR(40) PRIMARY KEY, fileuri NVARCHAR(200))");
        }
        if (oldVersion < 6) {
          db.execSQL("ALTER TABLE CachedFilesForTemplate ADD COLUMN DeletionTimeStamp INTEGER");
        }
      }
    }
    else {
      // These steps serve databases that have a SchemaVersion row. They run in order, and the
      // local schemaVersion is advanced after each one.
      if (schemaVersion < 2) {
        db.compileStatement("CREATE TABLE CurrentUrl (Url TEXT)").execute();
        db.compileStatement("INSERT INTO CurrentUrl (Url) VALUES ('')").execute();
        schemaVersion = 2L;
      }
      if (schemaVersion < 3) {
        db.compileStatement("DELETE FROM CachedFilesForTemplate").execute();
        // Clearing the cache table also deletes the cached files on disk, so rows and files stay
        // in step. list() returns null if the directory is missing, which leaves nothing to delete.
        for (String file: ArrayUtils.nullToEmpty(new File(OfflineCache.getOfflineCachePath()).list())) {
          Logger.logDebug(
              "Deleting " + file);
          new File(Util.combinePaths(OfflineCache.getOfflineCachePath(), file)).delete();
        }
        schemaVersion = 3L;
      }
    }
  }
}
