package valmeMex.valmeMex.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lends the app's private files to other apps by content URI. Only files that were allowed can
 * be opened, and only those allowed as writable can be opened for writing.
 */
public class PrivateFileContentProvider extends ContentProvider {
  /**
   * The returned URIs carry this authority.
   */
  private static final String AUTHORITY = "valmeMex.valmeMex.privatefiles";
  /**
   * Allowed file paths, each with whether it may also be written.
   */
  private static final Map<String, Boolean> allowedFiles = new ConcurrentHashMap<>();

  /**
   * Allowing a path again replaces its writable flag. Nothing removes a path, so it stays allowed
   * until the process ends. The URI path is the full file path, which openFile reads back.
   */
  public static Uri allowFile(String path, boolean writable) {
    allowedFiles.put(path, writable);
    return new Uri.Builder().scheme("content").authority(AUTHORITY).path(path).build();
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Lookup is by the exact path string, so the same file spelled another way is refused.
    Boolean writable = allowedFiles.get(uri.getPath());
    // Unknown paths are refused in any mode; read-only ones are refused unless the mode is exactly
    // "r", so "rw" and "w" throw.
    if (writable == null || (!writable && !"r".equals(mode))) {
      throw new FileNotFoundException("not allowed: " + uri + " in mode " + mode);
    }
    // parseMode throws IllegalArgumentException for a mode string it does not know.
    return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // No rows; clients can only open the files.
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
