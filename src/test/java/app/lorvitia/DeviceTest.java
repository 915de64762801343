/*
 * Exercises the plugin calls that touch device services: the Keystore vault, radio state and
 * settings panels, battery exemption, recording, recents screenshots, biometrics, text to speech,
 * file sharing, logging and link opening. Each test sets device state through Robolectric shadows,
 * calls the plugin through Page, and then checks the resolved JSON, the rejection text or the
 * intent the activity started. Recents adds a shadow for the one Activity setter the stock shadow
 * does not record. The helpers at the end read the window flags and the foreground service type.
 */
package app.lorvitia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

  /** Le système garde l'état de l'aperçu dans les récents ; ShadowActivity ne l'expose pas. */
  @Implements(Activity.class)
  public static class Recents extends ShadowActivity {
    /**
     * Boxed so that null can mean the setter was never called; static because the test reads it
     * without holding the shadow instance.
     */
    static Boolean screenshot;

    @Implementation
    protected void setRecentsScreenshotEnabled(boolean enabled) {
      screenshot = enabled;
    }
  }

  /**
   * Plaintext shared by the vault tests and compared byte for byte after a round trip.
   */
  private static final byte[] CLAIR = "secret du coffre".getBytes(StandardCharsets.UTF_8);

  @Test
  public void vaultSealThenOpenGivesTheBytesBack() throws Exception {
    Page page = Page.start();
    JSONObject sealed = page.result(page.call("vaultSeal", Page.json("data", b64(CLAIR))));
    // The sealed data must differ from the plain base64, and the iv it returns is passed back
    // unchanged to open it.
    assertNotEquals(b64(CLAIR), sealed.getString("data"));
    JSONObject opened = page.result(page.call("vaultOpen",
        Page.json("iv", sealed.getString("iv"), "data", sealed.getString("data"))));
    assertArrayEquals(CLAIR, Base64.getDecoder().decode(opened.getString("data")));
  }

  @Test
  public void vaultRefusesMissingKeyTamperedDataAndEmptyInput() throws Exception {
    Page page = Page.start();
    // Keystore neuf : aucune clé encore.
    byte[] iv = new byte[12];
    assertEquals("absent", page.rejection(page.call("vaultOpen", Page.json("iv", b64(iv), "data", b64(CLAIR)))));
    // An empty call object carries no data and is rejected with vide.
    assertEquals("vide", page.rejection(page.call("vaultSeal", new JSONObject())));

    JSONObject sealed = page.result(page.call("vaultSeal", Page.json("data", b64(CLAIR))));
    byte[] data = Base64.getDecoder().decode(sealed.getString("data"));
    // Flipping the low bit of the first sealed byte must make opening fail with coffre instead of
    // returning altered bytes.
    data[0] ^= 1;
    assertEquals("coffre", page.rejection(page.call("vaultOpen",
        Page.json("iv", sealed.getString("iv"), "data", b64(data)))));
  }

  @Test
  public void radiosFollowTheDevice() throws Exception {
    // Un téléphone avec puce NFC.
    ShadowNfcAdapter.setNfcHardwareExists(true);
    // Declaring the NFC feature as well as the hardware lets NfcAdapter.getDefaultAdapter return
    // an adapter instead of null.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_NFC, true);
    Page page = Page.start();
    Context ctx = page.app();
    WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    BluetoothAdapter bt = ctx.getSystemService(BluetoothManager.class).getAdapter();
    NfcAdapter nfc = NfcAdapter.getDefaultAdapter(ctx);

    // Each pass sets all three radios to the same state and expects radios to report it.
    // bluetoothThere and nfcThere stay true whether the radio is on or off.
    for (boolean on : new boolean[] { true, false }) {
      wifi.setWifiEnabled(on);
      shadowOf(bt).setEnabled(on);
      shadowOf(nfc).setEnabled(on);
      JSONObject r = page.result(page.call("radios", null));
      assertEquals(on, r.getBoolean("wifi"));
      assertEquals(on, r.getBoolean("bluetooth"));
      assertEquals(on, r.getBoolean("nfc"));
      assertTrue(r.getBoolean("bluetoothThere"));
      assertTrue(r.getBoolean("nfcThere"));
    }
    // Le réglage global « wifi_on » prime sur l'état du WifiManager (2 : allumé malgré le mode avion).
    Settings.Global.putInt(ctx.getContentResolver(), "wifi_on", 2);
    // The last pass left Wi-Fi off, so only the global setting can make this true.
    assertTrue(page.result(page.call("radios", null)).getBoolean("wifi"));
  }

  @Test
  public void openRadioStartsTheMatchingPanel() throws Exception {
    Page page = Page.start();
    // Drops intents started during startup, so each getNextStartedActivity below belongs to one
    // openRadio call.
    shadowOf(page.app()).clearNextStartedActivities();
    String[][] cases = {
      { "bluetooth", BluetoothAdapter.ACTION_REQUEST_ENABLE },
      { "nfc", Settings.Panel.ACTION_NFC },
      { "wifi", Settings.Panel.ACTION_WIFI },
    };
    for (String[] c : cases) {
      assertTrue(page.result(page.call("openRadio", Page.json("which", c[0]))).getBoolean("ok"));
      // Each name maps to its own action: Bluetooth uses the enable request, while NFC and Wi-Fi
      // use the settings panels.
      assertEquals(c[1], shadowOf(page.app()).getNextStartedActivity().getAction());
    }
    // An unknown name resolves with ok false instead of a rejection, and starts nothing.
    assertFalse(page.result(page.call("openRadio", Page.json("which", "radio"))).getBoolean("ok"));
    assertNull(shadowOf(page.app()).getNextStartedActivity());
  }

  @Test
  public void batteryFollowsTheExemption() throws Exception {
    Page page = Page.start();
    shadowOf(page.app()).clearNextStartedActivities();
    // Not exempt yet: askBattery reports already false and starts the exemption request for this
    // package.
    assertFalse(page.result(page.call("batteryNow", null)).getBoolean("battery"));
    assertFalse(page.result(page.call("askBattery", null)).getBoolean("already"));
    Intent ask = shadowOf(page.app()).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
    assertEquals(Uri.parse("package:app.lorvitia"), ask.getData());

    shadowOf(page.app().getSystemService(PowerManager.class))
        .setIgnoringBatteryOptimizations("app.lorvitia", true);
    assertTrue(page.result(page.call("batteryNow", null)).getBoolean("battery"));
    // Once the app is exempt, already is true and the general battery optimization settings screen
    // opens instead.
    assertTrue(page.result(page.call("askBattery", null)).getBoolean("already"));
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
        shadowOf(page.app()).getNextStartedActivity().getAction());
  }

  @Test
  public void recordingKeepsTheScreenOnAndDeclaresTheMicrophone() throws Exception {
    Page page = Page.start();
    // Recording on must set FLAG_KEEP_SCREEN_ON on the window and add the microphone type to
    // ListenService; recording off must clear both. The idle before each check lets queued
    // main-looper work finish.
    page.result(page.call("recording", Page.json("on", true)));
    page.idle();
    assertTrue(keepScreenOn(page));
    assertTrue(mic(page.services()));

    page.result(page.call("recording", Page.json("on", false)));
    page.idle();
    assertFalse(keepScreenOn(page));
    assertFalse(mic(page.services()));
  }

  @Test
  @Config(shadows = Recents.class)
  public void secureRecentsTogglesTheScreenshot() throws Exception {
    // Reset first, so a value left by an earlier test cannot satisfy the assertions.
    Recents.screenshot = null;
    Page page = Page.start();
    page.result(page.call("secureRecents", Page.json("on", true)));
    page.idle();
    // secureRecents on disables the recents screenshot, and off enables it again.
    assertEquals(Boolean.FALSE, Recents.screenshot);
    page.result(page.call("secureRecents", Page.json("on", false)));
    page.idle();
    assertEquals(Boolean.TRUE, Recents.screenshot);
  }

  @Test
  public void biometricsFollowTheSensor() throws Exception {
    Page page = Page.start();
    ShadowBiometricManager bio = Shadow.extract(page.app().getSystemService(BiometricManager.class));
    // With no usable sensor, canBio and authBio both resolve at once with ok false.
    bio.setCanAuthenticate(false);
    assertFalse(page.result(page.call("canBio", null)).getBoolean("ok"));
    assertFalse(page.result(page.call("authBio", null)).getBoolean("ok"));

    bio.setCanAuthenticate(true);
    assertTrue(page.result(page.call("canBio", null)).getBoolean("ok"));
    // With a sensor, authBio stays pending until the prompt is shown and the shadow completes it
    // successfully.
    String id = page.call("authBio", null);
    page.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertTrue(page.result(id).getBoolean("ok"));
  }

  @Test
  public void speakEndsWithSpoken() throws Exception {
    Page page = Page.start();
    String spoken = page.listen("spoken");

    // Le moteur ne démarre pas : refus « engine », et l'appel suivant en crée un autre.
    String failed = page.call("speak", Page.json("text", "Bonjour", "id", "u0"));
    // The call stays pending until the engine's init listener fires, so the test waits for the
    // instance and fails its init by hand.
    page.until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
    TextToSpeech broken = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(broken).getOnInitListener().onInit(TextToSpeech.ERROR);
    assertEquals("engine", page.result(failed).getString("reason"));

    // Moteur prêt mais sans voix française.
    String id = page.call("speak", Page.json("text", "Bonjour", "id", "u0"));
    // Waiting for an instance other than broken shows that the failed engine is not reused.
    page.until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != broken);
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    JSONObject r = page.result(id);
    assertFalse(r.getBoolean("ok"));
    assertEquals("lang", r.getString("reason"));

    // Once French is available, the same engine speaks the text and the call resolves with ok
    // true.
    ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
    assertTrue(page.result(page.call("speak", Page.json("text", "Bonjour", "id", "u1"))).getBoolean("ok"));
    assertEquals("Bonjour", shadowOf(tts).getLastSpokenText());
    // Le shadow termine l'utterance de lui-même (onStart puis onDone).
    page.until(() -> !page.events(spoken).isEmpty());
    List<JSONObject> ev = page.events(spoken);
    // Exactly one spoken event for u1, with ok true, marks the end of the utterance.
    assertEquals(1, ev.size());
    assertEquals("u1", ev.get(0).getString("id"));
    assertTrue(ev.get(0).getBoolean("ok"));
  }

  @Test
  public void shareFileOffersTheChooser() throws Exception {
    Page page = Page.start();
    shadowOf(page.app()).clearNextStartedActivities();
    byte[] bytes = "bonjour".getBytes(StandardCharsets.UTF_8);
    page.result(page.call("shareFile",
        Page.json("data", b64(bytes), "name", "a b/../c.txt", "mime", "text/plain")));
    page.idle();
    Intent chooser = shadowOf(page.app()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals("content", uri.getScheme());
    // The stream is a content URI from the app's FileProvider, not a file path.
    assertEquals("app.lorvitia.fileprovider", uri.getAuthority());

    // Expected name: the space and both slashes of "a b/../c.txt" are dropped, the dots are kept
    // and onde-export- is put in front, which gives onde-export-ab..c.txt in cacheDir/export.
    File file = new File(new File(page.app().getCacheDir(), "export"), "onde-export-ab..c.txt");
    assertEquals(file.getName(), uri.getLastPathSegment());
    assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void logIsCutTo300Characters() throws Exception {
    Page page = Page.start();
    StringBuilder msg = new StringBuilder();
    while (msg.length() < 400) msg.append("0123456789");
    page.result(page.call("log", Page.json("msg", msg.toString())));
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LorvitiaJS");
    assertEquals(1, logs.size());
    assertEquals(msg.substring(0, 300), logs.get(0).msg);
  }

  @Test
  public void openLinkOpensOnlyWebLinks() throws Exception {
    Page page = Page.start();
    shadowOf(page.app()).clearNextStartedActivities();
    // An https URL is opened with a VIEW intent carrying the same URI.
    page.result(page.call("openLink", Page.json("url", "https://example.org/x")));
    Intent view = shadowOf(page.app()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("https://example.org/x"), view.getData());

    // A javascript: URL is rejected with lien refusé, and no activity is started.
    assertEquals("lien refusé", page.rejection(page.call("openLink", Page.json("url", "javascript:alert(1)"))));
    assertNull(shadowOf(page.app()).getNextStartedActivity());
  }

  // --- aides ---

  private static String b64(byte[] b) {
    // Standard alphabet with padding, the form passed to the plugin and decoded from it in these
    // tests.
    return Base64.getEncoder().encodeToString(b);
  }

  private static boolean keepScreenOn(Page page) {
    // True when the activity window carries FLAG_KEEP_SCREEN_ON.
    return (page.app().getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  private static boolean mic(ListenService s) {
    // Fails the test plainly if the service is not running, instead of throwing on the next line.
    assertNotNull(s);
    // Tests the microphone bit among the foreground service types the service last declared.
    return (s.getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0;
  }
}
