/*
 * Reads NDEF tags while one activity is in front and turns their records into an escaped JSON
 * string. startNdefScan routes tag intents back to the calling activity through foreground
 * dispatch and marks a scan as running. stopNdefScan turns dispatch off, and the activity passes
 * the intent it receives to getRecordsFromIntent. The scan flag and the adapter live on the single
 * shared instance, so start and stop must be called from the same activity, in that order.
 */
package valmeMex.valmeMex.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.lang3.StringEscapeUtils;

import valmeMex.valmeMex.util.Util;

public class NFCManager {
  /**
   * This is set only after foreground dispatch is enabled and cleared by stopNdefScan. While it is
   * set, a second start is refused.
   */
  private boolean mNdefScanInProgress = false;
  private static NFCManager INSTANCE = null;
  private static final Object singletonLocker = new Object();
  private NfcAdapter mNFCAdapter;

  public static final String GENERAL_ERROR = "error";
  public static final String NO_RECORD_ERROR = "no records";

  private NFCManager() {
  }

  /**
   * The instance is created lazily on the first call, and the lock keeps two threads from each
   * building one.
   */
  public static NFCManager getInstance() {
    if (INSTANCE == null) {
      synchronized (singletonLocker) {
        if (INSTANCE == null) {
          INSTANCE = new NFCManager();
        }
      }
    }
    return INSTANCE;
  }

  public void startNdefScan(Activity parentActivity, Intent intent, int requestCode) {
    if (this.isNdefScanInProgress()) {
      Logger.logDebug("NFCManager: attempting to start scan while scan is in progress!");
      return;
    }

    // SINGLE_TOP delivers the tag intent to the running activity instead of starting a new copy of
    // it.
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent that has the same
    // request code.
    PendingIntent pendingIntent = PendingIntent.getActivity(parentActivity, requestCode, intent, Util.getPendingIntentMutableFlag(true) | PendingIntent.FLAG_UPDATE_CURRENT);

    this.mNFCAdapter = NfcAdapter.getDefaultAdapter(parentActivity);
    // On a device without NFC the method returns with the flag still false, so a later stop does
    // nothing.
    if (this.mNFCAdapter == null) {
      Logger.logDebug("NFC not supported");
      return;
    }
    // Null filters and tech lists send every tag to this activity.
    this.mNFCAdapter.enableForegroundDispatch(parentActivity, pendingIntent, null, null);
    this.mNdefScanInProgress = true;
  }

  public void stopNdefScan(Activity activity) {
    // Calling stop before any successful start does nothing.
    if (this.mNFCAdapter == null) {
      return;
    }
    this.mNFCAdapter.disableForegroundDispatch(activity);
    this.mNdefScanInProgress = false;
  }

  public boolean isNdefScanInProgress() {
    return this.mNdefScanInProgress;
  }

  public String getRecordsFromIntent(Intent intent) {

    Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

    // An intent without the NDEF messages extra, for example one that did not come from a tag,
    // gives NO_RECORD_ERROR.
    if (rawMessages == null) {
      return NFCManager.NO_RECORD_ERROR;
    }

    JsonArray recordsArray = new JsonArray();

    for (Parcelable rawMessage : rawMessages) {
      NdefMessage message = (NdefMessage) rawMessage;
      for (final NdefRecord record : message.getRecords()) {
        try {
          // A record in an unsupported encoding is logged and skipped. Any RuntimeException,
          // including those recordToJson throws for malformed payloads, drops every record and
          // returns GENERAL_ERROR.
          JsonObject recordObject = recordToJson(record);
          recordsArray.add(recordObject);
        } catch (UnsupportedEncodingException e) {
          Logger.logDebugException("exception thrown while reading Ndef record", e);
        } catch (RuntimeException e) {
          return NFCManager.GENERAL_ERROR;
        }
      }
    }
    // This branch is also reached when every record was skipped.
    if (recordsArray.size() == 0) {
      return NFCManager.NO_RECORD_ERROR;
    } else {
      // The JSON text is escaped for use inside a JavaScript string literal, so quotes and
      // backslashes from tag text come out escaped.
      return StringEscapeUtils.escapeEcmaScript(recordsArray.toString());
    }
  }

  // URI records are returned as-is; everything else is parsed as an NDEF text record
  private static JsonObject recordToJson(NdefRecord record) throws RuntimeException, UnsupportedEncodingException {
    JsonObject recordObject = new JsonObject();

    String recordString;

    if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
      Uri recordUri = record.toUri();
      // A URI record that yields no Uri, or an empty one, falls through and is parsed as text
      // below.
      if (recordUri != null) {
        recordString = recordUri.toString();
        if (!TextUtils.isEmpty(recordString)) {
          recordObject.addProperty("record", recordString);
          return recordObject;
        }
      }
    }


    byte[] payload = record.getPayload();

    // Get the Text Encoding
    if (payload.length == 0) {
      throw new RuntimeException();
    }

    // Bit 7 of the first (status) byte selects the encoding: clear means UTF-8, set means UTF-16.
    String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

    // Get the Language Code
    int languageCodeLength = payload[0] & 0077;

    // Octal 0077 is 63, so the low six bits of the status byte give the language code length, and
    // the text is whatever follows that byte and the code. Example: status byte 0x02 with a 7-byte
    // payload gives a language length of 2 and a text length of 7 - 1 - 2 = 4.
    int recordLength = payload.length - 1 - languageCodeLength;
    // This rejects a language length that runs past the end of the payload.
    if (recordLength < 0) {
      throw new RuntimeException();
    }

    String languageCode = new String(payload, 1, languageCodeLength, StandardCharsets.US_ASCII);
    // The text starts right after the status byte and the language code, at offset
    // languageCodeLength + 1.
    recordString = new String(payload, languageCodeLength + 1, recordLength, textEncoding);

    recordObject.addProperty("language", languageCode);
    recordObject.addProperty("record", recordString);
    return recordObject;
  }
}
