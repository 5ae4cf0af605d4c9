/*
 * Tests PhotoStorage and BitmapUtil on real pixels. A capture token names a Track_<token> file in
 * the external Pictures directory, reached through a FileProvider content Uri. A gallery capture
 * instead becomes an item in the media provider, registered here as "media". Saving to internal
 * storage either copies the file exactly, or resizes it, turns it upright from its EXIF
 * orientation and deletes the source. writeJpeg paints the left half red, so the tests can tell
 * which way an image was turned from the colour of a single pixel.
 */
package valmeMex.valmeMex.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import valmeMex.valmeMex.util.BitmapUtil;

/**
 * Turning a bitmap needs Robolectric's native graphics; its default mode leaves the pixels out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoStorageTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Built once per test instance from the application context.
   */
  private final PhotoStorage photoStorage = PhotoStorage.getInstance(context);

  /**
   * FileProvider keeps the roots it read in a static cache, which would name an earlier test's
   * external files directory.
   */
  @Before
  public void forgetEarlierTestsFileProviderRoots() throws Exception {
    // Reaches FileProvider's private static sCache by reflection and empties it before each test.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  /**
   * A JPEG whose left half is red and right half blue, with the given EXIF orientation, a make and
   * a date.
   */
  private static void writeJpeg(String path, int width, int height, int orientation) throws Exception {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        // Columns with x < width / 2 are red; at width 40 that is columns 0 to 19.
        image.setRGB(x, y, x < width / 2 ? 0xff0000 : 0x0000ff);
      }
    }
    ImageIO.write(image, "jpg", new File(path));
    // ImageIO writes pixels without EXIF, so the tags are added afterwards, and saveAttributes
    // rewrites the file.
    ExifInterface exif = new ExifInterface(path);
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
    exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
    exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:12:01 10:00:00");
    exif.saveAttributes();
  }

  /**
   * Captures a photo as the app does and writes a JPEG at its path; gives the photo's token.
   */
  private String capturedJpeg(int width, int height, int orientation) throws Exception {
    // The first flag picks video and the second the media store; false, false gives a plain photo
    // file.
    String token = photoStorage.createUniqueUri(context, false, false).getToken();
    writeJpeg(photoStorage.getFilePathOrUriForToken(token), width, height, orientation);
    return token;
  }

  private static boolean isRed(int color) {
    // Loose thresholds, because JPEG compression shifts the colours.
    return Color.red(color) > 200 && Color.blue(color) < 60;
  }

  @Test
  public void capturesGetAUriAndATokenForTheirFile() {
    PhotoStorage.UriTokenPair photo = photoStorage.createUniqueUri(context, false, false);
    File expected = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Track_" + photo.getToken() + ".jpg");
    assertEquals("content", photo.getUri().getScheme());
    assertEquals(context.getString(valmeMex.valmeMex.R.string.file_provider_authority), photo.getUri().getAuthority());
    assertEquals(expected.getAbsolutePath(), photoStorage.getFilePathOrUriForToken(photo.getToken()));
    // With the video flag set, the file gets the .mp4 extension instead of .jpg.
    PhotoStorage.UriTokenPair video = photoStorage.createUniqueUri(context, true, false);
    assertTrue(photoStorage.getFilePathOrUriForToken(video.getToken()).endsWith("Track_" + video.getToken() + ".mp4"));
  }

  @Test
  public void galleryCapturesGoThroughTheMediaStore() {
    MediaProviderStandIn media = Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
    PhotoStorage.UriTokenPair photo = photoStorage.createUniqueUri(context, false, true);
    String uri = photo.getUri().toString();
    assertTrue(uri.startsWith("content://media/"));
    // For a gallery capture the stored "path" is the content Uri string itself.
    assertEquals(uri, photoStorage.getPhotoPathForToken(photo.getToken()));

    String dataPath = media.items.get(photo.getUri());
    // A content Uri is resolved to its DATA column, while a file Uri comes back as the whole Uri
    // string.
    assertEquals(dataPath, PhotoStorage.getFilePath(new Intent().setData(photo.getUri())));
    assertTrue(dataPath.endsWith("Track_" + photo.getToken() + ".jpg"));
    assertEquals("file:///sdcard/a.jpg", PhotoStorage.getFilePath(new Intent().setData(Uri.parse("file:///sdcard/a.jpg"))));

    // Deleting by Uri removes the provider's item.
    photoStorage.deleteExternalImage(context, uri);
    assertTrue(media.items.isEmpty());
  }

  @Test
  public void savesAnExactCopyWithItsTags() throws Exception {
    String token = capturedJpeg(40, 30, ExifInterface.ORIENTATION_NORMAL);
    String source = photoStorage.getFilePathOrUriForToken(token);

    // A size of 0 with false keeps the image as it is. The copy goes to filesDir/table1 under the
    // source's file name, with the same pixels and EXIF, and the source stays.
    PhotoStorage.savePhotoToInternalStorage(source, "table1", 0, false);
    File copy = photoStorage.getPhotoFile(token, "table1");

    assertEquals(new File(context.getFilesDir(), "table1/" + new File(source).getName()), copy);
    assertTrue(BitmapFactory.decodeFile(source).sameAs(BitmapFactory.decodeFile(copy.getPath())));
    assertEquals("Maker", new ExifInterface(copy.getPath()).getAttribute(ExifInterface.TAG_MAKE));
    assertTrue(new File(source).exists());
  }

  @Test
  public void savesAResizedUprightCopyAndDeletesTheSource() throws Exception {
    // A 1600×1200 image tagged as turned 90°, saved with a limit of 400 and with the source
    // deleted.
    String token = capturedJpeg(1600, 1200, ExifInterface.ORIENTATION_ROTATE_90);
    String source = photoStorage.getFilePathOrUriForToken(token);

    PhotoStorage.savePhotoToInternalStorage(source, "table1", 400, true);
    Bitmap saved = photoStorage.getPhoto("table1", token);

    // The longer side shrinks to 400, giving 400×300, and the 90° turn makes it 300 wide by 400
    // tall. The red left half ends up on top: (150, 20) is red and (150, 380) is not.
    assertArrayEquals(new int[]{300, 400}, new int[]{saved.getWidth(), saved.getHeight()});
    assertTrue(isRed(saved.getPixel(150, 20)));
    assertFalse(isRed(saved.getPixel(150, 380)));
    ExifInterface exif = new ExifInterface(photoStorage.getPhotoFile(token, "table1").getPath());
    // The pixels are now upright, so the orientation tag is reset to normal, while the make and
    // date are kept.
    assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    assertEquals("Maker", exif.getAttribute(ExifInterface.TAG_MAKE));
    assertEquals("2026:12:01 10:00:00", exif.getAttribute(ExifInterface.TAG_DATETIME));
    assertFalse(new File(source).exists());
  }

  @Test
  public void aTokenWhosePhotoWasNeverSavedHasNoCopy() {
    PhotoStorage.UriTokenPair photo = photoStorage.createUniqueUri(context, false, false);
    // A token with no saved copy gives null for both the file and the bitmap.
    assertNull(photoStorage.getPhotoFile(photo.getToken(), "table1"));
    assertNull(photoStorage.getPhoto("table1", photo.getToken()));
  }

  @Test
  public void resizingKeepsTheAspectAndRotationFollowsTheOrientation() throws Exception {
    File jpeg = new File(context.getCacheDir(), "photo.jpg");
    writeJpeg(jpeg.getPath(), 80, 60, ExifInterface.ORIENTATION_NORMAL);
    try (FileInputStream in = new FileInputStream(jpeg)) {
      // -1 means no resizing, so the height stays 60. A limit of 40 scales 80×60 to 40×30, keeping
      // the 4:3 shape.
      assertEquals(60, BitmapUtil.loadResizedBitmap(in, -1).getHeight());
    }
    try (FileInputStream in = new FileInputStream(jpeg)) {
      assertEquals(30, BitmapUtil.loadResizedBitmap(in, 40).getHeight());
    }

    byte[] before = Files.readAllBytes(jpeg.toPath());
    BitmapUtil.rotateToCorrectOrientation(jpeg.getPath(), ExifInterface.ORIENTATION_NORMAL);
    BitmapUtil.rotateToCorrectOrientation(jpeg.getPath(), ExifInterface.ORIENTATION_UNDEFINED);
    // Normal and undefined orientations leave the file byte-for-byte unchanged.
    assertArrayEquals(before, Files.readAllBytes(jpeg.toPath()));

    BitmapUtil.rotateToCorrectOrientation(jpeg.getPath(), ExifInterface.ORIENTATION_ROTATE_180);
    Bitmap upsideDown = BitmapFactory.decodeFile(jpeg.getPath());
    assertEquals(80, upsideDown.getWidth());
    // A 180° turn keeps the width at 80 and moves red to the right half, so (70, 30) is red.
    assertTrue(isRed(upsideDown.getPixel(70, 30)));
    BitmapUtil.rotateToCorrectOrientation(jpeg.getPath(), ExifInterface.ORIENTATION_ROTATE_270);
    Bitmap turned = BitmapFactory.decodeFile(jpeg.getPath());
    // After the 270° turn the sides swap to 60 wide, and red, on the right after the previous
    // turn, lies along the top, as (30, 10) shows.
    assertEquals(60, turned.getWidth());
    assertTrue(isRed(turned.getPixel(30, 10)));
  }
}
