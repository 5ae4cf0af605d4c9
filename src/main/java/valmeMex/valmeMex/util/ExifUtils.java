/*
 * Moves a chosen set of EXIF tags from a source photo into another file. getExif reads the tags
 * into a map; setExifDimensions and resetExifOrientationIfNeeded then bring the map in line with
 * resized or turned pixels. addExifToFile writes the map into the target file once that file has
 * been written, because re-encoding an image drops its tags.
 */
package valmeMex.valmeMex.util;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import valmeMex.valmeMex.storage.StorageUtils;

/**
 * Carries a photo's EXIF tags over to its internal copy.
 */
public class ExifUtils {
  /**
   * The tags kept: dimensions, orientation, date and time, make and model, GPS.
   */
  private static final String[] KEPT_TAGS = {
      ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_IMAGE_LENGTH, ExifInterface.TAG_ORIENTATION,
      ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
      ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
      ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
      ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
      ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
      ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP};

  private ExifUtils() {
  }

  public static class Exif {
    private final Map<String, String> attributes = new HashMap<>();

    public String getAttribute(String tag) {
      return attributes.get(tag);
    }
  }

  /**
   * Reads the kept tags and closes the stream.
   */
  public static Exif getExif(InputStream input) throws IOException {
    Exif exif = new Exif();
    try {
      // Throws IOException when the stream can't be read as an image; the finally block still
      // closes the stream.
      ExifInterface exifInterface = new ExifInterface(input);
      for (String tag : KEPT_TAGS) {
        String value = exifInterface.getAttribute(tag);
        // Absent tags are left out of the map, so addExifToFile never writes them.
        if (value != null) {
          exif.attributes.put(tag, value);
        }
      }
    } finally {
      StorageUtils.tryCloseStream(input);
    }
    return exif;
  }

  public static void setExifDimensions(Exif exif, int width, int height) {
    exif.attributes.put(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(width));
    exif.attributes.put(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(height));
  }

  public static int getOrientation(Exif exif) {
    String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
    // A missing tag counts as undefined; a non-numeric value makes parseInt throw
    // NumberFormatException.
    return orientation == null ? ExifInterface.ORIENTATION_UNDEFINED : Integer.parseInt(orientation);
  }

  /**
   * Sets the orientation to normal when it was another value, once the pixels are turned.
   */
  public static void resetExifOrientationIfNeeded(Exif exif) {
    // A ROTATE_90 tag becomes NORMAL, while a missing tag stays missing.
    if (exif.getAttribute(ExifInterface.TAG_ORIENTATION) != null
        && getOrientation(exif) != ExifInterface.ORIENTATION_NORMAL) {
      exif.attributes.put(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
    }
  }

  public static void addExifToFile(File file, Exif exif) throws IOException {
    ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
    for (Map.Entry<String, String> attribute : exif.attributes.entrySet()) {
      exifInterface.setAttribute(attribute.getKey(), attribute.getValue());
    }
    // Rewrites the file in place with the merged tags; tags not in the map keep whatever value the
    // file had.
    exifInterface.saveAttributes();
  }
}
