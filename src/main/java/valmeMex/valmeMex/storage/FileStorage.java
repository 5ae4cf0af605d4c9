/*
 * Keeps a token-to-Uri table in the local database and copies content into app-internal files on a
 * background pool. Each database call opens and closes its own helper. saveFileToInternalStorage
 * returns the target File at once, copies in the background, and tracks in-flight copies in a
 * shared counter. waitForSavingToFinish polls that counter so a caller can wait briefly before
 * reading.
 */
package valmeMex.valmeMex.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.util.Util;

public class FileStorage {
  private static final Object singletonLocker = new Object();
  private static FileStorage instance = null;

  /**
   * The counter is raised before each copy is queued and lowered on every exit from the copy task,
   * so zero means no copy is queued or running.
   */
  private static AtomicInteger currentlySavingCounter = new AtomicInteger(0);

  private FileStorage() {
  }

  public static FileStorage getInstance() {
    synchronized (singletonLocker) {
      if (instance == null) {
        instance = new FileStorage();
      }
    }
    return instance;
  }

  public void setUriForToken(String token, Uri uri) {
    AppSheetDatabaseOpenHelper dbOpenHelper = new AppSheetDatabaseOpenHelper();
    SQLiteDatabase writeableDatabase = dbOpenHelper.getWritableDatabase();
    // This is a plain insert, and id is the primary key. Saving the same token twice makes execute
    // throw and leaves the first Uri in place.
    SQLiteStatement insertStatement = writeableDatabase.compileStatement("insert into fileassetmapping (id, fileuri) values (? ,?)");
    try {
      insertStatement.bindAllArgsAsStrings(new String[]{token, uri.toString()});
      insertStatement.execute();
    }
    finally {
      // Closing in finally releases the statement, database and helper even when the insert
      // throws.
      insertStatement.close();
      writeableDatabase.close();
      dbOpenHelper.close();
    }
  }

  public Uri getUriForToken(String token) {
    AppSheetDatabaseOpenHelper dbOpenHelper = new AppSheetDatabaseOpenHelper();
    SQLiteDatabase readableDatabase = dbOpenHelper.getReadableDatabase();
    SQLiteStatement queryStatement = readableDatabase.compileStatement("select fileuri from fileassetmapping where id=?");
    try {
      queryStatement.bindString(1, token);
      // When no row matches, simpleQueryForString throws SQLiteDoneException, and the catch below
      // turns that into null.
      String uriAsString = queryStatement.simpleQueryForString();
      return Uri.parse(uriAsString);
    }
    catch (SQLiteDoneException e) {
      return null;
    }
    finally {
      queryStatement.close();
      readableDatabase.close();
      dbOpenHelper.close();
    }

  }

  public static File saveFileToInternalStorage(final Uri uriToSave, final String blobId) {
    String fileName = Util.fileNameFromUri(uriToSave);
    // StorageUtils builds the target path from the blob id and the Uri's file name.
    String internalPath = StorageUtils.getInternalStoragePath(blobId, fileName);
    final File internalFile = new File(internalPath);
    // The save is counted before it is queued, so a wait that starts right after this method
    // returns already sees it.
    currentlySavingCounter.incrementAndGet();
    ThreadPoolManager.execute(new Runnable() {
      @Override
      public void run() {
        // On this failure the counter is lowered here, because the finally block below is not
        // reached.
        if (!StorageUtils.createFileAndDirectoryIfMissing(internalFile)) {
          Logger.logDebug("Failed to created internal storage File");
          currentlySavingCounter.decrementAndGet();
          return;
        }
        InputStream is = null;
        OutputStream os = null;
        try {
          is = StorageUtils.getInputStream(uriToSave.toString());
          // With no input stream the file stays as it was created and nothing is copied.
          if (is != null) {
            os = new FileOutputStream(internalFile);
            byte[] buffer = new byte[1024];
            int bytesRead;
            // read returns -1 at end of stream, which ends the loop. Data moves in chunks of up to
            // 1024 bytes.
            while ((bytesRead = is.read(buffer)) > 0) {
              os.write(buffer, 0, bytesRead);
            }
          }
        }
        catch (IOException e) {
          // An IOException stops the copy, and the bytes already written stay in the file.
          e.printStackTrace();
        }
        finally {
          StorageUtils.tryCloseStream(is);
          StorageUtils.tryCloseStream(os);
          currentlySavingCounter.decrementAndGet();
        }
      }
    });
    // The File is returned before the background copy has finished.
    return internalFile;
  }

  // Waits up to about one second for pending saves to complete
  public static void waitForSavingToFinish() {
    int counter = 0;
    int limit = 100;
    // Once the limit is reached the method returns even if saves are still pending, and the caller
    // gets no indication of this.
    while ((currentlySavingCounter.get() != 0) && (counter++ < limit)) {
      Logger.logDebug("FileStorage.waitForSavingToFinish: Sleeping for 10 ms");
      try {
        Thread.sleep(10);
      }
      catch (InterruptedException e) {
        // The flag is set again for the caller, and the wait ends.
        Thread.currentThread().interrupt();
        return;
      }
    }
  }
}
