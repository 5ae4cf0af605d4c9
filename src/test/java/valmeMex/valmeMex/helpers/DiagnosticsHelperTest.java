/*
 * Checks the diagnostics text and the support email built from it. The text lists device, Android
 * version, app version and notification token. The email must carry that text and the log file as
 * a content URI. A final test checks that the private file provider refuses files that were not
 * allowed, and refuses writes to read-only ones.
 */
package valmeMex.valmeMex.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.jaredrummler.android.device.DeviceName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valmeMex.valmeMex.Singletons;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.PrivateFileContentProvider;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsHelperTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void diagnosticsListDeviceAndroidAppVersionAndToken() throws Exception {
    // Robolectric keeps static fields between tests; clearing the cached instance and the stored
    // preference makes the container start with no token.
    Singletons.clear(FirebaseTokenContainer.class, "instance");
    context.getSharedPreferences("firebase_token", Context.MODE_PRIVATE).edit().clear().commit();
    String[] lines = DiagnosticsHelper.getAllDiagnosticInfoAsString(context).split("\n");
    assertArrayEquals(new String[]{"Device name: " + DeviceName.getDeviceName(),
        "Android version: " + Build.VERSION.RELEASE, "Appsheet version code: 3 version name: 15.9.1",
        "Device notification token: <none>"}, lines);

    // Waiting for the token asks Firebase messaging for it; idling the main looper lets the
    // success callback store it.
    FirebaseTokenContainer.getInstance(context).waitForToken(token -> { });
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(DiagnosticsHelper.getAllDiagnosticInfoAsString(context).endsWith(
        "Device notification token: " + FirebaseTokenContainer.getInstance(context).getToken()));
  }

  @Test
  public void supportEmailCarriesDiagnosticsAndTheLogFile() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Logged after the application started, so the line reaches the log file as well as the device
    // log.
    Logger.logDebug("line logged before the email");

    DiagnosticsHelper.sendEmailWithLogsAndDiagnosticInfo(activity);

    // The helper opens a chooser whose EXTRA_INTENT is the send intent itself.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, email.getAction());
    assertArrayEquals(new String[]{"support@appsheet.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals("AppSheet Diagnostic Information", email.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals(DiagnosticsHelper.getAllDiagnosticInfoAsString(context), email.getStringExtra(Intent.EXTRA_TEXT));
    Uri logFileUri = email.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals(ContentResolver.SCHEME_CONTENT, logFileUri.getScheme());
    // Reading through the content resolver proves the log file can be opened by URI, and holds the
    // line logged above.
    try (InputStream in = context.getContentResolver().openInputStream(logFileUri)) {
      assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("valmeMex: line logged before the email\n"));
    }
  }

  @Test
  public void filesNotAllowedOrReadOnlyAreRefused() throws Exception {
    File file = new File(context.getFilesDir(), "private.txt");
    assertTrue(file.createNewFile());
    // Read-only: the map stores false, so only mode "r" is accepted for this path.
    Uri readOnly = PrivateFileContentProvider.allowFile(file.getAbsolutePath(), false);
    // Same authority with a path that was never allowed, so the provider finds no entry for it.
    Uri notAllowed = readOnly.buildUpon().path(new File(context.getFilesDir(), "other.txt").getAbsolutePath()).build();
    ContentResolver resolver = context.getContentResolver();

    try {
      resolver.openInputStream(notAllowed);
      fail("a file that was not allowed was opened");
    } catch (FileNotFoundException expected) {
    }
    try {
      // openOutputStream asks for mode "w", which a path allowed as read-only refuses with
      // FileNotFoundException.
      resolver.openOutputStream(readOnly);
      fail("a read-only file was opened for writing");
    } catch (FileNotFoundException expected) {
    }
  }
}
