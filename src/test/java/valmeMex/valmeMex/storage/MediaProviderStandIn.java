/*
 * A ContentProvider kept wholly in memory, which tests register under the "media" authority.
 * insert numbers each new item Uri and records a path built from the values passed in. query
 * answers with that path in a one-column DATA cursor, and delete forgets the item. Tests read the
 * map directly to see what was stored.
 */
package valmeMex.valmeMex.storage;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the system's media provider, which Robolectric does not have: it keeps the items
 * inserted, each with the file path it would give in its DATA column.
 */
public class MediaProviderStandIn extends ContentProvider {
  /**
   * Package-private so tests can inspect it; keyed by the full item Uri that insert returned.
   */
  final Map<Uri, String> items = new HashMap<>();

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    Uri item = ContentUris.withAppendedId(uri, items.size() + 1);
    // For example, a RELATIVE_PATH of "Pictures" and a DISPLAY_NAME of "a.jpg" give
    // "/storage/emulated/0/Pictures/a.jpg".
    items.put(item, "/storage/emulated/0/" + values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
        + "/" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    return item;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
    // An unknown Uri gets an empty cursor that still has the DATA column, not null.
    if (items.containsKey(uri)) {
      cursor.addRow(new Object[]{items.get(uri)});
    }
    return cursor;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Reports the number of rows removed, 0 or 1.
    return items.remove(uri) == null ? 0 : 1;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
