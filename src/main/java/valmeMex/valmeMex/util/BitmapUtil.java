/*
 * Decodes images into bitmaps. It can scale a stream to a given width, or turn a JPEG file by its
 * EXIF orientation and rewrite it in place.
 */
package valmeMex.valmeMex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {
  private BitmapUtil() {
  }

  /**
   * Decodes the image; a width above 0 scales it to that width, keeping the aspect ratio.
   */
  public static Bitmap loadResizedBitmap(InputStream input, int width) throws IOException {
    Bitmap bitmap = BitmapFactory.decodeStream(input);
    if (bitmap == null) {
      throw new IOException("the image could not be decoded");
    }
    // Zero or a negative width keeps the decoded size.
    if (width <= 0) {
      return bitmap;
    }
    // The float keeps the ratio exact: 3000 high by 4000 wide at width 800 gives 3000 * 800 / 4000
    // = 600.
    int height = Math.round((float) bitmap.getHeight() * width / bitmap.getWidth());
    return Bitmap.createScaledBitmap(bitmap, width, height, true);
  }

  /**
   * Rewrites the JPEG at path turned as the EXIF orientation says; other orientations leave it
   * as it is.
   */
  public static void rotateToCorrectOrientation(String path, int exifOrientation) throws IOException {
    int degrees;
    switch (exifOrientation) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        degrees = 90;
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        degrees = 180;
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        degrees = 270;
        break;
      // Normal, undefined and mirrored orientations leave the file untouched.
      default:
        return;
    }
    Bitmap bitmap = BitmapFactory.decodeFile(path);
    if (bitmap == null) {
      throw new IOException("the image could not be decoded: " + path);
    }
    Matrix matrix = new Matrix();
    matrix.postRotate(degrees);
    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    try (FileOutputStream output = new FileOutputStream(path)) {
      // Re-encoding at full quality writes none of the old EXIF tags into the file.
      rotated.compress(Bitmap.CompressFormat.JPEG, 100, output);
    }
  }
}
