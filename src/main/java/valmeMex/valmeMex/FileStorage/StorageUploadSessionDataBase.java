package valmeMex.valmeMex.FileStorage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import valmeMex.valmeMex.AppSheetApplication;

/**
 * The upload sessions of assets, each with the local file it uploads from.
 */
public class StorageUploadSessionDataBase extends SQLiteOpenHelper {
  private static final int DB_VERSION = 1;
  private static final String DB_NAME = "uploadsessions";

  /**
   * Private, so every lookup opens its own helper and closes it again, and no connection outlives
   * a call.
   */
  private StorageUploadSessionDataBase() {
    super(AppSheetApplication.getContext(), DB_NAME, null, DB_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // AssetToken is the primary key, so an asset has at most one upload session row.
    db.execSQL("CREATE TABLE IF NOT EXISTS UploadSessions (AssetToken TEXT PRIMARY KEY, LocalPath TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /**
   * The local path of the asset's upload session, or null when there is none.
   */
  public static String getLocalPath(String assetToken) {
    StorageUploadSessionDataBase dbOpenHelper = new StorageUploadSessionDataBase();
    SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
    Cursor cursor = db.rawQuery("SELECT LocalPath FROM UploadSessions WHERE AssetToken = ?", new String[]{assetToken});
    // A token with no row gives null rather than an exception.
    String localPath = cursor.moveToFirst() ? cursor.getString(0) : null;
    cursor.close();
    db.close();
    dbOpenHelper.close();
    return localPath;
  }
}
