/*
 * Tests NFCManager's NDEF scanning through Robolectric's NFC shadows. A scan turns foreground
 * dispatch on for the first activity only and off again, and a device without NFC never scans. Tag
 * records become escaped JSON. A tag with no message, or with a malformed text record, yields the
 * error constants.
 */
package valmeMex.valmeMex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NFCManagerTest {
  /**
   * One shared manager for all tests; the scan test stops its scan, so the next test starts idle.
   */
  private final NFCManager manager = NFCManager.getInstance();

  private static Activity activity() {
    return Robolectric.buildActivity(Activity.class).setup().get();
  }

  @Test
  public void scanTurnsForegroundDispatchOnOnceAndOff() {
    Activity first = activity();
    Activity second = activity();
    shadowOf(first.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(first));

    manager.startNdefScan(first, new Intent(first, Activity.class), 7);
    // A second start while a scan runs changes nothing: the enabled activity stays the first and
    // the request code stays 7.
    manager.startNdefScan(second, new Intent(second, Activity.class), 8);

    assertTrue(manager.isNdefScanInProgress());
    assertSame(first, adapter.getEnabledActivity());
    // The dispatch intent must be mutable so that the system can add the tag extras to it.
    assertFalse(shadowOf(adapter.getIntent()).isImmutable());
    assertEquals(7, shadowOf(adapter.getIntent()).getRequestCode());

    manager.stopNdefScan(first);
    assertFalse(manager.isNdefScanInProgress());
    assertSame(first, adapter.getDisabledActivity());
  }

  @Test
  public void aDeviceWithoutNfcNeverScans() {
    Activity activity = activity();
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
    manager.startNdefScan(activity, new Intent(activity, Activity.class), 7);
    assertFalse(manager.isNdefScanInProgress());
  }

  private static Intent tagIntent(NdefRecord... records) {
    return new Intent().putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(records)});
  }

  /**
   * Builds a text record by hand. The status byte comes first, then the language code "en" and
   * then the text, following the NDEF Text record layout.
   */
  private static NdefRecord textRecord(byte status, byte[] text) {
    byte[] payload = new byte[3 + text.length];
    payload[0] = status;
    payload[1] = 'e';
    payload[2] = 'n';
    System.arraycopy(text, 0, payload, 3, text.length);
    return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
  }

  @Test
  public void recordsBecomeEscapedJson() {
    // Covers a UTF-8 text record, a UTF-16 one whose status byte sets the encoding flag and a
    // language length of 2, and a URI holding quotes.
    String records = manager.getRecordsFromIntent(tagIntent(
        NdefRecord.createTextRecord("en", "hello"),
        textRecord((byte) 0x82, "h\u00e9".getBytes(StandardCharsets.UTF_16BE)),
        NdefRecord.createUri("https://example.com/a?b=\"c\"")));

    // After one level of unescaping, text records give language and record fields, a URI gives
    // only a record field, and quotes in the URI stay escaped once.
    assertEquals("[{\"language\":\"en\",\"record\":\"hello\"},{\"language\":\"en\",\"record\":\"h\u00e9\"},"
        + "{\"record\":\"https://example.com/a?b=\\\"c\\\"\"}]", StringEscapeUtils.unescapeEcmaScript(records));
    // The raw result has its quotes escaped with backslashes.
    assertTrue(records.startsWith("[{\\\"language\\\""));
  }

  @Test
  public void missingOrMalformedRecordsAreReported() {
    assertEquals(NFCManager.NO_RECORD_ERROR, manager.getRecordsFromIntent(new Intent()));
    // An empty text payload has no status byte to read.
    assertEquals(NFCManager.GENERAL_ERROR, manager.getRecordsFromIntent(tagIntent(
        new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], new byte[0]))));
    // The status byte claims a 5-byte language code but only one byte follows it.
    assertEquals(NFCManager.GENERAL_ERROR, manager.getRecordsFromIntent(tagIntent(
        new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], new byte[]{5, 'e'}))));
  }
}
