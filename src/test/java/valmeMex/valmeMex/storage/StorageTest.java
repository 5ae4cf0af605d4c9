/*
 * Checks the schema AppSheetDatabaseOpenHelper builds for a fresh install, and its upgrades from
 * version 4 to 6. One upgrade starts from the layout with tracked columns, the other from an older
 * layout marked by a SchemaVersion table. It also checks FileStorage's token-to-Uri map and its
 * copying of file and content Uris into internal storage. Each old database is created by hand
 * under the "appsheet" name before the helper opens it, so the helper sees version 4 and upgrades.
 */
package valmeMex.valmeMex.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valmeMex.valmeMex.Singletons;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private static String columns(SQLiteDatabase db, String table) {
    StringBuilder names = new StringBuilder();
    try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
      while (cursor.moveToNext()) {
        names.append(cursor.getString(1)).append(' ');
      }
    }
    return names.toString();
  }

  @Test
  public void aFreshInstallHasTheWholeSchema() {
    SQLiteDatabase db = new AppSheetDatabaseOpenHelper().getWritableDatabase();
    assertEquals("id asseturl ", columns(db, "assetmapping"));
    assertEquals("id fileuri ", columns(db, "fileassetmapping"));
    assertEquals("id galleryId subscribedAppId ", columns(db, "AppsSubscribedForNotifications"));
    // Only the tail of the column list is fixed: FileName followed by DeletionTimeStamp.
    assertTrue(columns(db, "CachedFilesForTemplate").endsWith("FileName DeletionTimeStamp "));
    // A fresh install seeds CurrentUrl with exactly one row.
    assertEquals(1, DatabaseUtils.queryNumEntries(db, "CurrentUrl"));
    db.close();
  }

  @Test
  public void aVersionFourDatabaseIsUpgradedAndKeepsItsRows() {
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("appsheet"), null);
    old.execSQL("CREATE TABLE assetmapping (id NVARCHAR(40) PRIMARY KEY, asseturl NVARCHAR(200))");
    old.execSQL("CREATE TABLE AppsSubscribedForNotifications (id INTEGER PRIMARY KEY, galleryId NVARCHAR(40), subscribedAppId NVARCHAR(40))");
    // This layout has neither DeletionTimeStamp nor a fileassetmapping table, so the upgrade must
    // add both and keep the inserted row.
    old.execSQL("CREATE TABLE CachedFilesForTemplate (Id INTEGER PRIMARY KEY AUTOINCREMENT, TemplateId TEXT COLLATE NOCASE, Url TEXT COLLATE NOCASE, MimeType text TEXT COLLATE NOCASE, FileName TEXT COLLATE NOCASE)");
    old.execSQL("CREATE TABLE CurrentUrl (Url TEXT)");
    old.execSQL("INSERT INTO CachedFilesForTemplate (TemplateId, Url) VALUES (?, ?)", new Object[]{"t1", "http://a/b.png"});
    old.setVersion(4);
    old.close();

    SQLiteDatabase db = new AppSheetDatabaseOpenHelper().getWritableDatabase();
    assertEquals(6, db.getVersion());
    assertEquals("id fileuri ", columns(db, "fileassetmapping"));
    assertTrue(columns(db, "CachedFilesForTemplate").endsWith("DeletionTimeStamp "));
    assertEquals("http://a/b.png", DatabaseUtils.stringForQuery(db, "SELECT Url FROM CachedFilesForTemplate WHERE TemplateId = ?", new String[]{"t1"}));
    db.close();
  }

  @Test
  public void anOldLayoutDatabaseIsUpgradedWhenTheOfflineDirectoryIsMissing() throws Exception {
    // Clears the cached path and removes the offline directory. delete succeeds only on an
    // existing, empty directory, so the assertion also proves that.
    Singletons.clear(OfflineCache.class, "offlineCachePath");
    assertTrue(new File(OfflineCache.getOfflineCachePath()).delete());
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("appsheet"), null);
    // A SchemaVersion table marks the older layout; upgrading it while the offline directory is
    // missing leaves CachedFilesForTemplate empty.
    old.execSQL("CREATE TABLE SchemaVersion (Version INTEGER)");
    old.execSQL("INSERT INTO SchemaVersion (Version) VALUES (2)");
    old.execSQL("CREATE TABLE CachedFilesForTemplate (Id INTEGER PRIMARY KEY AUTOINCREMENT, TemplateId TEXT, Url TEXT)");
    old.execSQL("INSERT INTO CachedFilesForTemplate (TemplateId, Url) VALUES (?, ?)", new Object[]{"t1", "http://a/b.png"});
    old.setVersion(4);
    old.close();

    SQLiteDatabase db = new AppSheetDatabaseOpenHelper().getWritableDatabase();
    assertEquals(6, db.getVersion());
    assertEquals(0, DatabaseUtils.queryNumEntries(db, "CachedFilesForTemplate"));
    db.close();
  }

  @Test
  public void mapsTokensToFileUris() {
    Uri uri = Uri.parse("content://media/external/images/media/5");
    FileStorage.getInstance().setUriForToken("token1", uri);
    assertEquals(uri, FileStorage.getInstance().getUriForToken("token1"));
    // An unknown token gives null.
    assertNull(FileStorage.getInstance().getUriForToken("unknown"));
  }

  @Test
  public void copiesFileAndContentUrisIntoInternalStorage() throws Exception {
    File plain = new File(context.getCacheDir(), "plain.txt");
    Files.write(plain.toPath(), "plain bytes".getBytes(StandardCharsets.UTF_8));
    File lent = new File(context.getCacheDir(), "lent.txt");
    Files.write(lent.toPath(), "lent bytes".getBytes(StandardCharsets.UTF_8));

    File fromFile = FileStorage.saveFileToInternalStorage(Uri.fromFile(plain), "blob1");
    // allowFile returns a Uri for the file, so this call exercises the content-Uri branch rather
    // than the file branch.
    File fromContent = FileStorage.saveFileToInternalStorage(PrivateFileContentProvider.allowFile(lent.getAbsolutePath(), false), "blob1");
    // Destinations are filesDir/blob1/<source name>, returned right away; the bytes are compared
    // only after waitForSavingToFinish, since copying can still be running.
    assertEquals(new File(context.getFilesDir(), "blob1/plain.txt"), fromFile);
    assertEquals(new File(context.getFilesDir(), "blob1/lent.txt"), fromContent);
    FileStorage.waitForSavingToFinish();

    assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(fromFile.toPath()));
    assertArrayEquals(Files.readAllBytes(lent.toPath()), Files.readAllBytes(fromContent.toPath()));
  }
}
