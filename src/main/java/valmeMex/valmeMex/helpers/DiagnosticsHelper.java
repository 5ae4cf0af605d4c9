/*
 * Collects device, OS, app and push-token details as plain text and hands them, with the log file
 * attached, to whichever mail app the user picks. Each getter returns one labelled line.
 * getAllDiagnosticInfoAsString joins those lines, and sendEmailWithLogsAndDiagnosticInfo puts the
 * joined text into a send intent.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.jaredrummler.android.device.DeviceName;

import java.util.ArrayList;
import java.util.List;

import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.PrivateFileContentProvider;

public class DiagnosticsHelper {
  private DiagnosticsHelper() {
  }

  public static String getDeviceModelString() {
    String deviceString = DeviceName.getDeviceName();
    return "Device name: " + deviceString;
  }

  public static String getAndroidVersionString() {
    return "Android version: " + Build.VERSION.RELEASE;
  }

  public static String getAppVersionString() {
    // The version text is a fixed literal and is not read from the installed package, so it
    // changes only when this line is edited.
    return "Appsheet version code: 3 version name: 15.9.1";
  }

  public static String getDeviceNotificationTokenString(Context context) {
    String token = FirebaseTokenContainer.getInstance(context).getToken();
    // A missing token still produces a labelled line, so the report always has four lines.
    if (token == null) {
      token = "<none>";
    }
    return "Device notification token: " + token;
  }

  public static String getAllDiagnosticInfoAsString(Context context) {
    List<String> list = new ArrayList<>();
    list.add(getDeviceModelString());
    list.add(getAndroidVersionString());
    list.add(getAppVersionString());
    list.add(getDeviceNotificationTokenString(context));
    // The lines are joined with single newlines and there is no trailing newline.
    return android.text.TextUtils.join("\n", list);
  }

  public static void sendEmailWithLogsAndDiagnosticInfo(Context context) {
    Intent email = new Intent(Intent.ACTION_SEND);
    email.setType("text/plain");
    email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@appsheet.com"});
    email.putExtra(Intent.EXTRA_SUBJECT, "AppSheet Diagnostic Information");
    email.putExtra(Intent.EXTRA_TEXT, getAllDiagnosticInfoAsString(context));
    // The log file path is passed through PrivateFileContentProvider.allowFile, and the Uri it
    // returns goes into EXTRA_STREAM as the attachment.
    Uri logFileUri = PrivateFileContentProvider.allowFile(Logger.getPathToLogFile(context), false);
    email.putExtra(Intent.EXTRA_STREAM, logFileUri);
    // The chooser makes the user pick a mail app on every send.
    context.startActivity(Intent.createChooser(email, "Pick an Email provider"));
  }
}
