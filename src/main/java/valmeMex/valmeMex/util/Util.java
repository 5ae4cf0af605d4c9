package valmeMex.valmeMex.util;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

public class Util {
  private Util() {
  }

  /**
   * Joins two parts of a path with exactly one separator, whatever slashes they bring.
   */
  public static String combinePaths(String first, String second) {
    // Example: "a//" and "/b" give "a/b". An empty second part still adds the slash: "a" and ""
    // give "a/".
    return first.replaceAll("/+$", "") + "/" + second.replaceAll("^/+", "");
  }

  public static boolean isAbsolutePath(String path) {
    return new File(path).isAbsolute();
  }

  public static boolean isNullOrEmpty(String value) {
    return value == null || value.isEmpty();
  }

  public static String fileNameFromUri(Uri uri) {
    return uri.getLastPathSegment();
  }

  /**
   * The distinct values, in the order they first appear.
   */
  public static String[] unique(String[] values) {
    // Example: {"b", "a", "b"} gives {"b", "a"}.
    return new LinkedHashSet<>(Arrays.asList(values)).toArray(new String[0]);
  }

  public static String stringifyCollection(Collection<String> collection) {
    return "[" + TextUtils.join(", ", collection) + "]";
  }

  public static int getPendingIntentMutableFlag(boolean mutable) {
    if (mutable) {
      // FLAG_MUTABLE exists from S; before that, pending intents are mutable by default, so 0
      // gives the same result.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    }
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
  }

  /**
   * The extension of the url's path with its dot, such as ".png"; empty when there is none.
   */
  public static String getFileExtensionFromUrl(String url) {
    String fileName = Uri.parse(url).getLastPathSegment();
    int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
    // Only the last segment counts: ".../a.b/c" gives "", "p.tar.gz" gives ".gz", and a name
    // ending in a dot gives ".".
    return dot < 0 ? "" : fileName.substring(dot);
  }
}
