package valmeMex.valmeMex.storage;

import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;

/**
 * File helpers shared by the storage classes.
 */
public class StorageUtils {
  private StorageUtils() {
  }

  /**
   * The path of fileName in the given directory under the app's files directory.
   */
  public static String getInternalStoragePath(String directory, String fileName) {
    // Example: files dir "/data/files", directory "cache/" and name "/a.png" give
    // "/data/files/cache/a.png".
    return Util.combinePaths(Util.combinePaths(AppSheetApplication.getFilesDirPath(), directory), fileName);
  }

  /**
   * Creates the file and its parent directories; true when the file is there afterwards.
   */
  public static boolean createFileAndDirectoryIfMissing(File file) {
    File parent = file.getParentFile();
    if (parent != null) {
      // The result is ignored; the isFile check at the end decides.
      parent.mkdirs();
    }
    try {
      // Returns false when the file already exists, which still counts as success below.
      file.createNewFile();
    } catch (IOException e) {
      Logger.logDebugException("failed to create file " + file.getAbsolutePath(), e);
    }
    return file.isFile();
  }

  /**
   * Opens a plain path, or a file:// or content:// URI through the ContentResolver; null when it
   * can't be opened.
   */
  public static InputStream getInputStream(String pathOrUri) {
    try {
      Uri uri = Uri.parse(pathOrUri);
      // Only these two schemes go through the resolver; any other string, including a plain
      // absolute path, is opened as a file.
      if ("content".equals(uri.getScheme()) || "file".equals(uri.getScheme())) {
        return AppSheetApplication.getContext().getContentResolver().openInputStream(uri);
      }
      return new FileInputStream(pathOrUri);
    } catch (IOException | SecurityException e) {
      Logger.logDebugException("failed to open " + pathOrUri, e);
      return null;
    }
  }

  public static void tryCloseStream(Closeable stream) {
    if (stream == null) {
      return;
    }
    try {
      stream.close();
    } catch (IOException e) {
      Logger.logDebugException("failed to close stream", e);
    }
  }
}
