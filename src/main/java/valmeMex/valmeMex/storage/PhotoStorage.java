/*
 * Hands out capture targets for photos and videos and keeps the resulting files findable by a
 * random token. createUniqueUri picks a destination and records the token-to-path mapping in the
 * assetmapping table. savePhotoToInternalStorage then copies the photo on a pool thread into an
 * internal directory, resizing it and fixing its orientation. getPhotoFile and getPhoto wait for
 * those copies to finish before resolving a token to the internal file. getInstance must run
 * first, because it sets the public folder used by onStoragePermissionGranted and by pre-Q gallery
 * Uris.
 */
package valmeMex.valmeMex.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.math.NumberUtils;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.FileStorage.StorageUploadSessionDataBase;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.ExifUtils;
import valmeMex.valmeMex.util.Util;

public class PhotoStorage {
    /**
     * Lock that makes the lazy creation of instance happen at most once.
     */
    private static final Object singletonLocker = new Object();
    private static PhotoStorage instance = null;
    /**
     * Number of savePhotoToInternalStorage jobs queued or running; it is raised on the caller
     * thread before submission and lowered once on every exit path of the job, and
     * waitForSavingToFinish polls it.
     */
    private static final AtomicInteger currentlySavingCounter = new AtomicInteger(0);

    /**
     * Public Pictures/<app name> folder, set once in initializePhotoStorageDirectory and used for
     * gallery files before Android Q.
     */
    private File photoStorageDirectory;

    /**
     * Pairs the Uri handed to a capture with the token later used to look up where the file was
     * stored.
     */
    public static class UriTokenPair {
        private final Uri uri;
        private final String token;

        public UriTokenPair(Uri uri, String token) {
            this.uri = uri;
            this.token = token;
        }

        public Uri getUri() {
            return uri;
        }

        public String getToken() {
            return token;
        }
    }

    private PhotoStorage() {
    }

    /**
     * The context is only read on the first call; later calls return the existing instance and
     * ignore their context.
     */
    public static PhotoStorage getInstance(Context context) {
        synchronized (singletonLocker) {
            if (instance == null) {
                instance = new PhotoStorage();
                instance.initializePhotoStorageDirectory(context);
            }
            return instance;
        }
    }

    /**
     * The mkdirs result during initialisation is not checked, so the folder may still be missing
     * here and is created again.
     */
    public void onStoragePermissionGranted() {
        if (!photoStorageDirectory.exists()) {
            photoStorageDirectory.mkdirs();
        }
    }

    private void initializePhotoStorageDirectory(Context context) {
        photoStorageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
        if (!photoStorageDirectory.exists()) {
            photoStorageDirectory.mkdirs();
        }
    }

    public UriTokenPair createUniqueUri(Context context, boolean isVideo, boolean exposeToGallery) {
        String token = UUID.randomUUID().toString();
        String fileName = generateFileNameForToken(token, isVideo);
        Uri result;
        String filePath;
        if (!exposeToGallery) {
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
            filePath = file.getAbsolutePath();
            result = FileProvider.getUriForFile(context,
                    context.getString(R.string.file_provider_authority),
                    file);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (isVideo) {
                result = createNewVideo(context, fileName);
            } else {
                result = createNewImage(context, fileName);
            }
            // On Q and later the mapping stores the content Uri string instead of a filesystem
            // path, so getFilePathOrUriForToken may return either form.
            filePath = result.toString();
        } else {
            File file = new File(photoStorageDirectory, fileName);
            filePath = file.getAbsolutePath();
            result = Uri.fromFile(file);
        }
        // The mapping is written before the pair is returned, so a lookup by this token works as
        // soon as the caller has it.
        setFilePathForToken(token, filePath);
        return new UriTokenPair(result, token);
    }

    /**
     * Inserts a row into the primary external images collection under Pictures/<app name> and
     * returns its content Uri for the capture to write into.
     */
    private Uri createNewImage(Context context, String filename) {
        ContentResolver resolver = context.getContentResolver();
        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        ContentValues newImage = new ContentValues();
        newImage.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        newImage.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
        newImage.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES
                + File.separator + context.getString(R.string.app_name));

        return resolver.insert(collection, newImage);
    }

    private Uri createNewVideo(Context context, String filename) {
        ContentResolver resolver = context.getContentResolver();
        Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        ContentValues newVideo = new ContentValues();
        newVideo.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
        newVideo.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
        // Videos go to a separate Movies/<app name> Video folder rather than beside the photos.
        newVideo.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES
                + File.separator + context.getString(R.string.app_name) + " Video");

        return resolver.insert(collection, newVideo);
    }

    /**
     * imagePath is parsed as a Uri, matching the content Uri strings stored on Q and later. A
     * SecurityException is logged and swallowed; other failures propagate.
     */
    public void deleteExternalImage(Context context, String imagePath) {
        ContentResolver resolver = context.getContentResolver();
        try {
            resolver.delete(Uri.parse(imagePath),
                    null, null);
        } catch (SecurityException e) {
            Logger.logDebugException("Error!", e);
        }
    }

    /**
     * Opens a fresh helper and database for this single insert and closes both afterwards; both
     * values are bound as arguments rather than joined into the SQL.
     */
    public void setFilePathForToken(String assetToken, String assetUrl) {
        final AppSheetDatabaseOpenHelper dbOpenHelper = new AppSheetDatabaseOpenHelper();
        final SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        final SQLiteStatement insertStatement = db.compileStatement("insert into assetmapping (id, asseturl) values (? ,?)");
        insertStatement.bindAllArgsAsStrings(new String[]{assetToken, assetUrl});
        insertStatement.execute();
        insertStatement.close();
        db.close();
        dbOpenHelper.close();
    }

    /**
     * Polls the upload-session database for a local path. Counter values 1 to 30 each sleep 100
     * ms, so about 3 s pass before the 31st pass falls back to the assetmapping entry. An
     * interrupt is only printed, and polling continues.
     */
    public String getPhotoPathForToken(String assetToken) {
        int counter = 0;
        String filePath = StorageUploadSessionDataBase.getLocalPath(assetToken);
        while (filePath == null) {
            counter++;
            if (counter > 30) {
                Logger.logDebug("PhotoStorage: using gallery photo");
                filePath = getFilePathOrUriForToken(assetToken);
                break;
            } else {
                Logger.logDebug("PhotoStorage: sleeping " + counter);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                filePath = StorageUploadSessionDataBase.getLocalPath(assetToken);
            }
        }
        return filePath;
    }

    public String getFilePathOrUriForToken(String assetToken) {
        final AppSheetDatabaseOpenHelper dbOpenHelper = new AppSheetDatabaseOpenHelper();
        final SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        // simpleQueryForString throws SQLiteDoneException when no row has this id.
        final SQLiteStatement queryStatement = db.compileStatement("select asseturl from assetmapping where id=?");
        queryStatement.bindString(1, assetToken);
        String filePath = queryStatement.simpleQueryForString();
        queryStatement.close();
        db.close();
        dbOpenHelper.close();
        return filePath;
    }

    /**
     * Only the original size and the counter increment happen on the caller thread. A positive
     * width resizes the photo to that width; zero or less copies the bytes unchanged.
     */
    public static void savePhotoToInternalStorage(final String photoPath, final String directory, final int width, final boolean deletePhoto) {
        final File photoFile = new File(photoPath);
        final long photoOriginalSize = photoFile.length();
        Logger.logDebug("Image log: Original image size: " + photoOriginalSize);

        currentlySavingCounter.incrementAndGet();
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                // The internal copy keeps the last segment of photoPath as its name, which
                // getPhotoFile rebuilds from the stored mapping to find it again.
                final String internalPath = StorageUtils.getInternalStoragePath(directory, Util.fileNameFromUri(Uri.parse(photoPath)));
                final File photoInternalFile = new File(internalPath);
                if (!StorageUtils.createFileAndDirectoryIfMissing(photoInternalFile)) {
                    Logger.logDebug("Failed to create internal storage file for photo");
                    currentlySavingCounter.decrementAndGet();
                    return;
                }

                InputStream input = null;
                OutputStream output = null;
                try {
                    input = StorageUtils.getInputStream(photoPath);
                    if (input == null) {
                        return;
                    }

                    // EXIF is read from a second stream, so input stays unread for the decode or
                    // byte copy below.
                    final ExifUtils.Exif exif = ExifUtils.getExif(StorageUtils.getInputStream(photoPath));
                    int photoWidth = NumberUtils.toInt(exif.getAttribute("ImageWidth"), 0);
                    // For example, width 1000 and an EXIF width of 4000 give widthRatio 0.25.
                    float widthRatio = (float)width / photoWidth;
                    if (width > 0) {
                        Bitmap scaledPhoto = BitmapUtil.loadResizedBitmap(input, width);
                        Logger.logDebug("Image log: Original image width: " + photoWidth + "\t settings width: " + width + "\t width ratio: " + widthRatio);
                        ExifUtils.setExifDimensions(exif, scaledPhoto.getWidth(), scaledPhoto.getHeight());
                        boolean result = writeBitmapToFile(scaledPhoto, photoInternalFile);
                        Logger.logDebug("PhotoStorage: copied resized photo to internal storage. success: " + result);
                    } else {
                        output = new FileOutputStream(photoInternalFile);
                        byte[] buff = new byte[1024];
                        int read;
                        while ((read = input.read(buff)) > 0) {
                            output.write(buff, 0, read);
                        }
                    }

                    float sizeRatio = (float)photoInternalFile.length() / photoOriginalSize;
                    final long sizeAfterResize = photoInternalFile.length();
                    Logger.logDebug("Image log: Image size after resize: " + sizeAfterResize + ".\t size ratio: " + sizeRatio);
                    // Pixel area scales with the square of the width ratio. With widthRatio 0.5
                    // the expected area ratio is 0.25, so the event is logged when the file shrank
                    // below about 8.3% of its original size (0.25 > 3 × sizeRatio).
                    if (widthRatio * widthRatio > sizeRatio*3) {
                        CrashlyticsHelper.logException(new Throwable("Image log: Suspicious drop in image size after resizing"));
                    }

                    // Rotates the written file in place, then resets the EXIF orientation so
                    // viewers do not rotate it again. The EXIF block, carrying the new dimensions
                    // after a resize, is then written back.
                    BitmapUtil.rotateToCorrectOrientation(internalPath, ExifUtils.getOrientation(exif));
                    ExifUtils.resetExifOrientationIfNeeded(exif);
                    ExifUtils.addExifToFile(photoInternalFile, exif);
                    Logger.logDebug("Image log: Image size after rotate: " + photoInternalFile.length() + ".\t ratio: " + (float)photoInternalFile.length() / sizeAfterResize);
                    // Flags a rotation step that leaves the file under a quarter of its size after
                    // resizing.
                    if (sizeAfterResize > 4*photoInternalFile.length()) {
                        CrashlyticsHelper.logException(new Throwable("Image log: Suspicious drop in image size after rotation"));
                    }

                    // The source is deleted only when every step above finished without throwing.
                    if (deletePhoto) {
                        boolean deleted = photoFile.delete();
                        Logger.logDebug((deleted ? "Successfully deleted" : "failed to delete") + " internal file: " + photoFile.getAbsolutePath());
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    CrashlyticsHelper.logException(e);
                } finally {
                    // Runs on every path inside the try, including the early return on a null
                    // input, so the counter drops exactly once for those paths.
                    StorageUtils.tryCloseStream(input);
                    StorageUtils.tryCloseStream(output);
                    currentlySavingCounter.decrementAndGet();
                }
            }
        });
    }

    /**
     * Reads the MediaStore DATA column for the intent's Uri. With no Uri, no row or a null value,
     * the intent's data string is returned unchanged.
     */
    public static String getFilePath(Intent intent) {
        String filePath = null;
        Uri uri = intent.getData();
        // this code is actually getting real file path from media uri
        if (uri != null) {
            String [] proj = {MediaStore.Images.Media.DATA};
            ContentResolver resolver = AppSheetApplication.getContext().getContentResolver();
            Cursor cursor = resolver.query(uri, proj,  null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(proj[0]);
                    filePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }

            if (filePath != null) {
                return filePath;
            }
        }

        Logger.logDebug("PhotoStorage: Failed to getFilePath. uri: " + uri + "\t returning: " + intent.getDataString());
        return intent.getDataString();
    }

    /**
     * Sleeps 10 ms while saves are pending. ++n stops the loop when n reaches 500, so at most 499
     * sleeps (about 5 s) occur. n equals 500 only when the counter was still non-zero at that last
     * check. An interrupt breaks out earlier and is not reported as a timeout.
     */
    private static void waitForSavingToFinish() {
        // waiting for resize/compress operations to finish
        int n = 0;
        while (currentlySavingCounter.get() != 0 && ++n < 500) {
            Logger.logDebug("PhotoStorage.waitForSavingToFinish: Sleeping for 10 ms");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The flag is set again for the caller, and the wait ends.
                Thread.currentThread().interrupt();
                break;
            }
        }

        Logger.logDebug("Image log: Done waiting, n: " + n);
        if (n == 500) {
            Logger.logDebug("Image log: Waited for 5 sec, but saving isn't finished yet");
            CrashlyticsHelper.logException(new Throwable("Image log: Waited for 5 sec, but saving isn't finished yet"));
        }
    }

    /**
     * Writes JPEG at quality 100, creating the file and its folder if needed, and returns false
     * only when an IOException is thrown while opening, writing or closing.
     */
    private static boolean writeBitmapToFile(Bitmap bitmap, File file) {
        try {
            if (!file.exists()) {
                StorageUtils.createFileAndDirectoryIfMissing(file);
            }

            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Decodes the internal copy, passing -1 as the width. When the file is absent or reading
     * throws, it logs, reports and returns null.
     */
    public Bitmap getPhoto(String tableid, String assetToken) {
        File file = getPhotoFile(assetToken, tableid);
        InputStream in = null;
        if(file != null && file.isFile()) {
            try {
                in = new FileInputStream(file);
                return BitmapUtil.loadResizedBitmap(in, -1);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                StorageUtils.tryCloseStream(in);
            }
        }
        Logger.logDebug("PhotoStorage: Failed to getPhoto.");
        CrashlyticsHelper.logException(new Throwable("Failed to getPhoto"));
        return null;
    }

    /**
     * Waits for pending saves so a copy started just before is found. tableid must equal the
     * directory given to savePhotoToInternalStorage, because only the file name comes from the
     * token mapping.
     */
    public File getPhotoFile(String assetToken, String tableid) {
        waitForSavingToFinish();
        String photoPath = getFilePathOrUriForToken(assetToken);
        String photoFilename = Util.fileNameFromUri(Uri.parse(photoPath));
        File file = new File(StorageUtils.getInternalStoragePath(tableid, photoFilename));
        if (file.isFile()) {
            return file;
        } else {
            Logger.logDebug("Failed to retrieve PhotoFile for token " + assetToken);
        }
        return null;
    }

    private String generateFileNameForToken(String token, boolean isVideo) {
        // For example, a video token gives Track_<token>.mp4.
        return String.format("Track_%s.%s", token, (isVideo ? "mp4" : "jpg"));
    }
}
